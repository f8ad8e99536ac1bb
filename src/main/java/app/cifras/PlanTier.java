/*
 * Six constants, each carrying an int code from 1 to 6 in declaration order, which getValue
 * returns.
 */
package app.cifras;

public enum PlanTier {
  gratuito(1),
  light(2),
  pro(3),
  plus(4),
  cavaco(5),
  teclado(6);

  private final int aplicativo;

  PlanTier(int aplicativo) {
    this.aplicativo = aplicativo;
  }

  public int getValue() {
    return aplicativo;
  }
}
