/*
 * Three plain constants, copiar, mover and apontar; the trailing comma is legal.
 */
package app.cifras;

public enum TransferMode {

  copiar,
  mover,
  apontar,
}
