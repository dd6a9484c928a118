// Stand-in for the Yifan purchase SDK (com.yifants.sdk.purchase): only the members the billing code calls.
package com.yifants.sdk.purchase;

/**
 * Keeps four purchase fields; only getProductId and toString read them back.
 */
public class GooglePurchase {
    private final String productType;
    private final String productId;
    private final String orderId;
    private final long purchaseTime;

    GooglePurchase(String productType, String productId, String orderId, long purchaseTime) {
        this.productType = productType;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "GooglePurchase{" + productType + ", " + productId + ", " + orderId + ", " + purchaseTime + "}";
    }
}
