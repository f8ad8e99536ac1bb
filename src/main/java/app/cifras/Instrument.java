/*
 * Four plain constants, cavaco, teclado, violao and ukulele, with no behaviour.
 */
package app.cifras;

public enum Instrument {

  cavaco,
  teclado,
  violao,
  ukulele
}
