/*
 * Three plain constants, one per search form, with no fields or methods.
 */
package app.cifras;

public enum CifrasSearchType {

  CifrasByArtista,
  CifrasByMusica,
  CifrasByNomeArtista
}
