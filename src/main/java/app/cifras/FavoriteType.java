/*
 * Four plain constants, the last of which is completo, with no fields or methods.
 */
package app.cifras;

public enum FavoriteType {

  artistas_favoritos,
  musicas_favoritas,
  repertorios,
  completo
}
