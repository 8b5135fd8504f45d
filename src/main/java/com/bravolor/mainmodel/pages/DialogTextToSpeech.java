package com.bravolor.mainmodel.pages;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

/**
 * Listen dialog for the given words: it lists the words to be spoken.
 */
public class DialogTextToSpeech extends DialogFragment {
    private static final String KEY_IDS = "item_ids";

    public static DialogTextToSpeech newInstance(int[] ids) {
        DialogTextToSpeech dialog = new DialogTextToSpeech();
        Bundle args = new Bundle();
        args.putIntArray(KEY_IDS, ids);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final int[] ids = requireArguments().getIntArray(KEY_IDS);
        final DatabaseHelper db = DatabaseHelper.newInstance(getActivity(), null);

        String[] titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            DictItem item = db.getItem(ids[i], false, false);
            titles[i] = item != null ? item.title : "";
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_mode_tts)
                .setItems(titles, null)
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
