// Stands in for Play Billing's BillingClient (com.android.billingclient:billing): a store where nothing is paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** What the store holds as bought. Empty; only code in this package (a test) can add to it. */
    static final List<Purchase> ownedInApp = new ArrayList<>();
    static final List<Purchase> ownedSubs = new ArrayList<>();

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases, where Play Billing throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener l) {
        // Reports setup OK at once, connecting to no Play service.
        main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = new ArrayList<>(ProductType.SUBS.equals(params.productType) ? ownedSubs : ownedInApp);
        main.post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        // Gives details for every requested id, where Play Billing returns only products the store
        // has.
        for (QueryProductDetailsParams.Product p : params.products) found.add(new ProductDetails(p.productId, p.productType));
        main.post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean owned = ownedInApp.removeIf(p -> params.purchaseToken.equals(p.getPurchaseToken()));
        main.post(() -> l.onConsumeResponse(ownedResult(owned), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        boolean owned = ownedInApp.stream().anyMatch(p -> params.purchaseToken.equals(p.getPurchaseToken()))
                || ownedSubs.stream().anyMatch(p -> params.purchaseToken.equals(p.getPurchaseToken()));
        main.post(() -> l.onAcknowledgePurchaseResponse(ownedResult(owned)));
    }

    /** The flow opens, and the user leaves without buying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no purchase screen: it posts a user cancel and returns OK.
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult ownedResult(boolean owned) {
        return owned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
