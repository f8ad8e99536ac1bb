/*
 * Public mutable fields of one purchase, starting as null, false or zero; purchaseState uses Play
 * Billing's PurchaseState type.
 */
package com.obnotia.inapp;

public class PurchaseData {
    public boolean autoRenewing = false;
    public String orderId = null;
    public String packageName = null;
    public String productId = null;
    public long purchaseTime = 0;
    public com.android.billingclient.api.Purchase.PurchaseState purchaseState = null;
    public String developerPayload = null;
    public String purchaseToken = null;
}
