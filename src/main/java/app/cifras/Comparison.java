/*
 * Two plain constants, maior and menor, with no fields or methods.
 */
package app.cifras;

public enum Comparison {
  maior,
  menor
}
