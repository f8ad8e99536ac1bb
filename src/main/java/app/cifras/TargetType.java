/*
 * Three plain constants, acesso, artista and musica, with no behaviour.
 */
package app.cifras;

public enum TargetType {
  acesso,
  artista,
  musica
}
