package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.bravolor.model.R;

/**
 * App-wide settings. The app's constants come from resources (res/values/config.xml), the user's
 * choices from the default shared preferences, which the settings screen writes.
 */
public class Configuration {

    private static final String KEY_DEFAULT_START_PAGE = "default_start_page";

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
}
