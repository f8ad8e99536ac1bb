/*
 * Three plain constants, padrao, noturno1 and noturno2, with no fields or methods.
 */
package app.cifras;

public enum ThemeMode {
  padrao,
  noturno1,
  noturno2
}
