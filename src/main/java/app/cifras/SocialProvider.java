/*
 * Two plain constants, facebook and google, with no fields or methods.
 */
package app.cifras;

public enum SocialProvider {
  facebook,
  google
}
