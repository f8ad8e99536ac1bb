/*
 * Four plain constants; three are steps and tomDesejado is a separate option.
 */
package app.cifras;

public enum KeyShift {
  menosMeioTom,
  mantem,
  maisMeioTom,
  tomDesejado
}
