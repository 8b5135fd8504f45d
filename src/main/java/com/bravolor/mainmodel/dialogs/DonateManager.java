/*
 * Declares only the callbacks through which a screen learns a donation purchase's outcome.
 */
package com.bravolor.mainmodel.dialogs;

/**
 * Donation (in-app purchase) dialog.
 */
public class DonateManager {

    public interface Listener {
        void onPurchaseSucceed();

        void onPurchaseCanceled();
    }
}
