/*
 * Three plain constants, download, manualmente and existente, with no behaviour.
 */
package app.cifras;

public enum DownloadMode {
  download,
  manualmente,
  existente
}
