package com.bravolor.mainmodel.helper;

/**
 * An entry of the search history.
 */
public class HistoryItem {
}
