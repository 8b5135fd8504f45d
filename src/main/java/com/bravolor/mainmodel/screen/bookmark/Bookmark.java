package com.bravolor.mainmodel.screen.bookmark;

/**
 * A named set of words the user bookmarked. Dates are Unix seconds.
 */
public class Bookmark {
    public int id;
    public String title;
    public int color;
    public int createDate;
    public int updateDate;
    public int itemsCount;
}
