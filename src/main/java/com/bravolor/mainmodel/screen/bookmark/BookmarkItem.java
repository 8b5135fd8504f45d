package com.bravolor.mainmodel.screen.bookmark;

/**
 * A word in a bookmark.
 */
public class BookmarkItem {
}
