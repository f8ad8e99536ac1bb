/*
 * Two plain constants, GRATUITA and PRO, with no fields or methods.
 */
package app.cifras;

public enum AccountPlan {
  GRATUITA,
  PRO
}
