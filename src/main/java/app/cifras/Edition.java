/*
 * Two plain constants, LIGHT and FULL, with no fields or methods.
 */
package app.cifras;

public enum Edition {
  LIGHT,
  FULL
}
