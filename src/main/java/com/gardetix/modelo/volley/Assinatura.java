/*
 * Record tied to a Usuario, with a private codigo and an autoRenewing flag that is false by
 * default. Beside these sit public purchase fields such as orderId, productId, purchaseTime and
 * purchaseToken, which are accessed directly rather than through accessors.
 */
package com.gardetix.modelo.volley;

public class Assinatura {

    private Integer codigo = null;
    private Usuario usuario = null;
    public String dataSignature = null;
    private boolean autoRenewing = false;
    public String orderId = null;
    public String packageName = null;
    public String productId = null;
    public Long purchaseTime = null;
    public Integer purchaseState = null;
    public String purchaseToken = null;
    public String developerPayload = null;
    public String developerPayloadEnviado = null;
}
