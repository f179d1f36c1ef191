/*
 * Stand-in for the Play Billing client library, which is not served here: only the members
 * BillingManager and KomadoActivity call. There is no store behind it, so it answers unpaid:
 * a billing flow never completes and the purchase list is empty. Only a test's own call
 * of reportPurchasesForTest may report purchases, as if a flow had been paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    private static final List<BillingClient> clients = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        synchronized (clients) {
            clients.add(this);
        }
        ready = true;
        // Setup always succeeds here and onBillingServiceDisconnected is never called. Play
        // Billing may report a failed or lost connection.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        synchronized (clients) {
            clients.remove(this);
        }
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            // Any product id asked for gets details here. Play Billing returns only products the
            // store sells.
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(result(), details));
    }

    /** The flow starts, but no payment can be made here: it never completes by itself. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result();
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases;
        synchronized (clients) {
            purchases = new ArrayList<>(owned);
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(), purchases));
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * For tests only: the store now owns a purchase of each product named (none when empty), and
     * every connected client's listener is told so.
     */
    public static void reportPurchasesForTest(String... productIds) {
        List<BillingClient> targets;
        synchronized (clients) {
            owned.clear();
            for (String productId : productIds) {
                owned.add(new Purchase(productId));
            }
            targets = new ArrayList<>(clients);
        }
        for (BillingClient client : targets) {
            client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
        }
    }
}
