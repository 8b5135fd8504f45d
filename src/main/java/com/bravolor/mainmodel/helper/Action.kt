/*
 * Declares the closed set of messages dispatched around the app. Each subclass's fields are its
 * payload. `source` is an int naming the sender, and it stays -1 for subclasses built with
 * `Action()`. Because the class is sealed, a `when` over an `Action` can be checked as exhaustive.
 * `isSticky` is false in every subclass here and can be changed after construction.
 */
package com.bravolor.mainmodel.helper

import android.os.Bundle

import com.bravolor.mainmodel.appads.AdController
import com.bravolor.mainmodel.appads.AppAds
import com.bravolor.mainmodel.screen.bookmark.Bookmark
import com.bravolor.mainmodel.screen.bookmark.BookmarkItem
import com.bravolor.mainmodel.screen.note.NoteItem

/**
 * Sticky events means that if a new consumer starts to listen for this event, it will receive this events even dispatched before the subscription.
 * Non-sticky events means that if a new consumer starts to listen for this event, it will not receive these events.
 */
sealed class Action(val source: Int = -1, var isSticky: Boolean = false) {

    /**
     * Signals the start of the app-ads refresh. `FinishAppAdsUpdate` carries the result.
     */
    class StartAppAdsUpdate : Action()
    class FinishAppAdsUpdate(
        source: Int,
        val appAdsResult: AppAds.AppAdsResult
    ) : Action(source)

    class FinishAdControllerUpdate(
        source: Int,
        val processResult: AdController.ProcessResult
    ) : Action(source)

    class ShowCategoryItems(source: Int, val categoryItem: CategoryItem) : Action(source)
    /**
     * Carries a `Bundle` instead of a sender id, so `source` is -1.
     */
    class RemoveSelectedCategory(val bundle: Bundle) : Action()
    class AddFavorite(source: Int, val item: DictItem) : Action(source)
    /**
     * Removal goes by id alone, while `AddFavorite` needs the full item.
     */
    class DeleteFavorite(source: Int, val itemId: Int) : Action(source)
    class ClearFavorites(source: Int) : Action(source)
    class ClearHistory(source: Int) : Action(source)
    class AddNote(source: Int, val noteItem: NoteItem) : Action(source)
    class UpdateNote(source: Int, val noteItem: NoteItem) : Action(source)
    class DeleteNote(source: Int, val noteItem: NoteItem) : Action(source)
    class ClearNotes(source: Int) : Action(source)

    class AddBookmark(source: Int, val bookmark: Bookmark) : Action(source)
    class UpdateBookmark(source: Int, val bookmark: Bookmark) : Action(source)
    class AddBookmarkItem(source: Int, val bookmarkItem: BookmarkItem) : Action(source)

    class DeleteBookmark(source: Int, val bookmarkId: Int) : Action(source)
    /**
     * Takes no bookmark id, unlike `DeleteBookmarkItems`, which targets one bookmark's items.
     */
    class ClearBookmarkItems : Action()
    class DeleteBookmarkItems(source: Int, val bookmarkId: Int) : Action(source)
    /**
     * Needs both ids, because the item is identified within its bookmark.
     */
    class DeleteBookmarkItem(source: Int, val bookmarkId: Int, val itemId: Int) : Action(source)

    /**
     * The three description actions all carry the whole `DictItem` rather than an id.
     */
    class UpdateItemDescription(source: Int, val item: DictItem) : Action(source)
    class EditItemDescription(source: Int, val item: DictItem) : Action(source)
    class RestoreItemDescription(source: Int, val item: DictItem) : Action(source)

    class ClearBookmark(source: Int) : Action(source)
    class AddHistoryItem(source: Int, val historyItem: HistoryItem) : Action(source)
    class DeleteItem(source: Int, val itemId: Int) : Action(source)
    /**
     * The search actions carry only the raw query text, with no sender id.
     */
    class SearchWords(val search: String) : Action()
    class AddWord(val search: String) : Action()
    class SearchWord(val search: String) : Action()
    class UpdateViews : Action()
    class CloseDescription : Action()

    class PressBackButton : Action()
    class ChangeDefaultStartPage(source: Int) : Action(source)

    class StopActivity : Action()
    class ChangeClipboard : Action()
    class DestroyActivity : Action()
    class HideSearchViewKeyboard : Action()
    class HideDescriptionView : Action()
    /**
     * Loosely typed escape hatch. Receivers match on `actionType` and must cast the `Any` values
     * in `data` themselves.
     */
    class ManualAction(val actionType: String, val data: Map<String, Any>) : Action()
}
