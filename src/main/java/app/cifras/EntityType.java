/*
 * Two plain constants, artista and musica, with no fields or methods.
 */
package app.cifras;

public enum EntityType {
  artista,
  musica
}
