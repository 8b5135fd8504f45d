package com.bravolor.mainmodel.screen.bookmark;

import com.bravolor.mainmodel.helper.DictItem;

/**
 * A word in a bookmark.
 */
public class BookmarkItem {
    public int id;
    public DictItem item;
    public Bookmark bookmark;
}
