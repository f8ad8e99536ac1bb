/*
 * Four plain constants; google_facebook combines two of them, and nenhum stands apart.
 */
package app.cifras;

public enum LoginProvider {
  google,
  facebook,
  google_facebook,
  nenhum
}
