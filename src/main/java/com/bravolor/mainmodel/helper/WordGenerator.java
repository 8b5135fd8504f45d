package com.bravolor.mainmodel.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sources a word is picked from (DatabaseHelper.generateId): every item, the favorites, bookmarks,
 * history, notes or categories.
 */
public class WordGenerator {

    public enum SOURCE_TYPE {
        ALL, FAVORITE, BOOKMARK, HISTORY, NOTE, CATEGORY
    }

    /**
     * How far back the history source reaches. No value (null) takes the whole history.
     */
    public enum HISTORY_SELECT_TYPE {
        DAY, WEEK, MONTH
    }

    /**
     * A source of one type. A list holds at most one source per type, so sources are equal when
     * their types are: generateId finds each one with indexOf(new SourceItem(type)).
     */
    public static class SourceItem {
        public SOURCE_TYPE type;
        /**
         * Language of the ALL source: 0 first, 1 second, 2 both.
         */
        public int language = 2;

        public SourceItem(SOURCE_TYPE type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SourceItem && ((SourceItem) obj).type == type;
        }

        @Override
        public int hashCode() {
            return type == null ? 0 : type.hashCode();
        }
    }

    /**
     * A bookmark or category source narrowed to the ids in set; -1 in a bookmark set means any
     * bookmark.
     */
    public static class CustomSourceItem extends SourceItem {
        public List<Integer> set = new ArrayList<>();

        public CustomSourceItem(SOURCE_TYPE type) {
            super(type);
        }
    }

    public static class HistorySourceItem extends SourceItem {
        public HISTORY_SELECT_TYPE historySelectType;

        public HistorySourceItem() {
            super(SOURCE_TYPE.HISTORY);
        }
    }
}
