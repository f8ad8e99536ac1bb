/*
 * Four plain constants, artista, musica, repertorio and recente, with no behaviour.
 */
package app.cifras;

public enum LibrarySection {
  artista,
  musica,
  repertorio,
  recente
}
