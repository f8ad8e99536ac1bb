/*
 * Three plain constants, conectado, desconectado and modo_offline, with no behaviour.
 */
package app.cifras;

public enum ConnectionState {
  conectado,
  desconectado,
  modo_offline
}
