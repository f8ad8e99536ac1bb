/*
 * Groups a SKU, a signature and a PurchaseData in private fields, all starting as null.
 */
package com.obnotia.inapp;

public class Purchase {
    private String sku = null;
    private String signature = null;
    private PurchaseData purchaseData = null;

}
