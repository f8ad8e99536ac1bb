/*
 * Three plain constants, tocar, nao_tocar and baixo, with no fields or methods.
 */
package app.cifras;

public enum BassPlayback {
  tocar,
  nao_tocar,
  baixo
}
