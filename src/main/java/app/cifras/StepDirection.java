/*
 * Two plain constants, aumentar and diminuir, with no fields or methods.
 */
package app.cifras;

public enum StepDirection {
  aumentar,
  diminuir
}
