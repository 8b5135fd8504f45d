/*
 * A tap on Share text or Share file calls export. export reads the check boxes and the separator
 * on the UI thread and disables both share buttons. An anonymous GetItemsAsysn then builds the
 * text, and for a file writes it, on a worker thread. onPostExecute turns the buttons back on and
 * either shows a toast or hands the result to share, which starts the chooser and closes the
 * dialog. db and ids are set in onCreate and read from the worker; binding is set in
 * onCreateDialog and used only on the UI thread.
 */
package com.bravolor.mainmodel.screen.export;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.model.R;
import com.bravolor.model.databinding.BatchInsertBinding;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Shares words as plain text, either in the share Intent itself or as a text file in the cache dir
 * served through the FileProvider. Each word is its title, then its article when the first box is
 * ticked (with its note in front when the notes box is ticked too); words are joined by the
 * separator on a line of its own. Built without ids (Settings' export row), it exports every word
 * the user keeps: favorites, bookmarked, noted and added words.
 */
public class ExportDialog extends DialogFragment implements View.OnClickListener {

    /**
     * If the argument is missing or null, ids stays null and every kept word is exported.
     */
    public static final String KEY_ID = "item_key_id";
    private static final String EXPORT_DIR = "export";
    /**
     * A fixed name, so each file export overwrites the file from the one before.
     */
    private static final String EXPORT_FILE = "words.txt";

    private DatabaseHelper db;
    /**
     * Null when built without ids; then userItemIds picks the words on the worker thread.
     */
    private int[] ids;
    private BatchInsertBinding binding;

    public static ExportDialog newInstance(int[] ids) {
        ExportDialog exportDialog = new ExportDialog();
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_ID, ids);
        exportDialog.setArguments(bundle);
        return exportDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) {
            ids = getArguments().getIntArray(KEY_ID);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        binding = BatchInsertBinding.inflate(requireActivity().getLayoutInflater());
        binding.closeBtn.setOnClickListener(this);
        binding.exportDialogButtonShareText.setOnClickListener(this);
        binding.exportDialogButtonShareFile.setOnClickListener(this);
        // The notes are put in front of the article, so without the article there is no note.
        binding.exportDialogCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                binding.exportDialogIncludeNotesCheckbox.setEnabled(isChecked));

        Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(binding.getRoot());
        // Tapping outside closes the dialog even while an export runs; onPostExecute checks
        // isAdded for that case.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            dismiss();
        } else if (v.getId() == R.id.export_dialog_button_share_text) {
            export(false);
        } else if (v.getId() == R.id.export_dialog_button_share_file) {
            export(true);
        }
    }

    private void export(final boolean asFile) {
        final boolean includeDefinition = binding.exportDialogCheckbox.isChecked();
        // Notes come only with the article. With the article box unticked, withNote is false even
        // if the notes box stays ticked.
        final boolean withNote = includeDefinition && binding.exportDialogIncludeNotesCheckbox.isChecked();
        // The user's separator gets a newline on each side: "---" gives "\n---\n", and an empty
        // field gives "\n\n", a blank line between words.
        final String separator = "\n" + binding.separatorEditText.getText() + "\n";
        // The application context, so the toast and the cache dir still work after the dialog is
        // gone.
        final Context context = requireContext().getApplicationContext();
        setWorking(true);

        new GetItemsAsysn() {
            // Set on the worker thread and read in onPostExecute; null means no file was written.
            File file;

            @Override
            protected String doInBackground(String... params) {
                int[] exportIds = ids != null ? ids : userItemIds();
                // No ids gives "", which onPostExecute reports as nothing to export.
                if (exportIds.length == 0)
                    return "";
                StringBuilder text = new StringBuilder();
                for (DictItem item : db.getItems(exportIds, includeDefinition, withNote)) {
                    // The separator goes only between words. With the article box unticked and "-"
                    // as separator, "cat" and "dog" give "cat\n-\ndog".
                    if (text.length() > 0)
                        text.append(separator);
                    text.append(item.title);
                    if (includeDefinition)
                        text.append("\n").append(item.rawDescription);
                }
                // Empty text writes no file; onPostExecute's empty check comes first anyway.
                if (asFile && text.length() > 0) {
                    try {
                        File dir = new File(context.getCacheDir(), EXPORT_DIR);
                        // If the folder can't be made, opening the stream below throws and is
                        // caught.
                        dir.mkdirs();
                        file = new File(dir, EXPORT_FILE);
                        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                            writer.write(text.toString());
                        }
                    } catch (Exception e) {
                        // The failure is sent to Crashlytics and file becomes null, which
                        // onPostExecute reports with the error toast.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        file = null;
                    }
                }
                return text.toString();
            }

            @Override
            protected void onPostExecute(String text) {
                super.onPostExecute(text);
                // The dialog may have closed while the worker ran; then nothing is shown.
                if (!isAdded())
                    return;
                setWorking(false);
                // Checked before the file case, so having no words gives the nothing-to-export
                // toast for both buttons.
                if (text.isEmpty()) {
                    Toast.makeText(context, R.string.export_dialog_nothing_to_export, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (asFile && file == null) {
                    Toast.makeText(context, R.string.export_dialog_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                share(text, asFile ? file : null);
            }
        }.execute("");
    }

    /**
     * The ids of the words in the user's favorites, bookmarks, notes and added words, ascending.
     */
    private int[] userItemIds() {
        // The TreeSet drops duplicates and sorts: favorites {5, 2} and notes on {2, 9} give [2, 5,
        // 9].
        TreeSet<Integer> set = new TreeSet<>(db.getFavoriteItemsId(0, 0));
        set.addAll(db.getBookmarkItemsId(new ArrayList<>(), 0, 0));
        for (NoteItem note : db.getNotes(0, 0, Integer.MAX_VALUE))
            set.add(note.getItemId());
        for (DictItem item : db.getAddedItems(0, Integer.MAX_VALUE))
            set.add(item.id);
        int[] result = new int[set.size()];
        int i = 0;
        for (Integer id : set)
            result[i++] = id;
        return result;
    }

    private void share(String text, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (file == null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            // The authority is the package name plus ".fileprovider", as FileProvider requires it
            // to match its provider declaration, and the file must lie under a path that provider
            // serves.
            Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without storage access of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.export_dialog_share_title)));
        // Closes right after starting the chooser; the share itself runs in the other app.
        dismiss();
    }

    /**
     * During an export the progress bar shows and both share buttons are off, so only one export
     * runs at a time; the close button stays on.
     */
    private void setWorking(boolean working) {
        binding.progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        binding.exportDialogButtonShareText.setEnabled(!working);
        binding.exportDialogButtonShareFile.setEnabled(!working);
    }
}
