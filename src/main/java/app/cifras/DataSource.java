/*
 * Five plain constants, including the combined local_servidor, with no fields or methods.
 */
package app.cifras;

public enum DataSource {

  local,
  servidor,
  local_servidor,
  artista,
  repertorio
}
