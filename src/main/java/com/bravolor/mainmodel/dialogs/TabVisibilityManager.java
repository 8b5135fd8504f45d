package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

/**
 * Dialog where the user picks which pages are shown as tabs: the pages the program has, each checked
 * when visible. OK stores the choice and tells the listener.
 */
public class TabVisibilityManager extends DialogFragment {

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final int[] pages = getResources().getIntArray(R.array.tab_pages);
        final boolean[] visible = new boolean[pages.length];
        for (int i = 0; i < pages.length; i++)
            visible[i] = Configuration.getPageVisibility(requireContext(), pages[i]);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_organize_tabs)
                .setMultiChoiceItems(R.array.tab_page_titles, visible, (dialog, which, isChecked) -> visible[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (int i = 0; i < pages.length; i++)
                        Configuration.setPageVisibility(requireContext(), pages[i], visible[i]);

                    if (listener != null)
                        listener.onTabVisibilityChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Told once the user's tab choice is applied.
     */
    public interface Listener {
        void onTabVisibilityChanged();
    }
}
