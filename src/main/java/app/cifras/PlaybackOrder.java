/*
 * Five plain constants, one per ordering choice, with no fields or methods.
 */
package app.cifras;

public enum PlaybackOrder {
  primeira_musica,
  aleatorio,
  musicas_ordenadas,
  artistas_musicas_ordenadas,
  selecao_usuario
}
