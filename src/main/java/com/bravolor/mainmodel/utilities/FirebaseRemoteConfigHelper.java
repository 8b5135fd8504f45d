/*
 * Keeps one shared Firebase Remote Config instance for the app. init sets it up once with a
 * thirty-minute minimum fetch interval and registers in-app defaults for every key constant, taken
 * mostly from Configuration and app resources. get creates the instance lazily, and fetch pulls
 * and activates server values, then reports success through a callback. The string constants are
 * the parameter names used both for the defaults map and by callers that read values, so init or
 * get must run before fetch does anything.
 */
package com.bravolor.mainmodel.utilities;

import android.app.Activity;
import android.content.Context;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfigHelper {

    /**
     * Stays null until init reaches getInstance. If a later step in init throws, the field stays
     * set and init will not run again, because it only acts while this is null.
     */
    private static FirebaseRemoteConfig instance;

    /**
     * The string value, not the constant name, is what must match the Remote Config parameter.
     * Some differ from their names, for example APP_SOUND_MUTE maps to "ad_sound_mute" and
     * PREMIUM_DIALOG_SHOW_ON_STARTUP maps to "premium_dialog_daily_show_on_startup".
     */
    public static final String APP_ADD_PROVIDER = "app_ad_provider";
    public static final String APP_ADD_PROVIDER_SECOND = "app_ad_provider_second";
    public static final String APP_PROMOTE = "app_promote";
    public static final String APP_OPEN_AD_STATUS = "app_open_ad_status";
    public static final String APP_OPEN_AD_SHOW_INTERVAL = "app_open_ad_show_interval";
    public static final String APP_STORE_APP_URL = "app_store_app_url";
    public static final String BANNER_AD_UNIT_ID = "banner_ad_unit";
    public static final String INTERSTITIAL_AD_UNIT_ID = "interstitial_ad_unit";
    public static final String INTERSTITIAL_AD_SHOW_ON_DESCRIPTION_CLOSE = "interstitial_ad_show_on_description_close";
    public static final String INTERSTITIAL_COUNT_INTERVAL = "interstitial_count_interval";
    public static final String INTERSTITIAL_COUNT_INTERVAL_APPLY_ALL = "interstitial_count_interval_apply_all";
    public static final String INTERSTITIAL_TIME_INTERVAL = "interstitial_time_interval";
    public static final String INTERSTITIAL_LOAD_COUNT_INTERVAL = "interstitial_load_count_interval";
    public static final String INTERSTITIAL_LOAD_TIME_INTERVAL = "interstitial_load_time_interval";
    public static final String COUNTRY_CODE = "country_code";
    public static final String LANGUAGE_CODE = "language_code";
    public static final String REWARDED_AD_UNIT_ID = "rewarded_ad_unit";
    public static final String APP_SOUND_MUTE = "ad_sound_mute";
    public static final String apps_list_data_url = "apps_list_data_url";
    public static final String apps_list_version_url = "apps_list_version_url";
    public static final String app_units_list_data_url = "app_units_list_data_url";
    public static final String app_units_list_version_url = "app_units_list_version_url";
    public static final String app_units_file_url = "app_units_file_url";
    public static final String APPODEAL_API_KEY = "appodeal_api_key";
    public static final String SHOW_BANNER_ADS_ON_OPENING_DIALOG = "show_banner_ads_on_opening_dialog";
    public static final String BANNER_AD_PLACE = "banner_ad_place";
    public static final String BANNER_AD_TRY_MILLISECONDS = "banner_ad_try_milliseconds";
    public static final String AI_PROMPT = "ai_prompt";
    public static final String AI_SINGLE_PROMPT = "ai_single_prompt";
    public static final String AI_CACHE_EXPIRE_TIMEOUT = "ai_cache_expire_time";
    public static final String AI_RATE_MINUTE_LIMIT = "ai_rate_minute_limit";
    public static final String AI_RATE_HOUR_LIMIT = "ai_rate_hour_limit";
    public static final String AI_RATE_DAY_LIMIT = "ai_rate_day_limit";
    public static final String AI_MODEL = "ai_model";
    public static final String AI_GENERATE_ON_ADDING_WORD = "ai_generate_on_adding_word";
    public static final String USE_CUSTOM_AI_SERVICE = "use_custom_ai_service";
    public static final String PREMIUM_DIALOG_DAILY_LIMIT = "premium_dialog_daily_limit";
    public static final String PREMIUM_DIALOG_SHOW_ON_STARTUP = "premium_dialog_daily_show_on_startup";
    public static final String YANDEX_BANNER_ID = "yandex_banner_id";
    public static final String YANDEX_INTERSTITIAL_ID = "yandex_interstitial_id";
    public static final String YANDEX_REWARDED_ID = "yandex_rewarded_id";
    public static final String META_BANNER_ID = "meta_banner_id";
    public static final String META_INTERSTITIAL_ID = "meta_interstitial_id";
    public static final String META_REWARDED_ID = "meta_rewarded_id";
    public static final String REVIEW_UTIL_SHOW_DIALOG = "review_util_show_dialog";
    public static final String REVIEW_UTIL_SHOW_INTERVAL = "review_util_show_interval";
    public static final String INTERSTITIAL_SHOWING_DELAY_ENABLED = "interstitial_showing_delay_enabled";
    public static final String INTERSTITIAL_SHOWING_DELAY_DAYS = "interstitial_showing_delay_days";

    /**
     * Calls init only on first use, so later calls ignore the context passed in. It can still
     * return null if getInstance itself threw inside init.
     */
    public static FirebaseRemoteConfig get(Context context) {
        if(instance == null) {
            init(context);
        }

        return instance;
    }

    /**
     * Guarded by the null check, so repeated calls are no-ops. The settings and defaults calls
     * return tasks that are neither awaited nor checked here.
     */
    public static void init(Context context) {
        if(instance == null) {
            try {
                instance = FirebaseRemoteConfig.getInstance();

                FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
                // 30 * 60 gives 1800 seconds. Within that window Firebase serves fetches from its
                // cache instead of contacting the server.
                builder.setMinimumFetchIntervalInSeconds(30 * 60);
                FirebaseRemoteConfigSettings configSettings = builder.build();

                instance.setConfigSettingsAsync(configSettings);

                Map<String, Object> defaults = new HashMap<>();
                // Both provider keys get the same Configuration value by default, so the second
                // provider matches the first unless the server overrides it.
                defaults.put(APP_ADD_PROVIDER, Configuration.getAdProvider(context));
                defaults.put(APP_ADD_PROVIDER_SECOND, Configuration.getAdProvider(context));
                defaults.put(APP_OPEN_AD_STATUS, Configuration.isSupportAppOpenAds(context));
                defaults.put(APP_OPEN_AD_SHOW_INTERVAL, Configuration.appOpenAddShowInterval(context));
                defaults.put(BANNER_AD_UNIT_ID, Configuration.getAdUnitId(context));
                defaults.put(INTERSTITIAL_AD_UNIT_ID, Configuration.getInterstitialAdUnitId(context));
                defaults.put(INTERSTITIAL_AD_SHOW_ON_DESCRIPTION_CLOSE, Configuration.showInterstitialAdOnDescriptionClose(context));
                defaults.put(INTERSTITIAL_COUNT_INTERVAL, Configuration.getInterstitialShowCountInterval(context));
                defaults.put(INTERSTITIAL_TIME_INTERVAL, Configuration.getInterstitialShowTimeInterval(context));
                // Defaults to the show count interval minus 2, with no lower bound. For example, a
                // show interval of 5 gives 3, while an interval of 1 gives -1.
                defaults.put(INTERSTITIAL_LOAD_COUNT_INTERVAL, Configuration.getInterstitialShowCountInterval(context) - 2);
                // Same pattern in milliseconds: a show time interval of 60000 gives a load
                // interval of 50000.
                defaults.put(INTERSTITIAL_LOAD_TIME_INTERVAL, Configuration.getInterstitialShowTimeInterval(context) - 10000);
                defaults.put(APP_SOUND_MUTE, true);
                defaults.put(REWARDED_AD_UNIT_ID, Configuration.getRewardedAdUnitId(context));
                defaults.put(APP_STORE_APP_URL, Configuration.getAppStoreUrl(context));
                defaults.put(apps_list_version_url, Configuration.getAppsListVersionUrl(context));
                defaults.put(apps_list_data_url, Configuration.getAppsListDataUrl(context));
                defaults.put(app_units_list_version_url, Configuration.getAppUnitsListVersionUrl(context));
                defaults.put(app_units_list_data_url, Configuration.getAppUnitsListDataUrl(context));
                defaults.put(app_units_file_url, Configuration.getAppUnitsFileUrl(context));
                defaults.put(APPODEAL_API_KEY, Configuration.getAppodealApiKey(context));
                defaults.put(INTERSTITIAL_COUNT_INTERVAL_APPLY_ALL, false);
                defaults.put(SHOW_BANNER_ADS_ON_OPENING_DIALOG, false);
                defaults.put(BANNER_AD_PLACE, "bottom");
                // Country, language and promote keys default to empty strings, and both AI prompt
                // keys default to an empty JSON object.
                defaults.put(COUNTRY_CODE, "");
                defaults.put(LANGUAGE_CODE, "");
                defaults.put(APP_PROMOTE, "");
                defaults.put(AI_PROMPT, "{}");
                // The AI cache time and the three rate limits come from integer resources, so each
                // build flavour's resources decide these defaults.
                defaults.put(AI_CACHE_EXPIRE_TIMEOUT, context.getResources().getInteger(R.integer.ai_cache_expire_time));
                defaults.put(AI_RATE_MINUTE_LIMIT, context.getResources().getInteger(R.integer.ai_rate_minute_limit));
                defaults.put(AI_RATE_HOUR_LIMIT, context.getResources().getInteger(R.integer.ai_rate_hour_limit));
                defaults.put(AI_RATE_DAY_LIMIT, context.getResources().getInteger(R.integer.ai_rate_day_limit));
                defaults.put(AI_MODEL, "gemini-2.0-flash-lite");
                defaults.put(AI_GENERATE_ON_ADDING_WORD, true);
                defaults.put(AI_SINGLE_PROMPT, "{}");
                // The l suffix stores this as a Long, 40000, rather than an Integer, matching the
                // long-typed default below.
                defaults.put(BANNER_AD_TRY_MILLISECONDS, 40 * 1000l);
                defaults.put(USE_CUSTOM_AI_SERVICE, false);
                defaults.put(PREMIUM_DIALOG_DAILY_LIMIT, 1);
                defaults.put(PREMIUM_DIALOG_SHOW_ON_STARTUP, false);
                defaults.put(YANDEX_BANNER_ID, context.getString(R.string.yandex_banner_id));
                defaults.put(YANDEX_INTERSTITIAL_ID, context.getString(R.string.yandex_interstitial_id));
                defaults.put(YANDEX_REWARDED_ID, context.getString(R.string.yandex_rewarded_id));
                defaults.put(META_BANNER_ID, context.getString(R.string.meta_banner_id));
                defaults.put(META_INTERSTITIAL_ID, context.getString(R.string.meta_interstitial_id));
                defaults.put(META_REWARDED_ID, context.getString(R.string.meta_rewarded_id));
                defaults.put(REVIEW_UTIL_SHOW_DIALOG, false);
                // 60 * 60 * 24 * 30000 is 2,592,000,000, which is thirty days in milliseconds. The
                // long literal is needed because that product exceeds the int maximum of
                // 2,147,483,647 and would overflow in int arithmetic.
                defaults.put(REVIEW_UTIL_SHOW_INTERVAL, 60 * 60 * 24 * 30000l);
                defaults.put(INTERSTITIAL_SHOWING_DELAY_ENABLED, false);
                defaults.put(INTERSTITIAL_SHOWING_DELAY_DAYS, 0l);

                // Runs for i from 1 to 19, creating 19 keys by formatting the toolbar_item string
                // resource with each index, and enables every one by default.
                for (int i = 1; i < 20; i++) {
                    defaults.put(context.getString(R.string.toolbar_item, i), true);
                }

                // Defaults apply to any key the server has not supplied, and they are what reads
                // return before the first successful fetch is activated.
                instance.setDefaultsAsync(defaults);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns without invoking the callback when init has not created the instance, so callers
     * waiting on onComplete will never hear back in that case.
     */
    public static void fetch(Activity activity, OnFetchComplete onFetchComplete) {
        if(instance == null) {
            return;
        }
        // fetchAndActivate fetches (subject to the minimum interval) and then activates, so
        // fetched values become visible to reads only once this task completes.
        instance.fetchAndActivate().addOnCompleteListener(task -> {
            // A null callback is allowed; the fetch still runs and its result is simply dropped.
            if (onFetchComplete != null) {
                onFetchComplete.onComplete(task.isSuccessful());
            }
        });
    }

    /**
     * Receives the task's isSuccessful result. false covers any failed fetch-and-activate task,
     * and true means the task completed without error.
     */
    public interface OnFetchComplete {
        void onComplete(boolean success);
    }

}
