/*
 * Three constants, each carrying an int code from 1 to 3 in declaration order, which getValue
 * returns.
 */
package app.cifras;

public enum CopyDestination {
  cache(1),
  dados(2),
  download(3);

  private final int destinoCopia;

  CopyDestination(int destinoCopia) {
    this.destinoCopia = destinoCopia;
  }

  public int getValue() {
    return destinoCopia;
  }
}
