package com.mobile.bizo.billing;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.k;
import com.android.billingclient.api.n;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives the billing client: setup, restoring purchases on every resume, inventory queries and
 * launching purchases. When isBillingLibEnabled() is false, initBilling and the purchase entry
 * points use the superclass instead.
 */
public class BillingLibActivity extends BillingActivity implements n {

    protected static final String TAG = "BillingLibActivity";

    interface PurchasesCallback {
        void onPurchasesReceived(List<k> purchases);
    }

    interface InventoryCallback {
        void onInventoryReceived(Map<String, p> inventory, String failureReason);
    }

    com.android.billingclient.api.c_2 billingClient;

    /**
     * Synchronized because query results are merged in from UI-thread runnables while other
     * methods read it. Entries are only added or overwritten, never removed.
     */
    private Map<String, p> skuDetailsMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * @return true if the billing client has a valid initialized connection
     */
    final boolean isBillingReady() {
        return billingClient != null && billingClient.b();
    }

    /**
     * Updates the inventory (sku details map)
     *
     * @param newSkuDetailsMap
     */
    final void updateSkuDetailsMap(Map<String, p> newSkuDetailsMap) {
        // Merges rather than replaces, so SKUs missing from a later query keep their earlier
        // details.
        skuDetailsMap.putAll(newSkuDetailsMap);
    }

    /**
     * Easy to override
     */
    protected List<String> getBillingInAppSkus() {
        return new ArrayList<String>();
    }

    protected List<String> getBillingSubsSkus() {
        return new ArrayList<String>();
    }

    /**
     * Callback after purchase / restore purchase
     * Add code to handle a purchase here.
     *
     * @param purchase
     * @param restored true for restored purchases
     */
    protected void handlePurchase(final k purchase, boolean restored) {
        // Items are granted only when b() equals 1 and both signature checks pass. Anything else
        // is dropped without logging, consuming or acknowledging.
        if (purchase.b() == 1 && verifyPurchase(purchase)) {
            for (String item : purchase.e()) {
                onItemBought(item, restored);
            }

            // Items are granted before consume or acknowledge. If billing is not ready, the grant
            // still happens and the purchase is seen again on the next restore.
            if (isBillingReady()) {
                // If the purchase is consumable we need to consume it, so that it can be purchased next time.
                if (isPurchaseConsumable(purchase)) {
                    com.android.billingclient.api.h.a_2 consumeParamsBuilder = com.android.billingclient.api.h.b();
                    consumeParamsBuilder.a(purchase.c());
                    com.android.billingclient.api.h consumeParams = consumeParamsBuilder.a();
                    billingClient.a(consumeParams, new com.android.billingclient.api.i() {
                        @Override
                        public void a(com.android.billingclient.api.g billingResult, String purchaseToken) {
                            if (billingResult.b() != 0) {
                                Log.e(TAG, "ConsumePurchase: " + billingResult.a());
                            }
                        }
                    });
                } else {
                    // Non-consumables are acknowledged only while f() is false. Repeated restores
                    // on resume therefore do not resend purchases whose f() is already true.
                    if (!purchase.f()) {
                        com.android.billingclient.api.a_2.a_3 acknowledgeParamsBuilder = com.android.billingclient.api.a_2.b();
                        acknowledgeParamsBuilder.a(purchase.c());
                        com.android.billingclient.api.a_2 acknowledgePurchaseParams = acknowledgeParamsBuilder.a();
                        billingClient.a(acknowledgePurchaseParams, new b_2() {
                            @Override
                            public void a(com.android.billingclient.api.g billingResult) {
                                // A failure is logged only if f() is still false when the callback
                                // runs.
                                if (billingResult.b() != 0
                                        && !purchase.f()) {
                                    Log.e(TAG, "AcknowledgePurchase: " + billingResult.a());
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    protected boolean isBillingLibEnabled() {
        return true;
    }

    /**
     * Override if you want some of your items to be consumable
     *
     * @param purchase
     * @return
     */
    protected boolean isPurchaseConsumable(k purchase) {
        return false;
    }

    @Override
    protected void initBilling() {
        // When disabled, billingClient stays null, so isBillingReady() is false in every method of
        // this class.
        if (!isBillingLibEnabled()) {
            super.initBilling();
            return;
        }

        com.android.billingclient.api.c_2.a_2 builder = com.android.billingclient.api.c_2.a(this);
        builder.b();
        // Purchase updates from the client arrive in onPurchasesUpdated on this activity.
        builder.a(this);
        billingClient = builder.a();

        // Setup finishes asynchronously. BillingSetupListener hops to the UI thread, sets
        // billingSupported and starts the first restore.
        billingClient.a(new BillingSetupListener(this));
    }

    @Override
    protected void onDestroy() {
        // Only a ready client is closed. Any throwable from a() is swallowed so that
        // super.onDestroy() is always reached.
        if (isBillingReady()) {
            try {
                billingClient.a();
            } catch (Throwable e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.g billingResult, List<k> purchases) {
        // A null list is ignored. The result code is not checked, so each purchase relies on
        // handlePurchase's own checks. These purchases count as new, not restored.
        if (purchases != null) {
            for (k purchase : purchases) {
                handlePurchase(purchase, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isBillingLibEnabled()) {
            // Runs on every resume, so handlePurchase must cope with seeing the same purchase many
            // times. Before setup connects, this call does nothing.
            restorePurchases(null);
        }
    }

    /**
     * Callback just after querying inventory before restoring purchases
     * Could be useful for showing e.g. price per item
     */
    protected void onInventoryQueried(Map<String, p> skuDetailsMap, List<k> purchases) {
    }

    protected void purchase(final String sku, boolean isSubscription) {
        if (!billingSupported) {
            onBillingNotSupported();
            return;
        }
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }
        p details = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
        if (details != null) {
            purchase(details);
        } else {
            // On a cache miss, the configured SKUs plus the requested one are queried. The
            // requested SKU goes into the set chosen by isSubscription, and the sets drop
            // duplicates. The result also refreshes the cache.
            Set<String> inAppSkus = new HashSet<String>(getBillingInAppSkus());
            Set<String> subsSkus = new HashSet<String>(getBillingSubsSkus());
            (isSubscription ? subsSkus : inAppSkus).add(sku);

            queryInventoryAsync(new ArrayList<String>(inAppSkus), new ArrayList<String>(subsSkus),
                    new InventoryCallback() {
                        @Override
                        public void onInventoryReceived(Map<String, p> inventory, String failureReason) {
                            final p details = inventory != null ? inventory.get(sku) : null;
                            // Launching the flow and reporting a missing SKU both happen on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (details != null) {
                                        purchase(details);
                                    } else {
                                        onLaunchPurchaseException(new RuntimeException("Sku details not found for sku=" + sku));
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void purchaseItem(final String sku) {
        if (!isBillingLibEnabled()) {
            super.purchaseItem(sku);
            return;
        }
        purchase(sku, false);
    }

    @Override
    public void purchaseSubscription(final String sku) {
        if (!isBillingLibEnabled()) {
            super.purchaseSubscription(sku);
            return;
        }
        purchase(sku, true);
    }

    /**
     * @param callback after querying all the inventory items
     */
    protected void queryInventoryAsync(final InventoryCallback callback) {
        // Uses the overridable SKU lists. With the defaults, both lists are empty.
        queryInventoryAsync(getBillingInAppSkus(), getBillingSubsSkus(), callback);
    }

    protected void queryPurchases(final PurchasesCallback callback) {
        // Filled first by the in-app listener and then by the subs listener. The callback gets the
        // list after both queries, or gets it empty at once when billing is not ready.
        final List<k> purchases = new ArrayList<>();

        if (!isBillingReady()) {
            Log.e(TAG, "QueryPurchases: Billing not ready");
            if (callback != null) {
                callback.onPurchasesReceived(purchases);
            }
            return;
        }

        // we need to query subscriptions and in-apps separately
        billingClient.a("inapp",
                new PurchaseQueryListener(this, purchases, callback));
    }

    /**
     * Queries all purchases and handles each of them as a restored purchase.
     *
     * @param callback - will be called after querying all purchases
     */
    public void restorePurchases(final PurchasesCallback callback) {
        // Unlike queryPurchases, the callback is not called at all when billing is not ready.
        if (!isBillingReady()) {
            Log.e(TAG, "RestorePurchases: Billing not ready");
            return;
        }

        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchasesReceived(List<com.android.billingclient.api.k> purchases) {
                if (purchases != null) {
                    // A copy, so later merges into the cache do not change what onInventoryQueried
                    // receives.
                    Map<String, p> inventory = new HashMap<String, p>();
                    if (skuDetailsMap != null) {
                        inventory.putAll(skuDetailsMap);
                    }

                    // After setup, this runs twice: here with the cache as it stands, and again
                    // through RestoreInventoryRunnable after a fresh inventory query.
                    onInventoryQueried(inventory, purchases);

                    for (k purchase : purchases) {
                        handlePurchase(purchase, true);
                    }

                    if (callback != null) {
                        callback.onPurchasesReceived(purchases);
                    }
                }
            }
        });
    }

    /**
     * Both checks must pass with the same encoded key. A failure is logged and the purchase is not
     * granted.
     */
    protected boolean verifyPurchase(k purchase) {
        if (!Security.verifyPurchase(getBillingEncodedPublicKey(), purchase.a(), purchase.d())) {
            Log.e(TAG, "VerifyPurchase: signature failed");
            return false;
        }
        if (Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), purchase.a(), purchase.d())) {
            Log.e(TAG, "VerifyPurchase: lvl emulation detected");
            return false;
        }
        return true;
    }

    protected void queryInventoryAsync(List<String> inAppSkus, final List<String> subsSkus,
                                       final InventoryCallback callback) {
        if (!isBillingReady()) {
            Log.e(TAG, "QueryInventory: Billing not ready");
            if (callback != null) {
                callback.onInventoryReceived(null, "Billing not ready");
            }
            return;
        }

        q.a_2 queryParams = q.c();
        // In-app details are queried first. InAppQueryListener then queries subsSkus and merges
        // both into one map.
        queryParams.a("inapp");
        queryParams.a(inAppSkus);

        billingClient.a(queryParams.a(), new InAppQueryListener(this, callback, subsSkus));
    }

    protected void purchase(p skuDetails) {
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }
        com.android.billingclient.api.f.a_2 builder = com.android.billingclient.api.f.i();
        builder.a(skuDetails);
        com.android.billingclient.api.f params = builder.a();
        // the result should be received in onPurchasesUpdated
        com.android.billingclient.api.g result = billingClient.a(this, params);
        // Only a launch failure is reported here; the nonzero code and message go into the
        // exception.
        if (result.b() != 0) {
            Log.e(TAG, "Launch purchasing flow has failed. " + result.a());
            onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code="
                    + result.b() + ", msg=" + result.a()));
        }
    }
}
