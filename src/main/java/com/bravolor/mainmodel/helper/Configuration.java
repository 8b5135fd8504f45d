package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;

import com.bravolor.model.R;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * App-wide settings. The app's constants come from resources (res/values/config.xml), the user's
 * choices from the default shared preferences, which the settings screen writes.
 */
public class Configuration {

    private static final String KEY_DEFAULT_START_PAGE = "default_start_page";
    private static final String KEY_ACTIVITY_RECREATE = "activity_recreate";
    private static final String KEY_NIGHT_MODE_CHANGED = "night_mode_changed";
    private static final String KEY_SHARED_DATA_CHANGED = "shared_data_changed";
    private static final String KEY_FAVORITE_LIST_POSITION = "favorite_list_position";
    private static final String KEY_PAGE_VISIBILITY = "page_visibility_";
    private static final String KEY_PRIMARY_LANGUAGE_TYPE = "primary_language_type";
    private static final String KEY_LAST_DESCRIPTION_SOURCE = "last_description_source";
    private static final String KEY_LAST_BOOKMARK_SOURCE = "last_bookmark_source";
    private static final String KEY_EXPORT_VERSION = "export_version";
    private static final String KEY_APP_RESTORED = "app_restored";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Must run before the activity's super.onCreate, so its views are created with this theme.
     */
    public static void setTheme(boolean isNightMode, Activity activity) {
        activity.setTheme(isNightMode ? R.style.AppTheme_Night : R.style.AppTheme);
    }

    public static boolean isNightModeEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.key_night_mode), false);
    }

    public static boolean isSupportAddWord(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_add_word);
    }

    public static boolean isSupportEditWord(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_edit_word);
    }

    public static boolean isSupportExternalAddWord(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_external_add_word);
    }

    public static boolean isQuickAddEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.key_quick_add), false);
    }

    public static boolean isQuickSearchEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.key_quick_search), false);
    }

    public static int getDefaultStartPage(Context context) {
        return getPreferences(context).getInt(KEY_DEFAULT_START_PAGE,
                context.getResources().getInteger(R.integer.default_start_page));
    }

    public static void setDefaultStartPage(Context context, int pageId) {
        getPreferences(context).edit().putInt(KEY_DEFAULT_START_PAGE, pageId).apply();
    }

    /**
     * Flags set by the settings screen and read by the main screen when it resumes: a recreate
     * (layout or language changes) and a night mode switch (theme change).
     */
    public static void setActivityRecreate(Context context, boolean recreate) {
        getPreferences(context).edit().putBoolean(KEY_ACTIVITY_RECREATE, recreate).apply();
    }

    public static boolean isActivityRecreate(Context context) {
        return getPreferences(context).getBoolean(KEY_ACTIVITY_RECREATE, false);
    }

    public static void setNightModeChanged(boolean changed, Context context) {
        getPreferences(context).edit().putBoolean(KEY_NIGHT_MODE_CHANGED, changed).apply();
    }

    public static boolean isNightModeChanged(Context context) {
        return getPreferences(context).getBoolean(KEY_NIGHT_MODE_CHANGED, false);
    }

    /**
     * Set whenever a setting is saved.
     */
    public static void setSharedDataChanged(Context context, boolean changed) {
        getPreferences(context).edit().putBoolean(KEY_SHARED_DATA_CHANGED, changed).apply();
    }

    /**
     * Recent searches belong to the search page, which this app does not have
     * (is_support_recent_searches is false): there is no recent-searches state to reset.
     */
    public static void resetRecentSearchesStatus() {
    }

    /**
     * Forgets the favorites list's scroll position, so the list opens at its top.
     */
    public static void clearFavoriteListPosition(Context context) {
        getPreferences(context).edit().remove(KEY_FAVORITE_LIST_POSITION).apply();
    }

    public static boolean isSupportExternalSearchWord(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_external_search_word);
    }

    public static boolean isSupportRecentSearches(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_recent_searches);
    }

    /**
     * Whether the settings show the category that clears the user's lists.
     */
    public static boolean isSupportHistoryCategoryV2(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_history_category_v2);
    }

    public static String getDeveloperContactEmail(Context context) {
        return context.getString(R.string.developer_contact_email);
    }

    /**
     * Whether the bodies of the shipped words are stored gzip-compressed.
     */
    public static boolean isUsingCompressing(Context context) {
        return context.getResources().getBoolean(R.bool.is_using_compressing);
    }

    /**
     * Stored interface language id; empty when the user has not chosen one.
     */
    public static String getApplicationLanguage(Context context) {
        return getPreferences(context).getString(context.getString(R.string.key_language), "");
    }

    public static void setApplicationLanguage(Context context, String language) {
        getPreferences(context).edit().putString(context.getString(R.string.key_language), language).apply();
    }

    public static String[] getUIAvailableLanguagesList(Context context) {
        return context.getResources().getStringArray(R.array.ui_languages);
    }

    public static String[] getUILanguageTitles(Context context) {
        return context.getResources().getStringArray(R.array.ui_language_titles);
    }

    public static String[] getUILanguageCountry(Context context) {
        return context.getResources().getStringArray(R.array.ui_language_countries);
    }

    public static String getAdProvider(Context context) {
        return context.getString(R.string.ad_provider);
    }

    public static String getAdUnitId(Context context) {
        return context.getString(R.string.admob_banner_id);
    }

    public static String getInterstitialAdUnitId(Context context) {
        return context.getString(R.string.admob_interstitial_id);
    }

    public static String getRewardedAdUnitId(Context context) {
        return context.getString(R.string.admob_rewarded_id);
    }

    public static String getAppodealApiKey(Context context) {
        return context.getString(R.string.appodeal_api_key);
    }

    public static boolean isSupportAppOpenAds(Context context) {
        return context.getResources().getBoolean(R.bool.is_support_app_open_ads);
    }

    public static int appOpenAddShowInterval(Context context) {
        return context.getResources().getInteger(R.integer.app_open_ad_show_interval);
    }

    public static boolean showInterstitialAdOnDescriptionClose(Context context) {
        return context.getResources().getBoolean(R.bool.show_interstitial_ad_on_description_close);
    }

    public static int getInterstitialShowCountInterval(Context context) {
        return context.getResources().getInteger(R.integer.interstitial_show_count_interval);
    }

    public static int getInterstitialShowTimeInterval(Context context) {
        return context.getResources().getInteger(R.integer.interstitial_show_time_interval);
    }

    public static String getAppStoreUrl(Context context) {
        return context.getString(R.string.app_store_url, context.getPackageName());
    }

    public static String getAppsListVersionUrl(Context context) {
        return context.getString(R.string.apps_list_version_url);
    }

    public static String getAppsListDataUrl(Context context) {
        return context.getString(R.string.apps_list_data_url);
    }

    public static String getAppUnitsListVersionUrl(Context context) {
        return context.getString(R.string.app_units_list_version_url);
    }

    public static String getAppUnitsListDataUrl(Context context) {
        return context.getString(R.string.app_units_list_data_url);
    }

    public static String getAppUnitsFileUrl(Context context) {
        return context.getString(R.string.app_units_file_url);
    }

    /**
     * Whether this app has the page with the given id (res/values/config.xml lists them).
     */
    public static boolean getPageAvailability(Context context, int pageId) {
        for (int id : context.getResources().getIntArray(R.array.available_pages))
            if (id == pageId)
                return true;
        return false;
    }

    /**
     * Whether the user shows the page: the app must have it, and it stays shown until the user
     * hides it in the tab organizer.
     */
    public static boolean getPageVisibility(Context context, int pageId) {
        return getPageAvailability(context, pageId) && getPreferences(context).getBoolean(KEY_PAGE_VISIBILITY + pageId, true);
    }

    public static void setPageVisibility(Context context, int pageId, boolean isVisible) {
        getPreferences(context).edit().putBoolean(KEY_PAGE_VISIBILITY + pageId, isVisible).apply();
    }

    /**
     * Cached primary colour: the user's choice, else the theme's colorPrimary. -1 means not read
     * yet; the settings screen resets it when the user picks another colour.
     */
    public static int lastPrimaryColor = -1;
    public static int lastPrimaryDarkColor = -1;

    public static int getPrimaryColor(Context context) {
        if (lastPrimaryColor == -1) {
            TypedValue themeColor = new TypedValue();
            context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, themeColor, true);
            lastPrimaryColor = getPreferences(context).getInt("key_primary_color", themeColor.data);
        }
        return lastPrimaryColor;
    }

    public static boolean isTtsSupport(Context context) {
        return context.getResources().getBoolean(R.bool.is_tts_support);
    }

    public static boolean isExportSupport(Context context) {
        return context.getResources().getBoolean(R.bool.is_export_support);
    }

    private static Boolean isRunningTest;

    /**
     * True when the app runs under a test runner (the AndroidX test library is on the class path).
     */
    public static synchronized boolean isRunningTest() {
        if (isRunningTest == null) {
            try {
                Class.forName("androidx.test.platform.app.InstrumentationRegistry");
                isRunningTest = true;
            } catch (ClassNotFoundException e) {
                isRunningTest = false;
            }
        }
        return isRunningTest;
    }

    /**
     * Text appearance (a style resource) of list titles.
     */
    public static int getTextAppearance(Context context) {
        return R.style.TextAppearance_AppCompat_Subhead;
    }

    public enum AppType {
        /**
         * One app holding several dictionary units, each with its own database file.
         */
        Single,
        /**
         * One app per dictionary.
         */
        Separated
    }

    public static AppType getAppType(Context context) {
        return AppType.valueOf(context.getString(R.string.app_type));
    }

    public static Boolean isCategoryModeEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.is_category_mode_enabled);
    }

    public static boolean isTwoLanguageSupport(Context context) {
        return context.getResources().getBoolean(R.bool.is_two_language_support);
    }

    /**
     * Whether words are searched through the full-text table (MATCH) or by their search key (LIKE).
     */
    public static boolean isFulltextSearchEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.is_fulltext_search_enabled);
    }

    public static boolean isSortByLastName(Context context) {
        return context.getResources().getBoolean(R.bool.is_sort_by_last_name);
    }

    public static String getFirstLanguageCode(Context context) {
        return context.getString(R.string.first_language_code);
    }

    public static String getSecondLanguageCode(Context context) {
        return context.getString(R.string.second_language_code);
    }

    public static Locale getLocale(Context context) {
        return new Locale(getFirstLanguageCode(context));
    }

    /**
     * Marker that starts a search key (items_info.ii_col_text_1 and search_items.i_title).
     */
    public static String getSpecialCharacterBeginning(Context context) {
        return context.getString(R.string.search_key_beginning);
    }

    /**
     * Marker that ends a full-text search title.
     */
    public static String getSpecialCharacter(Context context) {
        return context.getString(R.string.search_key_end);
    }

    public static String[] getAlphaList(Context context) {
        return context.getString(R.string.first_language_alphabet).split("");
    }

    public static String[] getAlphaListSecondLang(Context context) {
        return context.getString(R.string.second_language_alphabet).split("");
    }

    public static String[] getAlphaListBothLang(Context context) {
        Set<String> letters = new LinkedHashSet<>(Arrays.asList(getAlphaList(context)));
        letters.addAll(Arrays.asList(getAlphaListSecondLang(context)));
        return letters.toArray(new String[0]);
    }

    /**
     * Language the word list shows: 0 the first, 1 the second, any other value both.
     */
    public static int getPrimaryLanguageType(Context context) {
        return getPreferences(context).getInt(KEY_PRIMARY_LANGUAGE_TYPE, 2);
    }

    /**
     * Page the shown word was opened from (3 favorites, 8 notes, 5 bookmarks, 2 history, 1
     * category), or -1.
     */
    public static int getLastDescriptionSource(Context context) {
        return getPreferences(context).getInt(KEY_LAST_DESCRIPTION_SOURCE, -1);
    }

    public static void setLastDescriptionSource(Context context, int source) {
        getPreferences(context).edit().putInt(KEY_LAST_DESCRIPTION_SOURCE, source).apply();
    }

    /**
     * Bookmark the shown word was opened from, or -1.
     */
    public static int getLastBookmarkSource(Context context) {
        return getPreferences(context).getInt(KEY_LAST_BOOKMARK_SOURCE, -1);
    }

    public static String getLastValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setLastValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Counts the exports made on this device; returns the number of this one.
     */
    public static int increaseExportVersion(Context context) {
        int version = getPreferences(context).getInt(KEY_EXPORT_VERSION, 0) + 1;
        getPreferences(context).edit().putInt(KEY_EXPORT_VERSION, version).apply();
        return version;
    }

    /**
     * The device's clock setting: 24-hour or AM/PM.
     */
    public static boolean is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Set once a backup has been restored into the database.
     */
    public static void setAppRestored(Context context, boolean restored) {
        getPreferences(context).edit().putBoolean(KEY_APP_RESTORED, restored).apply();
    }
}
