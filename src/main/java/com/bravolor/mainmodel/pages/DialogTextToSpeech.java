/*
 * Takes an array of item ids from its arguments and, each time the dialog is built, looks up each
 * id's title through DatabaseHelper. The same titles array is both shown as the list and, on
 * Listen, joined and sent to SpeechService in one start request, together with the first language
 * code from Configuration. The ids live only in the arguments bundle, so the dialog must be made
 * with newInstance for them to survive a rebuild of the fragment.
 */
package com.bravolor.mainmodel.pages;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.services.SpeechService;
import com.bravolor.model.R;

/**
 * Listen dialog for the given words: it lists them, and Listen has SpeechService speak their
 * titles one per line in the dictionary's language.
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
        // Must be non-null: ids.length below needs an array, which only newInstance puts in the
        // arguments.
        final int[] ids = requireArguments().getIntArray(KEY_IDS);
        final DatabaseHelper db = DatabaseHelper.newInstance(getActivity(), null);

        String[] titles = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            DictItem item = db.getItem(ids[i], false, false);
            // An id with no item keeps its row as an empty title, so rows stay in step with ids;
            // it also adds an empty line to the spoken text.
            titles[i] = item != null ? item.title : "";
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_mode_tts)
                .setItems(titles, null)
                .setPositiveButton(R.string.action_mode_tts, (dialog, which) -> {
                    Intent intent = new Intent(requireContext(), SpeechService.class);
                    // One text for the whole set, one title per line: {"cat", "dog"} becomes
                    // "cat\ndog".
                    intent.putExtra(SpeechService.EXTRA_TEXT, TextUtils.join("\n", titles));
                    intent.putExtra(SpeechService.EXTRA_LOCALE, Configuration.getFirstLanguageCode(requireContext()));
                    requireContext().startService(intent);
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
