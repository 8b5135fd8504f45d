/*
 * Shows the user's added words as a paged list of DictItem rows read from DatabaseHelper, 50 rows
 * per query. onCreate builds a first-page loader and a paging runnable, and the view's scroll
 * listener starts more pages on worker threads, so dictItems, startOffSet and loadingMore are
 * shared between those threads and the UI thread. Selecting a row toggles it in the adapter and
 * opens an action mode whose menu bookmarks, deletes, exports or reads aloud the selected ids.
 * Deletions go to the database first, and only then is the matching row dropped from dictItems by
 * its id.
 */
package com.bravolor.mainmodel.screen.addedwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.pages.DialogTextToSpeech;
import com.bravolor.mainmodel.screen.bookmark.BookmarkManager;
import com.bravolor.mainmodel.screen.export.ExportDialog;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.model.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's Listener, so row clicks, checkbox taps and selection changes all come back
 * to this fragment.
 */
public class PageAddedWords extends FragmentConnection implements AddedWordsAdapter.Listener {

    public static void finish() {}

    /**
     * fragment instance
     */
    private static Fragment fragment;

    private ImageView resultImageView;

    /**
     * Null until onCreateView runs, which is why the loaders check it before attaching the
     * adapter.
     */
    private RecyclerView list;

    /**
     * Created only when the first load finishes, so every callback that can run earlier checks it
     * for null.
     */
    private AddedWordsAdapter adapter;

    private Runnable returnRes;

    /**
     * Assigned by the first load and afterwards changed only in place, so the adapter built from
     * this same list sees each add and remove once notified.
     */
    private List<DictItem> dictItems;

    private LinearLayout resultLayout;

    /**
     * Enabled only while rows are shown; updateResultLayout keeps it in step with the row count.
     */
    private MenuItem clearMenuItem;

    /**
     * Last page fetched by loadMoreListItems, before rows already shown are filtered out.
     */
    private List<DictItem> loadedDictItems;

    private Runnable loadMoreListItems;

    private GetItemsAsysn getAddedWords;

    /**
     * Database offset of the next page to read; the scroll listener sets it to the number of rows
     * shown before each fetch.
     */
    private int startOffSet;

    /**
     * True while a scroll may start another page; cleared when a fetch starts and set again on the
     * UI thread after a non-empty page.
     */
    private boolean loadingMore;

    /**
     * ActionMode instance
     */
    private ActionMode mActionMode;

    private DatabaseHelper db;

    public static Fragment newInstance() {
        return new PageAddedWords();
    }

    @Override
    public int getFragmentId() {
        // This page's id, also passed to componentBox.showDescription when a row is clicked.
        return 18;
    }

    @Override
    public String getTitle() {return getString(R.string.added_words);}

    @Override
    public void onCheckBoxClicked(AddedWordsAdapter.DictItemHolder item) {
        // Checkbox taps only change the selection once action mode is open; the first selection
        // comes through onListItemSelect.
        if (mActionMode != null)
            onListItemSelect(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns early if setup already ran on this instance, so a second onCreate neither
        // rebuilds the loaders nor reloads the list.
        if (isFragmentCreated())
            return;

        setFragmentCreated(true);

        setHasOptionsMenu(true);
        startOffSet = 0;
        // Starts armed so the first scroll near the end of the first page can fetch the next one.
        loadingMore = true;
        db = DatabaseHelper.newInstance(getActivity(), null);
        // Runs on a worker thread. It reads the next 50 rows from startOffSet and posts their
        // appending and the adapter refresh to the UI thread. loadingMore is re-armed only when
        // the page came back non-empty, so an empty or failed page stops scroll paging.
        loadMoreListItems = () -> {
            // Reset before the query so that, if the query throws, the list stays empty and
            // nothing is posted to the UI thread.
            loadedDictItems = new ArrayList<>();

            try {
                loadedDictItems = db.getAddedItems(startOffSet, 50);
            }catch (Exception e){e.printStackTrace();}

            if (getActivity() != null && loadedDictItems != null && loadedDictItems.size() > 0) {
                // Captured locally so that a later fetch reassigning loadedDictItems cannot change
                // what this posted task appends.
                final List<DictItem> page = loadedDictItems;
                getActivity().runOnUiThread(() -> {
                    // Walks backwards so removing an index does not shift entries not yet checked,
                    // and drops any row already shown; a page overlapping shown rows adds only the
                    // new ones.
                    for (int i = page.size() - 1; i >= 0; i--) {
                        if (dictItems.contains(page.get(i)))
                            page.remove(i);
                    }

                    if (page.size() > 0) {
                        dictItems.addAll(page);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        updateResultLayout(dictItems.size());
                    }

                    loadingMore = true;
                });
            }
        };
        returnRes = () -> {
            if (loadedDictItems != null && loadedDictItems.size() > 0) {
                for (int i = loadedDictItems.size() - 1; i >= 0; i--) {
                    if (dictItems.contains(loadedDictItems.get(i)))
                        loadedDictItems.remove(i);
                }

                if (loadedDictItems.size() > 0) {
                    dictItems.addAll(loadedDictItems);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                loadingMore = true;
            }
        };

        // Loads the first 50 rows in the background, then builds the adapter around dictItems on
        // the UI thread.
        getAddedWords = new GetItemsAsysn() {
            int _startOffSet, _firstVisiblePosition;
            @Override
            protected String doInBackground(String... strings) {
                _startOffSet = 0;

                _firstVisiblePosition = -1;

                // startOffSet is 0 here; if the query fails, an empty list still lets the adapter
                // be built and the empty view be shown.
                try {dictItems = db.getAddedItems(startOffSet, 50);}catch (Exception e){dictItems = new ArrayList<>();}

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Lets the database helper's error listener, when one is attached, show its
                // message once the load is done.
                if (db != null && db.databaseErrorListener != null)
                    db.databaseErrorListener.onShowErrorMessage();

                if (dictItems != null && getActivity() != null) {
                    // The adapter wraps dictItems itself, so later in-place changes followed by
                    // notify calls update the visible list.
                    adapter = new AddedWordsAdapter(getContext(), PageAddedWords.this, dictItems);

                    // If the view does not exist yet, onCreateView attaches this adapter when it
                    // builds the list.
                    if (list != null) {
                        list.setAdapter(adapter);
                    }

                    updateResultLayout(dictItems.size());

                    if (_firstVisiblePosition > 0) {
                        startOffSet = _startOffSet;

                        if (list != null)
                            list.scrollToPosition(_firstVisiblePosition);
                    }
                }
            }
        };
        // The string argument is not read by doInBackground.
        getAddedWords.execute("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Reuses the favorites menu and hides its sorting, training and quiz entries; this page
        // acts only on renew, tts and clear in onOptionsItemSelected.
        inflater.inflate(R.menu.favorite_options_menu, menu);

        // Kept so updateResultLayout can enable or disable clearing as the row count changes.
        clearMenuItem = menu.findItem(R.id.menu_favorite_clear_items);

        menu.findItem(R.id.menu_favorite_sort_by_date_desc).setVisible(false);
        menu.findItem(R.id.menu_favorite_sort_by_date_asc).setVisible(false);
        menu.findItem(R.id.menu_favorite_sort_by_name_asc).setVisible(false);
        menu.findItem(R.id.menu_favorite_sort_by_name_desc).setVisible(false);
        menu.findItem(R.id.menu_favorite_training).setVisible(false);
        menu.findItem(R.id.menu_favorite_quiz).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_favorite_2, container, false);

        resultLayout = view.findViewById(R.id.result_layout);

        resultImageView = view.findViewById(R.id.result_image_view);

        list = view.findViewById(R.id.recycler_view);

        list.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(linearLayoutManager);

        // When the view is rebuilt after the first load has finished, the existing adapter is
        // attached here, because onPostExecute will not run again.
        if (adapter != null)
            list.setAdapter(adapter);

        // Scroll bars are hidden while running under test.
        if (Configuration.isRunningTest()) {
            list.setVerticalScrollBarEnabled(false);
            list.setHorizontalScrollBarEnabled(false);
        }

        // This is the same manager set above, kept in a final local so the scroll listener can
        // read counts and positions.
        final LinearLayoutManager listLayoutManager = (LinearLayoutManager) list.getLayoutManager();

        list.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int itemCount = listLayoutManager.getItemCount();
                int lastVisiblePosition = listLayoutManager.findLastVisibleItemPosition();

                // Item count minus last visible position is the number of rows below the screen.
                // With 50 loaded and row 10 last visible, 40 < 50 triggers a fetch of rows 50 to
                // 99. The offset, the count of rows shown (deleted ones are gone from it), is set
                // before the thread starts, and loadingMore is cleared so further scroll events
                // don't start a second fetch.
                if (loadingMore && (itemCount - lastVisiblePosition) < 50) {
                    startOffSet = dictItems.size();
                    new Thread(null, loadMoreListItems).start();
                    loadingMore = false;
                }
            }
        });

        // Tints the empty-state image with the configured primary color.
        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));

        // dictItems is still null until the first load returns, which counts as 0 and shows the
        // empty view until then.
        updateResultLayout(dictItems != null ? dictItems.size() : 0);

        return view;
    }

    @Override
    public long onDeleteAddedWord(int id, boolean dashBoard) {
        // Returns 1 when the database row was removed and 0 otherwise; callers drop the shown row
        // only on 1.
        boolean deleted = db.removeAddedItem(id);

        long result = deleted ? 1 : 0;

        // Only with dashBoard true, and only when the id is currently selected, the id leaves the
        // selection and the action mode title updates, or the mode closes when nothing is left
        // selected.
        if (result > 0 && dashBoard && mActionMode != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0 && adapter.getSelectedIds().get(id)) {
            adapter.getSelectedIds().delete(id);
            updateActionMode();
        }

        return result;
    }

    @Override
    public void onDeleteItem(int itemId) {
        if (dictItems != null && adapter != null) {
            // A DictItem carrying only this id is used to look up the shown row with the same id
            // through indexOf.
            final DictItem dictItem = new DictItem();

            dictItem.id = itemId;

            final int itemViewPosition = dictItems.indexOf(dictItem);

            if (itemViewPosition > -1) {
                dictItems.remove(itemViewPosition);
                // Notifies only the removed position, so the other rows keep their state.
                adapter.notifyItemRemoved(itemViewPosition);
                updateResultLayout(dictItems.size());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Be sure to free the action mode
        finishActionMode();
    }

    @Override
    public void onDictItemClick(int position) {
        // Ignores positions outside the current list, such as a click on a row removed just
        // before.
        if (position < dictItems.size() && position > -1) {
            final DictItem item = dictItems.get(position);

            if (item != null)
                componentBox.showDescription(item.id, getFragmentId());
        }
    }

    @Override
    public void onListItemSelect(AddedWordsAdapter.DictItemHolder dictItemHolder) {
        if (dictItemHolder.item != null) {
            // The selection is toggled first, so the count below already includes this change.
            adapter.toggleSelectionItem(dictItemHolder);
            final boolean hasCheckedItems = adapter.getSelectedCount() > 0;

            // The first selected row starts action mode, and every row is then rebound; removing
            // the last selection finishes the mode, and its callback clears mActionMode.
            if (hasCheckedItems && mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                adapter.notifyDataSetChanged();
            } else if (!hasCheckedItems && mActionMode != null)
                mActionMode.finish();

            // The title shows the selected count, for example "3" with three rows checked.
            if (mActionMode != null)
                mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorite_renew) {
            renew();
        } else if (item.getItemId() == R.id.menu_favorite_tts) {
            listenItems();
        } else if (item.getItemId() == R.id.menu_favorite_clear_items) {
            clearItems();
        }

        // The superclass is called for every item, including the three handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditItemDescription(DictItem dictItem) {
        if (dictItem != null && dictItems != null && adapter != null) {
            // Marks the shown row as edited and rebinds only that row; a row not yet paged in is
            // skipped.
            final int pos = dictItems.indexOf(dictItem);
            if (pos > -1) {
                dictItems.get(pos).isEdited = true;
                adapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void onRestoreItemDescription(DictItem dictItem) {
        if (dictItem != null && dictItems != null && adapter != null) {
            final int pos = dictItems.indexOf(dictItem);
            // Clears the edited flag on the shown row, the reverse of onEditItemDescription.
            if (pos > -1) {
                dictItems.get(pos).isEdited = false;
                adapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void onUpdateItemDescription(DictItem dictItem) {
        if (dictItem != null && dictItems != null && adapter != null) {
            final int pos = dictItems.indexOf(dictItem);
            if (pos > -1) {
                // An updated description is marked as edited, as in onEditItemDescription.
                dictItems.get(pos).isEdited = true;
                adapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void onUpdateViews() {
        // Before the first load there is nothing to restyle.
        if (adapter == null)
            return;

        adapter.updateStyle();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateResultLayout(int size) {
        if (resultLayout != null)
            resultLayout.setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);

        if (clearMenuItem != null)
            clearMenuItem.setEnabled(size != 0);
    }


    @Override
    public void onAddNote(NoteItem noteItem) {
        if (noteItem != null && dictItems != null && adapter != null) {
            // Finds the shown row by the note's item id and flags it as having a note.
            final int position = dictItems.indexOf(new DictItem(noteItem.getItemId()));

            if (position > -1) {
                dictItems.get(position).hasNote = true;
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onDeleteNote(NoteItem noteItem) {
        if (noteItem != null && dictItems != null && adapter != null) {
            final int position = dictItems.indexOf(new DictItem(noteItem.getItemId()));

            if (position > -1) {
                // Clears the note flag on the row whose id matches the deleted note.
                dictItems.get(position).hasNote = false;
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Add selected items to the bookmark
     */
    private void addItemsToBookmark() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0)
            return;

        final int size = adapter.getSelectedIds().size();
        int[] ids = new int[size];

        // Ids are stored in reverse keyAt order: selection keys 3, 7 and 9 give [9, 7, 3].
        for (int i = 0; i < size; i++)
            ids[i] = adapter.getSelectedIds().keyAt(size - 1 - i);

        BookmarkManager bookmarkManager = BookmarkManager.newInstance(ids, BookmarkManager.ACTION_TYPE.ADD_ITEMS);

        // componentBox observes the dialog's lifecycle, as it does for the export and speech
        // dialogs.
        bookmarkManager.getLifecycle().addObserver(componentBox);

        bookmarkManager.setListener(new BookmarkManager.Listener() {
            @Override
            public void onAcceptedEvent() {
                // After the bookmark is accepted, the selection is cleared, action mode is closed
                // and a confirmation message is shown.
                if (adapter != null)
                    adapter.removeSelection();

                finishActionMode();
                Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
            }
        });

        // The dialog is shown only while the activity is alive; a failure to show is recorded to
        // Crashlytics instead of being thrown.
        if (getActivity() != null && !getActivity().isFinishing())
            try {bookmarkManager.show(getFragmentManager(), "bookmark_dialog");} catch (Exception e){FirebaseCrashlytics.getInstance().recordException(e);}
    }

    private void exportItems() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0)
            return;

        final int size = adapter.getSelectedIds().size();
        int[] ids = new int[size];

        for (int i = 0; i < size; i++)
            ids[i] = adapter.getSelectedIds().keyAt(i);

        ExportDialog exportDialog = ExportDialog.newInstance(ids);

        exportDialog.getLifecycle().addObserver(componentBox);

        if (getActivity() != null && !getActivity().isFinishing())
            try {exportDialog.show(getFragmentManager(), "export_dialog");} catch (Exception e){FirebaseCrashlytics.getInstance().recordException(e);}
    }

    /**
     * Remove selected items
     */
    private void removeSelections() {
        // Nothing is deleted until the user confirms in the dialog.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false, (dialog, which) -> {
            if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                    final int itemId = adapter.getSelectedIds().keyAt(i);

                    // dashBoard is false so the selection is left unchanged while this loop still
                    // walks it by index; removing keys here would shift keyAt positions.
                    if (onDeleteAddedWord(itemId, false) > 0)
                        dictItems.remove(new DictItem(itemId));
                }

                // Refreshes the whole list because several positions may have changed.
                adapter.notifyDataSetChanged();

                updateResultLayout(dictItems.size());
            }

            finishActionMode();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
        });
    }

    /**
     * Remove every added word, after the same confirmation as a removal of the selection
     */
    private void clearItems() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false, (dialog, which) -> {
            // Reads every added row, offset 0 and limit Integer.MAX_VALUE, so rows not yet paged
            // in are deleted too.
            for (DictItem dictItem : db.getAddedItems(0, Integer.MAX_VALUE))
                onDeleteAddedWord(dictItem.id, false);

            // Cleared in place so the adapter, which holds this same list, sees it empty.
            dictItems.clear();
            adapter.notifyDataSetChanged();
            updateResultLayout(0);

            finishActionMode();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
        });
    }

    /**
     * Finish the action mode
     */
    private void finishActionMode() {
        // finish runs onDestroyActionMode, which clears the adapter's selection; setting null here
        // also covers a mode that was already gone.
        if (mActionMode != null)
            mActionMode.finish();

        mActionMode = null;
    }

    /**
     * Renew the added items list
     */
    private void renew() {
        // Clears both lists, showing the list empty, and reloads from offset 0 on a worker thread.
        // Rows reappear once that page is added.
        if (dictItems != null)
            dictItems.clear();

        if (loadedDictItems != null)
            loadedDictItems.clear();

        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateResultLayout(0);

        // Needs the view to exist, since list is used directly.
        list.scrollToPosition(0);
        startOffSet = 0;

        // The posted task appends the first page and re-arms loadingMore only if that page is
        // non-empty.
        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Reloads from offset 0 like renew, but does not notify the adapter or update the empty view
     * before the first page arrives.
     */
    private void updateList() {
        if (dictItems != null)
            dictItems.clear();

        if (loadedDictItems != null)
            loadedDictItems.clear();

        startOffSet = 0;

        list.scrollToPosition(0);

        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Listen items
     */
    private void listenItems() {
        // Acts only on selected rows; with nothing selected the speech dialog is not opened.
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0)
            return;

        final int size = adapter.getSelectedIds().size();
        int[] ids = new int[size];

        for (int i = 0; i < size; i++)
            ids[i] = adapter.getSelectedIds().keyAt(i);

        if (size > 0) {
            DialogTextToSpeech ttsDialog = DialogTextToSpeech.newInstance(ids);

            ttsDialog.getLifecycle().addObserver(componentBox);

            if (getActivity() != null && !getActivity().isFinishing())
                try {ttsDialog.show(getFragmentManager(), "tts_dialog");} catch (Exception e){FirebaseCrashlytics.getInstance().recordException(e);}
        }
    }

    private void showTextToSpeechDialog() {
        // Called from the action mode menu; opens the speech dialog for the selected ids in keyAt
        // order.
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0)
            return;

        final int size = adapter.getSelectedIds().size();
        int[] ids = new int[size];

        for (int i = 0; i < size; i++)
            ids[i] = adapter.getSelectedIds().keyAt(i);

        if (size > 0) {
            DialogTextToSpeech dialog = DialogTextToSpeech.newInstance(ids);

            dialog.getLifecycle().addObserver(componentBox);

            if (getActivity() != null && !getActivity().isFinishing())
                try {dialog.show(getFragmentManager(), "tts_dialog");} catch (Exception e){FirebaseCrashlytics.getInstance().recordException(e);}
        }
    }

    /**
     * Check action mode
     */
    private void updateActionMode() {
        // Runs after a deleted id has left the selection, keeping the title count right or closing
        // the mode at zero.
        final boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Builds the selection menu and handles its items; ending the mode always clears the adapter's
     * selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);

            // The favorite action is always hidden; tts, bookmark and export are hidden only when
            // the configuration reports them unavailable.
            menu.findItem(R.id.action_mode_favorite).setVisible(false);

            if (!Configuration.isTtsSupport(getActivity()))
                menu.findItem(R.id.action_mode_tts).setVisible(false);

            if (!Configuration.getPageAvailability(getContext(), 5)) {
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            }

            if (!Configuration.isExportSupport(getActivity())) {
                menu.findItem(R.id.action_mode_export).setVisible(false);
            }

            // Tells componentBox that action mode is on and resizes its description view;
            // onDestroyActionMode undoes both.
            componentBox.setEnableActionMode(true);

            componentBox.descriptionViewUpdateSize();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is not changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_mode_bookmark) {
                addItemsToBookmark();
            } else if (id == R.id.action_mode_delete) {
                removeSelections();
            } else if (id == R.id.action_mode_export) {
                exportItems();
            } else if (id == R.id.action_mode_tts) {
                showTextToSpeechDialog();
            }

            // Reports every item as handled, even ids not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // componentBox is checked because the mode can end while the fragment is being
            // destroyed.
            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }

            // Clears the selection however the mode ends, whether by the back action, by
            // finishActionMode or by removing the last checked row.
            adapter.removeSelection();

            if (mActionMode != null)
                mActionMode = null;
        }
    }
}
