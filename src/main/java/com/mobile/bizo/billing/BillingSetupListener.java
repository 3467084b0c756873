/*
 * Receives the startConnection result and moves it to the UI thread in a SetupFinishedRunnable; a
 * disconnect is ignored, so nothing here reconnects.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingSetupListener implements BillingClientStateListener {
    final BillingLibActivity activity;

    BillingSetupListener(BillingLibActivity billingLibActivity) {
        this.activity = billingLibActivity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        activity.runOnUiThread(new SetupFinishedRunnable(this, result));
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
