/*
 * Carries eight row counts, one per export section, fixed at construction because every field is
 * final; callers read them back only through the getters, which return the values as given.
 * Nothing checks the counts, so zero or negative values pass through unchanged.
 */
package com.bravolor.mainmodel.helper.backup;

/**
 * Counts of the rows an export wrote, per section.
 */
public class BackupProcessData {
    private final int favoriteCount;
    private final int bookmarkCount;
    private final int bookmarkItemCount;
    private final int historyCount;
    private final int addedItemCount;
    private final int editedItemCount;
    private final int noteCount;
    private final int categoryCount;

    /**
     * All eight parameters are int, so the compiler cannot catch two swapped arguments; pass them
     * in this order, the same as the fields, for example bookmarkCount before bookmarkItemCount.
     */
    public BackupProcessData(int favoriteCount, int bookmarkCount, int bookmarkItemCount, int historyCount,
                             int addedItemCount, int editedItemCount, int noteCount, int categoryCount) {
        this.favoriteCount = favoriteCount;
        this.bookmarkCount = bookmarkCount;
        this.bookmarkItemCount = bookmarkItemCount;
        this.historyCount = historyCount;
        this.addedItemCount = addedItemCount;
        this.editedItemCount = editedItemCount;
        this.noteCount = noteCount;
        this.categoryCount = categoryCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public int getBookmarkCount() {
        return bookmarkCount;
    }

    public int getBookmarkItemCount() {
        return bookmarkItemCount;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public int getAddedItemCount() {
        return addedItemCount;
    }

    public int getEditedItemCount() {
        return editedItemCount;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public int getCategoryCount() {
        return categoryCount;
    }
}
