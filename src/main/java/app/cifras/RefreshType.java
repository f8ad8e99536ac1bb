/*
 * Three plain constants, each with the forcar_refresh_ prefix, with no behaviour.
 */
package app.cifras;

public enum RefreshType {

  forcar_refresh_musicas,
  forcar_refresh_artista,
  forcar_refresh_repertorio
}
