package com.mobile.bizo.billing;

import com.android.billingclient.api.e;
import com.android.billingclient.api.g;

/**
 * Moves the setup result onto the UI thread. Disconnects are ignored, and no reconnect is
 * attempted here.
 */
class BillingSetupListener implements e {
    final BillingLibActivity activity;

    BillingSetupListener(BillingLibActivity billingLibActivity) {
        this.activity = billingLibActivity;
    }

    @Override
    public void a(g result) {
        activity.runOnUiThread(new SetupFinishedRunnable(this, result));
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
