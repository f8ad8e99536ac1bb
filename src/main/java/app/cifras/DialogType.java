/*
 * Seven plain constants, five of which share the retirar_anuncio_ prefix, with no fields or
 * methods.
 */
package app.cifras;

public enum DialogType {
  mensagem_inicial,
  mensagem_limite_funcionalidade,
  retirar_anuncio_navegacao,
  retirar_anuncio_visualizador,
  retirar_anuncio_visualizador_final,
  retirar_anuncio_setlist,
  retirar_anuncio_repertorio
}
