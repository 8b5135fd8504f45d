package com.bravolor.mainmodel.helper.Alarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One reminder as AlarmController keeps it: when it fires, on which weekdays it shows a word, and
 * the source the word is drawn from.
 */
public class AlarmItem {
    public int id;
    public String title;
    public boolean enabled = true;
    public int hour;
    public int minute;
    /**
     * Calendar.DAY_OF_WEEK values of the days a word is shown.
     */
    public List<Integer> selectedDays = new ArrayList<>();
    /**
     * How many words this reminder has shown.
     */
    public int count;
    /**
     * Dictionary unit the words come from (Configuration.AppType.Single).
     */
    public String appUnitUid;
    public SourceSet sourceSet = new SourceSet();

    /**
     * Today at the reminder's time.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public SourceSet getSourceSet() {
        return sourceSet;
    }

    /**
     * The word's source: the one set that is not null.
     */
    public static class SourceSet {
        public FavoriteSet favoriteSet;
        public HistorySet historySet;
        public BookmarkSet bookmarkSet;
        public RandomSet randomSet;

        public FavoriteSet getFavoriteSet() {
            return favoriteSet;
        }

        public HistorySet getHistorySet() {
            return historySet;
        }

        public BookmarkSet getBookmarkSet() {
            return bookmarkSet;
        }

        public RandomSet getRandomSet() {
            return randomSet;
        }
    }

    public static class FavoriteSet {
    }

    public static class HistorySet {
    }

    public static class BookmarkSet {
        /**
         * Bookmark ids; -1 means any bookmark.
         */
        public List<Integer> bookmarks = new ArrayList<>();
    }

    /**
     * Any word: of these categories in category mode, else of this language (0 first, 1 second,
     * 2 both).
     */
    public static class RandomSet {
        public List<Integer> categories;
        public int language = 2;
    }
}
