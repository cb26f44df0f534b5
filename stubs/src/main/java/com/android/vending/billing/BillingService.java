package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Play Store's billing service, which is not part of this build. It reaches no
 * store and takes no payment: every purchase answers unpaid. Only a test's own call to
 * setPaidForTest(true) makes it answer paid.
 */
public class BillingService {

    /**
     * Receives the answer of purchase().
     */
    public interface OnPurchaseListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    private static boolean paidForTest = false;

    public BillingService(Context context) {
    }

    /**
     * For tests only: sets the answer of the following purchases.
     */
    public static synchronized void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Calls listener back at once with the answer: unpaid, unless a test set it paid.
     */
    public void purchase(Activity activity, String sku, OnPurchaseListener listener) {
        boolean paid;
        synchronized (BillingService.class) {
            paid = paidForTest;
        }
        listener.onPurchaseFinished(sku, paid);
    }
}
