/*
 * Five plain constants, from download through salva_como, with no fields or methods.
 */
package app.cifras;

public enum SaveAction {
  download,
  manualmente,
  edicao,
  salva,
  salva_como
}
