/*
 * Twelve constants from C through B, using _sustenido suffixes; the trailing comma is legal.
 */
package app.cifras;

public enum NoteName {
  C,
  C_sustenido,
  D,
  D_sustenido,
  E,
  F,
  F_sustenido,
  G,
  G_sustenido,
  A,
  A_sustenido,
  B,
}
