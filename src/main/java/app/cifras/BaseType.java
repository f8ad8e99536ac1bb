/*
 * Three plain constants, nativa, extra and light, with no fields or methods.
 */
package app.cifras;

public enum BaseType {

  nativa,
  extra,
  light
}
