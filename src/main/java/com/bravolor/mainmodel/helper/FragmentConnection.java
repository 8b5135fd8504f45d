/*
 * Abstract fragment base that turns app-wide actions into per-event callbacks and manages the
 * page's options menu and toolbar title. onCreate caches the hosting activity as componentBox, and
 * onReceiveAction routes each action type to a matching hook that is empty here, so subclasses
 * override only what they need. Actions whose source equals the fragment's own getFragmentId() are
 * dropped. onViewCreated registers the fragment as menu provider only for the page container.
 * Choosing the start-page item stores this fragment as default and sends ChangeDefaultStartPage,
 * whose receivers uncheck their own copy of that item.
 */
package com.bravolor.mainmodel.helper;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.bravolor.mainmodel.appads.AdController;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.dialogs.TabVisibilityManager;
import com.bravolor.mainmodel.helper.Action.AddBookmark;
import com.bravolor.mainmodel.helper.Action.AddBookmarkItem;
import com.bravolor.mainmodel.helper.Action.AddFavorite;
import com.bravolor.mainmodel.helper.Action.AddHistoryItem;
import com.bravolor.mainmodel.helper.Action.AddNote;
import com.bravolor.mainmodel.helper.Action.AddWord;
import com.bravolor.mainmodel.helper.Action.ChangeClipboard;
import com.bravolor.mainmodel.helper.Action.ChangeDefaultStartPage;
import com.bravolor.mainmodel.helper.Action.ClearBookmark;
import com.bravolor.mainmodel.helper.Action.ClearBookmarkItems;
import com.bravolor.mainmodel.helper.Action.ClearFavorites;
import com.bravolor.mainmodel.helper.Action.ClearHistory;
import com.bravolor.mainmodel.helper.Action.ClearNotes;
import com.bravolor.mainmodel.helper.Action.CloseDescription;
import com.bravolor.mainmodel.helper.Action.DeleteBookmark;
import com.bravolor.mainmodel.helper.Action.DeleteBookmarkItem;
import com.bravolor.mainmodel.helper.Action.DeleteBookmarkItems;
import com.bravolor.mainmodel.helper.Action.DeleteFavorite;
import com.bravolor.mainmodel.helper.Action.DeleteItem;
import com.bravolor.mainmodel.helper.Action.DeleteNote;
import com.bravolor.mainmodel.helper.Action.EditItemDescription;
import com.bravolor.mainmodel.helper.Action.FinishAdControllerUpdate;
import com.bravolor.mainmodel.helper.Action.FinishAppAdsUpdate;
import com.bravolor.mainmodel.helper.Action.HideSearchViewKeyboard;
import com.bravolor.mainmodel.helper.Action.ManualAction;
import com.bravolor.mainmodel.helper.Action.RestoreItemDescription;
import com.bravolor.mainmodel.helper.Action.SearchWord;
import com.bravolor.mainmodel.helper.Action.SearchWords;
import com.bravolor.mainmodel.helper.Action.ShowCategoryItems;
import com.bravolor.mainmodel.helper.Action.StartAppAdsUpdate;
import com.bravolor.mainmodel.helper.Action.UpdateBookmark;
import com.bravolor.mainmodel.helper.Action.UpdateItemDescription;
import com.bravolor.mainmodel.helper.Action.UpdateNote;
import com.bravolor.mainmodel.helper.Action.UpdateViews;
import com.bravolor.mainmodel.screen.bookmark.Bookmark;
import com.bravolor.mainmodel.screen.bookmark.BookmarkItem;
import com.bravolor.mainmodel.screen.note.NoteItem;
import com.bravolor.model.R;

import java.util.Map;

import timber.log.Timber;

/**
 * Designed to be inherited by all child fragments to communicate with ComponentBox.
 * All the custom functions are implemented empty and children can override them to their needs.
 */
public abstract class FragmentConnection extends Fragment implements MenuProvider {




    static final int ORGANIZE_TAB_MENU_ITEM_ID = 100000;


    /**
     * Holds the hosting activity, assigned in onCreate. It stays null before that, and the cast
     * throws ClassCastException when the activity is not a ComponentBox.
     */
    public ComponentBox componentBox;
    /**
     * Refreshed on every onCreateMenu. It stays null until the menu is built or when the inflated
     * menu has no start-page item, which is why each use checks for null.
     */
    private MenuItem startPageMenuItem;

    /**
     * Saves the creation state of the fragment
     */
    private boolean fragmentCreated = false;

    public boolean checkTtsRunning() {
        return false;
    }

    /**
     * Acts only when componentBox, its action bar and getTitle() are all non-null. Because the
     * default getTitle() returns null, a subclass that does not override it leaves the toolbar as
     * it is. Runs from onResume, so the title follows whichever fragment resumed last.
     */
    public void customizeToolbar() {
        if (componentBox != null &&
                componentBox.getSupportActionBar() != null && getTitle() != null) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(getTitle());
        }
    }


    public void descriptionViewAnimationFinished() {
    }


    /**
     * This id is compared with action sources to skip self-sent actions, checked against the
     * stored default start page, and stored when this page is chosen as default.
     */
    public abstract int getFragmentId();

    /**
     * Get the title of the fragment to be used in the toolbar.
     */
    public String getTitle() {
        return null;
    }


    public void hideSearchViewKeyboard() {
    }


    /**
     * Only setFragmentCreated changes this flag; none of the lifecycle methods here touch it.
     */
    public boolean isFragmentCreated() {
        return fragmentCreated;
    }

    /**
     * Called when the main activity is destroyed.
     */
    public void mainActivityDestroyed() {
    }

    public void onAddBookmark(Bookmark bookmark) {
    }


    public void onAddBookmarkItem(BookmarkItem bookmarkItem) {
    }


    public void onAddFavorite(DictItem item) {
    }


    public void onAddHistoryItem(HistoryItem item) {
    }


    public void onAddNote(NoteItem noteItem) {
    }

    public void onAddWord(String search) {
    }

    public boolean onBackPressed() {
        return true;
    }


    public void onChangeClipboard() {
    }


    /**
     * Called when the items of a bookmark are cleared.
     *
     * @param bookmarkId Interested bookmark whose items are cleared.
     */
    public void onClearBookmarkItems(int bookmarkId) {
    }

    /**
     * Reached from ClearBookmarkItems actions, while the int overload is reached from
     * DeleteBookmarkItems with a specific bookmark id.
     */
    public void onClearBookmarkItems() {
    }


    public void onClearBookmarks() {
    }


    public void onClearFavorites() {
    }


    public void onClearHistory() {
    }


    public void onClearNotes() {
    }


    public void onCloseDescription() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        componentBox = (ComponentBox) getActivity();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Every subclass inflates the same shared menu resource, so the start-page and
        // organize-tabs items appear on each page.
        menuInflater.inflate(R.menu.fragment_options_menu, menu);
        startPageMenuItem = menu.findItem(R.id.set_default_start_page);
        // The item is checked only when the stored default start page equals this fragment's id.
        // For example, a stored 3 and a fragment id of 3 show it checked.
        if (startPageMenuItem != null)
            startPageMenuItem.setChecked(Configuration.getDefaultStartPage(getContext()) == getFragmentId());
    }

    /**
     * Called for ChangeDefaultStartPage actions from other fragments, so the previous default page
     * unchecks its item while the selecting page keeps its own checked.
     */
    public void onDefaultStartPageChanged() {
        if (startPageMenuItem != null) startPageMenuItem.setChecked(false);
    }

    public void onDeleteBookmarkItem(int bookmarkId, int bookmarkItemId) {
    }

    /**
     * Lifecycle stops at onDestroyView() and does not handle menu item selections at that state.
     */
    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        Timber.v("onMenuItemSelected");
        if (startPageMenuItem != null && item.getItemId() == startPageMenuItem.getItemId()) {
            startPageMenuItem.setChecked(true);
            // Persists the choice before broadcasting it, so receivers of the action already see
            // the new stored default.
            Configuration.setDefaultStartPage(getContext(), getFragmentId());
            componentBox.sendProcess(new ChangeDefaultStartPage(getFragmentId()));
        }
        else if (item.getItemId() == R.id.menu_organize_tabs) {
            TabVisibilityManager tabVisibilityManager = new TabVisibilityManager();
            // Lets componentBox observe the dialog's lifecycle while it is shown.
            tabVisibilityManager.getLifecycle().addObserver(componentBox);
            // Restart the activity once the tab visibility changes are applied
            tabVisibilityManager.setListener(() -> componentBox.restart());
            // A failure while showing the dialog is caught here, so the menu callback still
            // reaches its return.
            try{
                if (getActivity() != null)
                    tabVisibilityManager.show(getActivity().getSupportFragmentManager(), "tab_visibility_fragment_manager");
            }catch (Exception e){
            }

        }
        // Returns false for every item, including the two handled above. Under the MenuProvider
        // contract the selection is therefore not reported as consumed.
        return false;
    }

    public void onDeleteFavorite(int favoriteId) {
    }


    public void onDeleteItem(int itemId) {
    }


    public void onDeleteNote(NoteItem noteItem) {
    }

    public void onEditItemDescription(DictItem dictItem) {
    }

    public void onFinishAdControllerUpdate(AdController.ProcessResult processResult) {
    }

    public void onFinishAppAdsUpdate(AppAds.AppAdsResult appAdsResult) {
    }

    /**
     * Dispatches actions sent from other sources to the matching callback.
     */
    public void onReceiveAction(Action action) {
        // A fragment that broadcast an action does not get its own callback for it.
        if (action.getSource() == getFragmentId()) return;


        // Only the first matching branch runs, and an action type with no branch falls through
        // with no callback.
        if (action instanceof AddFavorite) {
            onAddFavorite(((AddFavorite) action).getItem());
        } else if (action instanceof DeleteFavorite) {
            onDeleteFavorite(((DeleteFavorite) action).getItemId());
        } else if (action instanceof AddHistoryItem) {
            onAddHistoryItem(((AddHistoryItem) action).getHistoryItem());
        } else if (action instanceof AddBookmark) {
            onAddBookmark(((AddBookmark) action).getBookmark());
        } else if (action instanceof DeleteBookmarkItem) {
            var deleteBookmarkItemAction = (DeleteBookmarkItem) action;
            onDeleteBookmarkItem(deleteBookmarkItemAction.getBookmarkId(), deleteBookmarkItemAction.getItemId());
        } else if (action instanceof AddNote) {
            onAddNote(((AddNote) action).getNoteItem());
        } else if (action instanceof UpdateNote) {
            onUpdateNote(((UpdateNote) action).getNoteItem());
        } else if (action instanceof DeleteNote) {
            onDeleteNote(((DeleteNote) action).getNoteItem());
        } else if (action instanceof EditItemDescription) {
            onEditItemDescription(((EditItemDescription) action).getItem());
        } else if (action instanceof UpdateItemDescription) {
            onUpdateItemDescription(((UpdateItemDescription) action).getItem());
        } else if (action instanceof RestoreItemDescription) {
            onRestoreItemDescription(((RestoreItemDescription) action).getItem());
        } else if (action instanceof DeleteItem) {
            onDeleteItem(((DeleteItem) action).getItemId());
        } else if (action instanceof UpdateViews) {
            onUpdateViews();
        } else if (action instanceof ClearHistory) {
            onClearHistory();
        } else if (action instanceof AddBookmarkItem) {
            onAddBookmarkItem(((AddBookmarkItem) action).getBookmarkItem());
        } else if (action instanceof DeleteBookmarkItems) {
            // DeleteBookmarkItems maps to the int overload of onClearBookmarkItems, not to
            // onDeleteBookmarkItem.
            onClearBookmarkItems(((DeleteBookmarkItems) action).getBookmarkId());
        } else if (action instanceof DeleteBookmark) {
            // DeleteBookmark maps to onRemoveBookmark.
            onRemoveBookmark(((DeleteBookmark) action).getBookmarkId());
        } else if (action instanceof UpdateBookmark) {
            onUpdateBookmark(((UpdateBookmark) action).getBookmark());
        } else if (action instanceof ClearBookmarkItems) {
            // ClearBookmarkItems carries no bookmark id, so it goes to the no-argument overload.
            onClearBookmarkItems();
        } else if (action instanceof HideSearchViewKeyboard) {
            hideSearchViewKeyboard();
        } else if (action instanceof ClearNotes) {
            onClearNotes();
        } else if (action instanceof ClearFavorites) {
            onClearFavorites();
        } else if (action instanceof ClearBookmark) {
            onClearBookmarks();
        } else if (action instanceof FinishAdControllerUpdate) {
            onFinishAdControllerUpdate(((FinishAdControllerUpdate) action).getProcessResult());
        } else if (action instanceof ChangeClipboard) {
            onChangeClipboard();
        } else if (action instanceof StartAppAdsUpdate) {
            onStartAppAdsUpdate();
        } else if (action instanceof FinishAppAdsUpdate) {
            onFinishAppAdsUpdate(((FinishAppAdsUpdate) action).getAppAdsResult());
        } else if (action instanceof ShowCategoryItems) {
            onShowCategoryItems(((ShowCategoryItems) action).getCategoryItem());
        } else if (action instanceof ChangeDefaultStartPage) {
            // The action's payload is not used here; receivers only uncheck their start-page item.
            onDefaultStartPageChanged();
        } else if (action instanceof CloseDescription) {
            onCloseDescription();
        } else if (action instanceof SearchWord) {
            onSearchWord(((SearchWord) action).getSearch());
        } else if (action instanceof AddWord) {
            onAddWord(((AddWord) action).getSearch());
        } else if (action instanceof SearchWords) {
            onSearchWords(((SearchWords) action).getSearch());
        } else if (action instanceof ManualAction) {
            var manualAction = ((ManualAction) action);
            // The type string and data map are passed through unchanged, so their meaning is
            // agreed between sender and overriding subclass.
            onReceiveManualAction(manualAction.getActionType(), manualAction.getData());
        }
    }

    public void onReceiveManualAction(String actionType, Map<String, Object> data) {
    }

    public void onRemoveBookmark(int bookmarkId) {
    }

    public void onRestoreItemDescription(DictItem dictItem) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the title on each resume, so returning to a page restores its toolbar title.
        customizeToolbar();
    }

    public void onSearchWord(String search) {
    }

    public void onSearchWords(String search) {
    }

    /**
     * Called when the selected category is removed.
     *
     * @param deleteExtra bundle describing the removed category
     */
    public void onSelectedCategoryRemoved(Bundle deleteExtra) {
    }


    public void onShowCategoryItems(CategoryItem categoryItem) {
    }

    public void onStartAdControllerUpdate(int processId) {
    }

    public void onStartAppAdsUpdate() {
    }

    public void onUpdateBookmark(Bookmark bookmark) {
    }

    public void onUpdateItemDescription(DictItem dictItem) {
    }

    public void onUpdateNote(NoteItem noteItem) {
    }

    public void onUpdateViews() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page menu belongs to the page in the page container only, not to a dialog frame.
        if (getActivity() != null && getId() == R.id.page_container) {
            // Removing the provider first keeps one registration when the view is recreated, so
            // menu items are not added twice.
            getActivity().removeMenuProvider(this);
            // Binding to the view lifecycle at RESUMED shows the menu only while the view is
            // resumed and drops it automatically when the view is destroyed.
            getActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
            // Forces the menu to rebuild, so onCreateMenu runs for this fragment now rather than
            // on the next menu refresh.
            getActivity().invalidateMenu();
        }
    }

    public void setFragmentCreated(boolean fragmentCreated) {
        this.fragmentCreated = fragmentCreated;
    }





}
