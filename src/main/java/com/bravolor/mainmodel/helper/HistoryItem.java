package com.bravolor.mainmodel.helper;

/**
 * An entry of the search history: the word, when it was looked up (Unix seconds) and how often.
 */
public class HistoryItem extends DictItem {
    public int historyId;
    public int createdDate;
    public int viewCount;
}
