/*
 * Three plain constants, item, section and cifras_offline, with no fields or methods.
 */
package app.cifras;

public enum ListItemType {

  item,
  section,
  cifras_offline
}
