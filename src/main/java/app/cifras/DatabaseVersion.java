/*
 * Three plain constants; v2000_v3100000 joins the names of the other two.
 */
package app.cifras;

public enum DatabaseVersion {
  v2000,
  v3100000,
  v2000_v3100000

}
