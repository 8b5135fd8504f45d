package com.bravolor.mainmodel.screen.bookmark;

/**
 * A named set of words the user bookmarked.
 */
public class Bookmark {
}
