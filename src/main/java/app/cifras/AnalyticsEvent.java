/*
 * Thirteen constants, each carrying a fixed int code from 1 to 13 in declaration order, which
 * getValue returns.
 */
package app.cifras;

public enum AnalyticsEvent {

  login(1),
  logout(2),
  pause(3),
  resume(4),
  qualificar(5),
  visualizar_assinaturas(6),
  visualizar_compra_asinatura(7),
  assinatura_comprada(8),
  erro_comprar_assinatura(9),
  visualizar_licencas(10),
  visualizar_licença_play_store(11),
  visualizar_reward_ad(12),
  clicar_anuncio(13);

  /**
   * Set once per constant by the constructor; each code equals ordinal() plus one, so reordering
   * constants breaks that match.
   */
  private final int evento;

  AnalyticsEvent(int evento) {
    this.evento = evento;
  }

  public int getValue() {
    return evento;
  }
}
