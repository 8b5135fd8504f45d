/*
 * Gathers ad settings, picks the provider ads come from, and decides when interstitials may start.
 * get puts provider keys and unit ids from Firebase Remote Config and Configuration into one
 * string map. It then creates the builder by class name, lets it populate its providers from that
 * map and build, and returns the chosen AdProvider, or null on any exception. The companion keeps
 * the first open time in its own preferences: initFirstOpenTime writes it, and canShowInterstitial
 * compares the elapsed time with the remote delay.
 */
package com.bravolor.mainmodel.ad

import android.app.Activity
import android.content.Context
import com.bravolor.mainmodel.helper.Configuration
import com.bravolor.mainmodel.utilities.FirebaseRemoteConfigHelper
import timber.log.Timber

class AdManager {

    fun get(context: Activity): AdProvider? {

        val configs = mutableMapOf<String, String>()
        configs["ad_provider"] = FirebaseRemoteConfigHelper.get(context)
            .getString("app_ad_provider")
        configs["alternative_ad_provider"] = FirebaseRemoteConfigHelper.get(context)
            .getString("app_ad_provider_second")
        configs["admob_banner_id"] = Configuration.getAdUnitId(context)
        configs["admob_interstitial_id"] = Configuration.getInterstitialAdUnitId(context)
        configs["admob_rewarded_id"] = Configuration.getRewardedAdUnitId(context)
        configs["yandex_banner_id"] = FirebaseRemoteConfigHelper.get(context)
            .getString("yandex_banner_id")
        configs["yandex_interstitial_id"] = FirebaseRemoteConfigHelper.get(context)
            .getString("yandex_interstitial_id")
        configs["yandex_rewarded_id"] = FirebaseRemoteConfigHelper.get(context)
            .getString("yandex_rewarded_id")
        configs["appodeal_api_key"] = FirebaseRemoteConfigHelper.get(context)
            .getString("appodeal_api_key")
        // Kept as the text "true" or "false", because the map holds only strings.
        configs["app_sound_mute"] =
            (FirebaseRemoteConfigHelper.get(context).getBoolean("ad_sound_mute")).toString()

        configs["meta_banner_id"] = FirebaseRemoteConfigHelper.get(context)
            .getString("meta_banner_id")
        configs["meta_interstitial_id"] = FirebaseRemoteConfigHelper.get(context)
            .getString("meta_interstitial_id")
        configs["meta_rewarded_id"] = FirebaseRemoteConfigHelper.get(context)
            .getString("meta_rewarded_id")

        Timber.v("ad_provider: " + configs["ad_provider"])

        return try {
            // The builder is made by name, so when no class of that name is on the classpath get
            // returns null instead of failing; populate must run before build, which only searches
            // the list populate fills.
            val clazz = Class.forName("com.bravolor.adsgroup.AdsBuilder")
            val builder = clazz.getDeclaredConstructor().newInstance() as AdsBuilderMaster
            builder.populate(context, configs)
            val adProvider = builder.build(configs)
            Timber.v("ad_provider: AdManager.get:" + adProvider?.key)
            adProvider

        } catch (e: ClassNotFoundException) {
            Timber.v("ad_provider: ClassNotFoundException!" + e.message)
            e.printStackTrace()
            null
        } catch (e: java.lang.Exception) {
            Timber.v("ad_provider: Exception" + e.message)
            e.printStackTrace()
            null
        }
    }

    companion object {
        private const val KEY_FIRST_OPEN_TIME = "f_o_time"
        private const val PREFS_NAME = "amprefs"

        /**
         * True when the delay check is off or the delay is not positive; otherwise true only once
         * the capped number of days has passed since the first open time.
         */
        fun canShowInterstitial(context: Context): Boolean {
            Timber.v("admanager: checking...")
            val isEnabled = FirebaseRemoteConfigHelper.get(context).getBoolean("interstitial_showing_delay_enabled")
            val delay = FirebaseRemoteConfigHelper.get(context).getLong("interstitial_showing_delay_days")

            Timber.v("admanager: isEnabled $isEnabled")
            Timber.v("admanager: delay $delay")

            if (!isEnabled) { // delay check is turned off
                return true
            }

            if (delay <= 0) { // check if delay is set to 0
                return true
            }

            // delay in days, capped at 10 days
            val timePeriod = 24 * 60 * 60 * 1000 * delay.coerceAtMost(10L)

            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // If initFirstOpenTime never ran, this defaults to now, so the elapsed time is about
            // zero and the check fails.
            val firstOpenTime = sharedPref.getLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())

            // Example: a delay of 3 gives 3 × 86,400,000 = 259,200,000 ms, and a delay of 15 is
            // capped to 10, or 864,000,000 ms.
            return System.currentTimeMillis() - firstOpenTime >= timePeriod
        }

        /**
         * Writes the time only when none is stored, so later calls keep the first value.
         */
        fun initFirstOpenTime(context: Context) {
            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (sharedPref.contains(KEY_FIRST_OPEN_TIME).not()) {

                val editor = sharedPref.edit()
                editor.putLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())
                editor.apply()
            }

        }
    }


}
