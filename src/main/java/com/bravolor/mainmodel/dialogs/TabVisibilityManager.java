package com.bravolor.mainmodel.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog where the user picks which pages are shown as tabs.
 */
public class TabVisibilityManager extends DialogFragment {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Told once the user's tab choice is applied.
     */
    public interface Listener {
        void onTabVisibilityChanged();
    }
}
