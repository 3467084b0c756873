package com.mobile.bizo.billing;

/**
 * Hands the combined in-app and subscription purchases to the queryPurchases callback.
 */
class DeliverPurchasesRunnable implements Runnable {
    final SubsPurchaseQueryListener listener;

    DeliverPurchasesRunnable(SubsPurchaseQueryListener subsPurchaseQueryListener) {
        this.listener = subsPurchaseQueryListener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        PurchaseQueryListener queryListener = listener.queryListener;
        queryListener.callback.onPurchasesReceived(queryListener.purchases);
    }
}
