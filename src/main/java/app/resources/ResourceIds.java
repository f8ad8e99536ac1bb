/*
 * Three compile-time int constants that javac inlines, so changing them requires recompiling every
 * reader.
 */
package app.resources;

public final class ResourceIds {

  public static final int idPrimary = 2130968621;
  public static final int idSecondary = 2130969130;
  public static final int idTertiary = 2130969400;
}
