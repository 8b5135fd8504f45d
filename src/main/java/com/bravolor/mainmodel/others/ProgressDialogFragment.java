package com.bravolor.mainmodel.others;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows that a long task runs: a title, a message the task may change, a spinner and a Cancel
 * button that tells the task through the cancel listener.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    private DialogInterface.OnClickListener onCancelListener;
    private String message;

    /**
     * A message of -1 shows none until setMessage.
     */
    public static ProgressDialogFragment newInstance(@StringRes int title, int message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MESSAGE, message);
        fragment.setArguments(args);
        // Only the Cancel button ends it, so the task always hears of it.
        fragment.setCancelable(false);
        return fragment;
    }

    public void setOnCancelListener(DialogInterface.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setMessage(String message) {
        this.message = message;
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int messageId = requireArguments().getInt(KEY_MESSAGE);
        if (message == null) {
            // An empty message keeps its place, so a later setMessage shows.
            message = messageId == -1 ? "" : getString(messageId);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getInt(KEY_TITLE))
                .setMessage(message)
                .setView(new ProgressBar(requireContext()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onCancelListener != null) {
                        onCancelListener.onClick(dialog, which);
                    }
                })
                .create();
    }

    /**
     * Tasks end after their screen may have gone: then there is nothing to dismiss.
     */
    public static void dismiss(ProgressDialogFragment fragment, Activity activity) {
        if (fragment != null && activity != null && !activity.isFinishing()) {
            fragment.dismissAllowingStateLoss();
        }
    }
}
