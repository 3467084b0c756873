/*
 * An activity base that talks to the store's in-app billing service, API version 3, through raw
 * binder transactions. initBilling binds the service and checks support, reports the result to
 * onBillingSetupFinished(boolean) and, if restoring is wanted, starts a background query of owned
 * purchases. A purchase is launched through a buy intent and ends in onActivityResult. In both
 * that path and restores, each purchase must pass verifiedSku before onItemBought sees its sku.
 * Subclasses override the protected hooks to supply the key and switches and to receive results.
 */
package com.mobile.bizo.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Security;
import com.android.vending.billing.util.SkuDetails;
import com.mobile.bizo.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing hooks, and the legacy path over the store's in-app billing service (API 3). A purchase is
 * granted only with a valid signature made with getBillingEncodedPublicKey().
 */
public abstract class BillingActivity extends FragmentActivity {

    private static final String BILLING_TAG = "BillingActivity";
    /**
     * Written first in every request; the service checks it.
     */
    private static final String SERVICE_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int API_VERSION = 3;
    /**
     * The codes follow the service's methods in order from FIRST_CALL_TRANSACTION:
     * isBillingSupported, getSkuDetails, getBuyIntent, getPurchases.
     */
    private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
    /**
     * onActivityResult uses this to recognise the store's purchase result.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * Longer sku lists are sent in chunks of this size.
     */
    private static final int SKU_QUERY_LIMIT = 20;

    protected boolean billingSupported;
    protected boolean purchaseFlowInProgress;

    private ServiceConnection billingConnection;
    /**
     * Non-null only while the service is connected and supports billing. While it is null,
     * purchases call onBillingNotSupported and restores return at once.
     */
    private IBinder billingService;

    protected boolean isBillingEnabled() {
        return true;
    }

    protected boolean isBillingRestoreNeeded() {
        return false;
    }

    /**
     * Null by default, so verifyPurchase fails and no purchase is granted until a subclass returns
     * its key.
     */
    protected String getBillingEncodedPublicKey() {
        return null;
    }

    protected String[] getAmazonSkus() {
        return null;
    }

    protected void onItemBought(String sku, boolean isRestore) {
    }

    protected void onAmazonItemBought(String sku, boolean isRestore) {
    }

    protected void onAmazonItemRevoked(String sku, long timePurchased) {
    }

    protected void onBillingNotSupported() {
    }

    protected void onLaunchPurchaseException(Throwable t) {
    }

    protected void onBillingSetupFinished(boolean success) {
    }

    protected void onBillingSetupFinished(BillingResult result) {
    }

    protected void onInventoryQueried(Inventory inventory) {
    }

    /**
     * Must run before purchases can work; billingService stays null until the connection is made.
     */
    protected void initBilling() {
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                boolean supported;
                try {
                    // The arguments are API version, package and the type "inapp". After the
                    // exception header read in call, the reply holds an int response code, and 0
                    // means supported.
                    Parcel reply = call(service, IS_BILLING_SUPPORTED, API_VERSION, getPackageName(), "inapp");
                    supported = reply.readInt() == 0;
                    reply.recycle();
                } catch (RemoteException e) {
                    supported = false;
                }
                // Only a service that supports billing is kept, so an unsupported one looks the
                // same as a missing one.
                billingService = supported ? service : null;
                setupFinished(supported);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, purchases report not supported and restores do nothing.
                // billingSupported is left as it was.
                billingService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind intent to the store's package.
        intent.setPackage("com.android.vending");
        // bindService returning false means no connection callback will come, so setup is finished
        // here as unsupported.
        if (!bindService(intent, billingConnection, BIND_AUTO_CREATE)) {
            setupFinished(false);
        }
    }

    private void setupFinished(boolean supported) {
        billingSupported = supported;
        onBillingSetupFinished(supported);
        // A restore starts only after a successful setup, since it needs billingService.
        if (supported && isBillingRestoreNeeded()) {
            restorePurchasesAsync();
        }
    }

    public boolean isPurchaseFlowInProgress() {
        return purchaseFlowInProgress;
    }

    public void purchaseItem(String sku) {
        launchPurchase(sku, "inapp");
    }

    public void purchaseSubscription(String sku) {
        launchPurchase(sku, "subs");
    }

    private void launchPurchase(String sku, String type) {
        if (billingService == null) {
            onBillingNotSupported();
            return;
        }
        try {
            // The arguments are version, package, sku, type and an empty developer payload. The
            // reply carries a Bundle.
            Bundle buy = readBundle(call(billingService, GET_BUY_INTENT, API_VERSION, getPackageName(), sku, type, ""));
            // A missing RESPONSE_CODE counts as 0, so then only the presence of BUY_INTENT
            // decides.
            PendingIntent buyIntent = buy != null && responseCode(buy) == 0 ? (PendingIntent) buy.getParcelable("BUY_INTENT") : null;
            if (buyIntent == null) {
                // Thrown into the catch below, so every launch failure reaches
                // onLaunchPurchaseException.
                throw new RuntimeException("Purchase flow failed, sku=" + sku);
            }
            // The flag is set only after the store screen has started, so a failed launch leaves
            // it false.
            startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
            purchaseFlowInProgress = true;
        } catch (Exception e) {
            onLaunchPurchaseException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }
        // Cleared on any result for this request code, a cancel included.
        purchaseFlowInProgress = false;
        // Something is granted only for RESULT_OK with response 0 and a verified sku. A cancel or
        // an error grants nothing.
        if (resultCode == RESULT_OK && data != null && responseCode(data.getExtras()) == 0) {
            String sku = verifiedSku(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (sku != null) {
                onItemBought(sku, false);
            }
        }
    }

    protected void restorePurchasesAsync() {
        restorePurchasesAsync(false, null, null);
    }

    /**
     * Grants every validly signed purchase again, then reports the inventory; nothing when a query fails.
     */
    protected void restorePurchasesAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> subsSkus) {
        // Read on the calling thread so that a later disconnect cannot change the service this
        // thread uses.
        final IBinder service = billingService;
        if (service == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                try {
                    queryPurchases(service, "inapp", inventory);
                    // Subscriptions are queried whenever a subs list is given, even an empty one.
                    if (subsSkus != null) {
                        queryPurchases(service, "subs", inventory);
                    }
                    if (querySkuDetails) {
                        // Details are asked for the owned skus plus the extra ones. Owned
                        // subscriptions are in this list too but are queried with the "inapp"
                        // type.
                        List<String> itemSkus = new ArrayList<String>(inventory.getAllPurchases());
                        if (moreItemSkus != null) {
                            itemSkus.addAll(moreItemSkus);
                        }
                        querySkuDetails(service, "inapp", itemSkus, inventory);
                        if (subsSkus != null) {
                            querySkuDetails(service, "subs", subsSkus, inventory);
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    // Any failed query drops the whole result: neither onItemBought nor
                    // onInventoryQueried is called.
                    Log.e(BILLING_TAG, "Restoring purchases has failed. " + e);
                    return;
                }
                // The hooks run on the UI thread. Every verified purchase is granted again with
                // isRestore=true before the inventory is reported.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String sku : inventory.getAllPurchases()) {
                            onItemBought(sku, true);
                        }
                        onInventoryQueried(inventory);
                    }
                });
            }
        }).start();
    }

    private void queryPurchases(IBinder service, String type, Inventory inventory) throws RemoteException {
        String continuationToken = null;
        do {
            // The first page is asked for with a null token, and each reply may carry the token
            // for the next page.
            Bundle result = readBundle(call(service, GET_PURCHASES, API_VERSION, getPackageName(), type, continuationToken));
            if (result == null || responseCode(result) != 0) {
                throw new RemoteException("Querying purchases has failed, type=" + type);
            }
            List<String> data = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index, and the extra entries of the longer list
            // are skipped.
            for (int i = 0; data != null && signatures != null && i < Math.min(data.size(), signatures.size()); i++) {
                String sku = verifiedSku(data.get(i), signatures.get(i));
                if (sku != null) {
                    inventory.addPurchase(sku);
                }
            }
            // A missing or empty token ends the paging.
            continuationToken = result.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
    }

    private void querySkuDetails(IBinder service, String type, List<String> skus, Inventory inventory) throws RemoteException, JSONException {
        for (int i = 0; i < skus.size(); i += SKU_QUERY_LIMIT) {
            Bundle query = new Bundle();
            // Example: 45 skus give requests for 0–19, 20–39 and 40–44. The subList is copied
            // because the bundle needs an ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + SKU_QUERY_LIMIT, skus.size()))));
            // The arguments are version, package, type and a Bundle holding ITEM_ID_LIST.
            Bundle result = readBundle(call(service, GET_SKU_DETAILS, API_VERSION, getPackageName(), type, query));
            if (result == null || responseCode(result) != 0) {
                throw new RemoteException("Querying sku details has failed, type=" + type);
            }
            List<String> details = result.getStringArrayList("DETAILS_LIST");
            if (details != null) {
                for (String json : details) {
                    // One malformed details entry throws and ends the whole restore.
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        }
    }

    /**
     * The sku of a purchased item whose data is signed with the app's key, otherwise null.
     */
    private String verifiedSku(String signedData, String signature) {
        String key = getBillingEncodedPublicKey();
        // Both checks must pass: a valid signature, and no sign that the purchase was emulated.
        if (!Security.verifyPurchase(key, signedData, signature) || Security.isLVLEmulationDetected(key, signedData, signature)) {
            Log.e(BILLING_TAG, "VerifyPurchase: signature failed");
            return null;
        }
        try {
            JSONObject purchase = new JSONObject(signedData);
            // A purchaseState of 0 is a finished purchase, and any other state gives null. A
            // missing field throws and also gives null.
            return purchase.getInt("purchaseState") == 0 ? purchase.getString("productId") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing code means OK; the service sends it as an Integer or a Long.
     */
    private static int responseCode(Bundle bundle) {
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        // Example: a Long 6 gives 6, while a missing or non-number code gives 0.
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    /**
     * Writes the interface token, then each argument by its type: an Integer as an int, a Bundle
     * as a 1 marker followed by its contents, and anything else as a String, null included.
     * Returns the reply positioned after the exception header, and the caller must recycle it.
     */
    private static Parcel call(IBinder service, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            for (Object arg : args) {
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else if (arg instanceof Bundle) {
                    data.writeInt(1);
                    ((Bundle) arg).writeToParcel(data, 0);
                } else {
                    data.writeString((String) arg);
                }
            }
            service.transact(code, data, reply, 0);
            // Throws the exception the service wrote into the reply, if there is one.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // On failure the reply is recycled here because the caller never gets it. The request
            // parcel is recycled in every case.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    private static Bundle readBundle(Parcel reply) {
        try {
            // The first int is a null marker, and 0 means no Bundle. The reply is recycled either
            // way, so callers must not read it after this.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
        }
    }

    protected void showToastOnUI(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (billingConnection != null) {
            try {
                // Thrown when nothing is bound, for example after a failed bindService; it is
                // ignored.
                unbindService(billingConnection);
            } catch (IllegalArgumentException e) {
            }
            // Cleared so a repeated call does not unbind again.
            billingConnection = null;
        }
        super.onDestroy();
    }
}
