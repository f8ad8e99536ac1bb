/*
 * Four plain constants, the last of which is none, with no fields or methods.
 */
package app.cifras;

public enum SubscriptionType {

  antiga,
  atual,
  promocional,
  none
}
