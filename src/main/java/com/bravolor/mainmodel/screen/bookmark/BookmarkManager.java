/*
 * Reads the ids from the arguments and the bookmarks from DatabaseHelper once, when the dialog is
 * built. The position the user picks indexes into that same snapshot. Picking an existing bookmark
 * and the New button both write through DatabaseHelper and then call the optional listener. The
 * listener is a plain field set with setListener, so it is lost when the fragment is made again.
 */
package com.bravolor.mainmodel.screen.bookmark;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import java.util.List;

/**
 * Dialog over the user's bookmarks. ADD_ITEMS lists them; picking one, or naming a new one, adds
 * the given words to it and tells the listener.
 */
public class BookmarkManager extends DialogFragment {
    private static final String KEY_IDS = "item_ids";
    private static final String KEY_ACTION_TYPE = "action_type";

    private Listener listener;

    public enum ACTION_TYPE {
        ADD_ITEMS
    }

    public static BookmarkManager newInstance(int[] ids, ACTION_TYPE actionType) {
        BookmarkManager bookmarkManager = new BookmarkManager();
        Bundle args = new Bundle();
        args.putIntArray(KEY_IDS, ids);
        args.putSerializable(KEY_ACTION_TYPE, actionType);
        bookmarkManager.setArguments(args);
        return bookmarkManager;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final int[] ids = requireArguments().getIntArray(KEY_IDS);
        final DatabaseHelper db = DatabaseHelper.newInstance(getActivity(), null);
        // A snapshot. titles[i] and bookmarks.get(i) share an index, which the item click relies
        // on.
        final List<Bookmark> bookmarks = db.getBookmarks();

        String[] titles = new String[bookmarks.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = bookmarks.get(i).title;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_mode_bookmark)
                .setNeutralButton(R.string.bookmark_manager_new, (dialog, which) -> newBookmark(requireContext(), db, ids))
                .setNegativeButton(android.R.string.cancel, null);

        // With no bookmarks, a message takes the list's place, and New is then the only way to
        // add.
        if (titles.length == 0)
            builder.setMessage(R.string.bookmark_manager_no_bookmarks);
        else
            builder.setItems(titles, (dialog, which) -> {
                // A word the bookmark already holds is not linked again.
                for (int id : ids) {
                    BookmarkItem bookmarkItem = new BookmarkItem();
                    // A DictItem that carries only the id.
                    bookmarkItem.item = new DictItem(id);
                    bookmarkItem.bookmark = bookmarks.get(which);
                    // One call per word: three ids make three calls on the chosen bookmark.
                    db.addBookmarkWithItem(bookmarkItem);
                }

                // Called once per pick, after all the words are added.
                if (listener != null)
                    listener.onAcceptedEvent();
            });

        return builder.create();
    }

    /**
     * Asks for the new bookmark's name, then makes the bookmark (in the app's colour) with the
     * words in it. A blank name makes none.
     */
    private void newBookmark(Context context, DatabaseHelper db, int[] ids) {
        final EditText name = new EditText(context);
        name.setHint(R.string.bookmark_manager_new_hint);
        name.setSingleLine();

        new AlertDialog.Builder(context)
                .setTitle(R.string.bookmark_manager_new)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A name of only spaces counts as blank. Returning just closes the dialog with
                    // nothing saved.
                    if (name.getText().toString().trim().isEmpty())
                        return;

                    Bookmark bookmark = new Bookmark();
                    bookmark.title = name.getText().toString().trim();
                    // The colour is taken from Configuration when the bookmark is made.
                    bookmark.color = Configuration.getPrimaryColor(context);
                    // The new row's id comes back as a long, is cast to int and links each word
                    // below.
                    int bookmarkId = (int) db.addBookmark(bookmark);
                    // This path links words by their bare id, while the pick path goes through
                    // BookmarkItem.
                    for (int id : ids)
                        db.addItemToBookmark(id, bookmarkId);

                    if (listener != null)
                        listener.onAcceptedEvent();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface Listener {
        void onAcceptedEvent();
    }
}
