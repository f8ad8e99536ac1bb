/*
 * Two plain constants, cifraTab and letra, with no fields or methods.
 */
package app.cifras;

public enum ContentView {
  cifraTab,
  letra
}
