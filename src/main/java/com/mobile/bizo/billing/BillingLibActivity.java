/*
 * Drives Play Billing for an activity. initBilling builds a BillingClient with this activity as
 * its purchases listener, and the listener classes in this package then restore purchases and load
 * product details once the connection is set up. Inventory lookups are chained callbacks, in-app
 * details first and then subscriptions, and each finished lookup merges into skuDetailsMap, which
 * purchase(String, boolean) reads before querying. Purchases arrive through onPurchasesUpdated
 * after a billing flow or through restorePurchases, which onResume calls. Both paths end in
 * handlePurchase, which verifies, grants through onItemBought, then consumes or acknowledges. Most
 * entry points check isBillingReady first and report failure by logging, through a callback or
 * through onLaunchPurchaseException.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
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
 * Subclasses choose the sku lists, which purchases are consumable and how items are granted by
 * overriding the protected hooks.
 */
public class BillingLibActivity extends BillingActivity implements PurchasesUpdatedListener {

    protected static final String TAG = "BillingLibActivity";

    /**
     * Receives the combined in-app and subscription purchase list after both queries in
     * queryPurchases have answered; a client that is not ready gets an empty list.
     */
    interface PurchasesCallback {
        void onPurchasesReceived(List<Purchase> purchases);
    }

    /**
     * On failure the map is null and a reason is given; when the chain here delivers a map the
     * reason is null, even if one of the two queries failed.
     */
    interface InventoryCallback {
        void onInventoryReceived(Map<String, SkuDetails> inventory, String failureReason);
    }

    /**
     * Package-private so the listener classes can send follow-up queries on the same client; null
     * until initBilling runs with the library enabled.
     */
    BillingClient billingClient;

    /**
     * Filled only through updateSkuDetailsMap; entries are added or overwritten but never removed,
     * so details from earlier queries stay cached.
     */
    private Map<String, SkuDetails> skuDetailsMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * @return true if the billing client has a valid initialized connection
     */
    final boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Updates the inventory (sku details map)
     *
     * @param newSkuDetailsMap
     */
    final void updateSkuDetailsMap(Map<String, SkuDetails> newSkuDetailsMap) {
        // Merges rather than replaces: a sku in both maps takes the new details, and skus absent
        // from a later query keep their old entries.
        skuDetailsMap.putAll(newSkuDetailsMap);
    }

    /**
     * Easy to override
     */
    protected List<String> getBillingInAppSkus() {
        // Empty by default, so queryInventoryAsync(callback) asks for no in-app skus unless a
        // subclass overrides this.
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
    protected void handlePurchase(final Purchase purchase, boolean restored) {
        // Items are granted only when getPurchaseState() equals 1 and both signature checks pass. Anything else
        // is dropped without logging, consuming or acknowledging.
        if (purchase.getPurchaseState() == 1 && verifyPurchase(purchase)) {
            // Each sku is granted separately with the same restored flag, and restores repeat on
            // every resume, so onItemBought must tolerate repeated calls for one sku.
            for (String item : purchase.getSkus()) {
                onItemBought(item, restored);
            }

            // Items are granted before this check, so with a disconnected client they are granted
            // but the purchase is neither consumed nor acknowledged.
            if (isBillingReady()) {
                // If the purchase is consumable we need to consume it, so that it can be purchased next time.
                if (isPurchaseConsumable(purchase)) {
                    ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
                    consumeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                    ConsumeParams consumeParams = consumeParamsBuilder.build();
                    // Fire-and-forget: the item is already granted and a failed consume is only
                    // logged, so the purchase stays owned and comes back on the next restore.
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            // Response code 0 is the billing library's OK code.
                            if (billingResult.getResponseCode() != 0) {
                                Log.e(TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
                            }
                        }
                    });
                } else {
                    // Non-consumables are acknowledged only while isAcknowledged() is false. Repeated
                    // restores on resume therefore do not resend purchases already acknowledged.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder acknowledgeParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                        acknowledgeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgeParamsBuilder.build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // A failure is logged only if isAcknowledged() is still false when the
                                // callback runs.
                                if (billingResult.getResponseCode() != 0
                                        && !purchase.isAcknowledged()) {
                                    Log.e(TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returning false sends initBilling, purchaseItem and purchaseSubscription to the superclass
     * and stops onResume from restoring through this client.
     */
    protected boolean isBillingLibEnabled() {
        return true;
    }

    /**
     * Override if you want some of your items to be consumable
     *
     * @param purchase
     * @return
     */
    protected boolean isPurchaseConsumable(Purchase purchase) {
        // By default every purchase is non-consumable, so handlePurchase acknowledges it instead
        // of consuming it.
        return false;
    }

    @Override
    protected void initBilling() {
        if (!isBillingLibEnabled()) {
            super.initBilling();
            return;
        }

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        // Finished billing flows are delivered to onPurchasesUpdated on this activity.
        builder.setListener(this);
        billingClient = builder.build();

        // Setup finishes asynchronously; until the client is ready, isBillingReady is false and
        // the other entry points return early.
        billingClient.startConnection(new BillingSetupListener(this));
    }

    @Override
    protected void onDestroy() {
        // Only a ready client is closed. Any throwable from endConnection() is swallowed so that
        // super.onDestroy() is always reached.
        if (isBillingReady()) {
            try {
                billingClient.endConnection();
            } catch (Throwable e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The flag set by purchase(SkuDetails) is cleared for every result, including
        // cancellations and errors where purchases is null.
        purchaseFlowInProgress = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // The result code is not checked here; each purchase is still filtered by
                // handlePurchase and reported with restored false.
                handlePurchase(purchase, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isBillingLibEnabled()) {
            // A null callback skips the completion step; while the client is still connecting,
            // restorePurchases returns at once.
            restorePurchases(null);
        }
    }

    /**
     * Callback just after querying inventory before restoring purchases
     * Could be useful for showing e.g. price per item
     */
    protected void onInventoryQueried(Map<String, SkuDetails> skuDetailsMap, List<Purchase> purchases) {
    }

    /**
     * Checks in order: unsupported billing, then a client that is not ready, then cached details,
     * and a fresh inventory query only on a cache miss.
     */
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
        SkuDetails details = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
        if (details != null) {
            purchase(details);
        } else {
            // The query covers every configured sku plus the requested one, added to the list that
            // matches isSubscription. Example: in-app ["a"], subs ["s"], purchase("x", false)
            // queries in-app ["a","x"] and subs ["s"].
            Set<String> inAppSkus = new HashSet<String>(getBillingInAppSkus());
            Set<String> subsSkus = new HashSet<String>(getBillingSubsSkus());
            (isSubscription ? subsSkus : inAppSkus).add(sku);

            queryInventoryAsync(new ArrayList<String>(inAppSkus), new ArrayList<String>(subsSkus),
                    new InventoryCallback() {
                        @Override
                        public void onInventoryReceived(Map<String, SkuDetails> inventory, String failureReason) {
                            // The combined map holds both kinds of details, so the lookup does not
                            // depend on isSubscription.
                            final SkuDetails details = inventory != null ? inventory.get(sku) : null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (details != null) {
                                        purchase(details);
                                    } else {
                                        // Also reached when inventory is null, which is how a
                                        // client that is not ready reports failure.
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
        // isSubscription only matters on a cache miss, where it chooses the query list the sku is
        // added to.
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
        queryInventoryAsync(getBillingInAppSkus(), getBillingSubsSkus(), callback);
    }

    protected void queryPurchases(final PurchasesCallback callback) {
        // Shared accumulator: PurchaseQueryListener adds in-app purchases and
        // SubsPurchaseQueryListener appends subscriptions to this same list.
        final List<Purchase> purchases = new ArrayList<>();

        if (!isBillingReady()) {
            Log.e(TAG, "QueryPurchases: Billing not ready");
            if (callback != null) {
                callback.onPurchasesReceived(purchases);
            }
            return;
        }

        // we need to query subscriptions and in-apps separately
        billingClient.queryPurchasesAsync("inapp",
                new PurchaseQueryListener(this, purchases, callback));
    }

    /**
     * Queries all purchases and handles each of them as a restored purchase.
     *
     * @param callback - will be called after querying all purchases
     */
    public void restorePurchases(final PurchasesCallback callback) {
        // Unlike queryPurchases, a client that is not ready ends the call silently and the
        // callback is never invoked.
        if (!isBillingReady()) {
            Log.e(TAG, "RestorePurchases: Billing not ready");
            return;
        }

        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchasesReceived(List<Purchase> purchases) {
                if (purchases != null) {
                    // The hook gets a copy, so changes it makes do not reach skuDetailsMap; it may
                    // be empty before any inventory query has finished.
                    Map<String, SkuDetails> inventory = new HashMap<String, SkuDetails>();
                    if (skuDetailsMap != null) {
                        inventory.putAll(skuDetailsMap);
                    }

                    // Order: the inventory hook runs first, then each purchase is re-granted with
                    // restored true, and the caller's callback runs last.
                    onInventoryQueried(inventory, purchases);

                    for (Purchase purchase : purchases) {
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
     * Both checks use the key from getBillingEncodedPublicKey with the purchase's original JSON
     * and signature; failing either one logs and returns false, so nothing is granted.
     */
    protected boolean verifyPurchase(Purchase purchase) {
        if (!Security.verifyPurchase(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "VerifyPurchase: signature failed");
            return false;
        }
        // A purchase with a valid signature is still rejected when this second Security check
        // returns true.
        if (Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "VerifyPurchase: lvl emulation detected");
            return false;
        }
        return true;
    }

    /**
     * Starts a two-query chain: in-app details are requested here, InAppQueryRunnable requests
     * subsSkus, and SubsQueryRunnable merges both and answers the callback.
     */
    protected void queryInventoryAsync(List<String> inAppSkus, final List<String> subsSkus,
                                       final InventoryCallback callback) {
        // If the client is not ready, the callback is answered synchronously with a null map.
        if (!isBillingReady()) {
            Log.e(TAG, "QueryInventory: Billing not ready");
            if (callback != null) {
                callback.onInventoryReceived(null, "Billing not ready");
            }
            return;
        }

        SkuDetailsParams.Builder queryParams = SkuDetailsParams.newBuilder();
        queryParams.setType("inapp");
        queryParams.setSkusList(inAppSkus);

        billingClient.querySkuDetailsAsync(queryParams.build(), new InAppQueryListener(this, callback, subsSkus));
    }

    /**
     * Has its own readiness check because the client may disconnect while purchase(String,
     * boolean) waits for the inventory.
     */
    protected void purchase(SkuDetails skuDetails) {
        if (!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams params = builder.build();
        // the result should be received in onPurchasesUpdated
        BillingResult result = billingClient.launchBillingFlow(this, params);
        // True only when the flow actually launched; onPurchasesUpdated clears it when the result
        // arrives.
        purchaseFlowInProgress = result.getResponseCode() == 0;
        if (result.getResponseCode() != 0) {
            Log.e(TAG, "Launch purchasing flow has failed. " + result.getDebugMessage());
            onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code="
                    + result.getResponseCode() + ", msg=" + result.getDebugMessage()));
        }
    }
}
