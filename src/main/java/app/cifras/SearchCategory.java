/*
 * Two plain constants, letra and genero, with no fields or methods.
 */
package app.cifras;

public enum SearchCategory {
  letra,
  genero
}
