/*
 * Declares SessionData under this package name, adding no members.
 */
package app.purchase;

import app.util.SessionData;

public class DefaultSubscriptionManager extends SessionData {
}
