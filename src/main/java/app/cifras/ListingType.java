/*
 * Flat set of 22 constants with no fields or methods; many names pair a base with an _extra,
 * _light or _pesquisa suffix.
 */
package app.cifras;

public enum ListingType {

  artista,
  artista_extra,
  artista_light,
  musica,
  musica_extra,
  musica_light,
  pasta,
  favorito_artista,
  favorito_artista_extra,
  favorito_musica,
  favorito_musica_extra,
  repertorio,
  repertorio_musica,
  repertorio_musica_extra,
  musica_download,
  artista_pesquisa,
  artista_extra_pesquisa,
  musica_pesquisa,
  musica_extra_pesquisa,
  genero,
  recente,
  recente_extra
}
