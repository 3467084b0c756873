/*
 * Applies the connection result on the UI thread. It records whether billing is supported, starts
 * a purchase restore followed by an inventory query on success, and then calls both
 * onBillingSetupFinished overloads.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.mobile.bizo.common.Log;

class SetupFinishedRunnable implements Runnable {
    final BillingSetupListener listener;
    final BillingResult result;

    SetupFinishedRunnable(BillingSetupListener newListener,
                          BillingResult newResult) {
        this.listener = newListener;
        this.result = newResult;
    }

    @Override
    public void run() {
        // A nonzero code marks billing unsupported, which makes purchase(String, boolean) call
        // onBillingNotSupported.
        boolean isSetupSuccessful = result.getResponseCode() == 0;
        if (!isSetupSuccessful) {
            Log.i("BillingLibActivity", "Problem setting up in-app billing: " + result.getDebugMessage());
            listener.activity.billingSupported = false;
        } else {
            BillingLibActivity billingLibActivity = listener.activity;
            billingLibActivity.billingSupported = true;
            billingLibActivity.restorePurchases(new RestorePurchasesCallback(this));
        }

        // Both hooks run for success and failure alike, after any restore has been requested.
        listener.activity.onBillingSetupFinished(isSetupSuccessful);

        listener.activity.onBillingSetupFinished(result);
    }
}
