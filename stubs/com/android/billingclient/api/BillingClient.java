// Stand-in for Google Play Billing (com.android.billingclient:billing): only the members the app calls.
// Connects at once and answers "not paid": no product details, no purchases, and no purchase
// sheet. Only a test's own call (addTestPurchase) puts a purchase in the store. Callbacks are
// posted to the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final class Owned {
        final String productType;
        final Purchase purchase;

        Owned(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
        }
    }

    private static final List<Owned> store = new ArrayList<>();
    private static int orders;

    /** For tests: puts a purchased, not yet acknowledged product of the given type in the store. */
    public static synchronized Purchase addTestPurchase(String productType, String productId) {
        orders++;
        Purchase purchase = new Purchase(productId, "test-token-" + orders, "TEST." + orders, System.currentTimeMillis());
        store.add(new Owned(productType, purchase));
        return purchase;
    }

    /** For tests: empties the store. */
    public static synchronized void clearTestPurchases() {
        store.clear();
    }

    private static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Owned o : store) {
            if (o.productType.equals(productType)) list.add(o.purchase);
        }
        return list;
    }

    private static synchronized Purchase byToken(String token, boolean remove) {
        for (Owned o : store) {
            if (o.purchase.getPurchaseToken().equals(token)) {
                if (remove) store.remove(o);
                return o.purchase;
            }
        }
        return null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, whereas Play Billing's build() throws when no
         * purchases-updated listener is given.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Nothing in this stub ever calls this listener, whereas the real client reports purchases
     * made through the purchase sheet to it.
     */
    private final PurchasesUpdatedListener updatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.updatedListener = listener;
    }

    private BillingResult result(int code, String message) {
        return ready ? new BillingResult(code, message)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called, so a lost connection
     * cannot be produced with this stub.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The answer is fixed: only the subscriptions feature counts as supported on every device,
     * while the real client asks the Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = ready ? owned(params.getProductType()) : new ArrayList<>();
        BillingResult r = result(BillingResponseCode.OK, "");
        main.post(() -> listener.onQueryPurchasesResponse(r, list));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        if (ready) {
            for (Purchase p : owned(params.getProductType())) list.add(new PurchaseHistoryRecord(p.getProducts()));
        }
        BillingResult r = result(BillingResponseCode.OK, "");
        main.post(() -> listener.onPurchaseHistoryResponse(r, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult r = result(BillingResponseCode.OK, "");
        main.post(() -> listener.onProductDetailsResponse(r, new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase p = ready ? byToken(params.getPurchaseToken(), true) : null;
        BillingResult r = result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        main.post(() -> listener.onConsumeResponse(r, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase p = ready ? byToken(params.getPurchaseToken(), false) : null;
        if (p != null) p.acknowledge();
        BillingResult r = result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        main.post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    /** There is no purchase sheet here: an owned product answers ITEM_ALREADY_OWNED, anything else BILLING_UNAVAILABLE. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
            ProductDetails details = p.getProductDetails();
            for (Purchase owned : owned(details.getProductType())) {
                if (owned.getProducts().contains(details.getProductId())) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "");
                }
            }
        }
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "no store in this build");
    }
}
