/*
 * Three plain constants, item, ad and ad_grande, with no fields or methods.
 */
package app.cifras;

public enum FeedItemType {

  item,
  ad,
  ad_grande
}
