/*
 * Meta Audience Network implementation of the shared AdProvider: it reads unit ids and a mute flag
 * from the config map, initializes the SDK on the IO dispatcher, then returns to the UI thread to
 * build and load a height-50 banner. Banner errors and clicks go to the inherited adListener, with
 * SDK error codes translated by mapError. The interstitial and rewarded SDK objects sit in
 * internal fields that the separate listener classes clear on dismissal or error, and
 * currentRewardedEvent carries the rewarded caller's event between those callbacks.
 */
package com.bravolor.adsmeta

import android.app.Activity
import android.util.Log
import android.view.View
import com.bravolor.mainmodel.ad.AdProvider
import com.bravolor.mainmodel.ad.InterstitialAdEvent
import com.bravolor.mainmodel.ad.RewardedAdEvent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MetaAdProvider(context: Activity, unitIdMap: Map<String, String?>) :
    AdProvider(unitIdMap) {

    /**
     * Used both to create SDK objects and to get back onto the UI thread after background
     * initialization.
     */
    var context: Activity

    private var adView: AdView? = null
    internal var interstitialAd: InterstitialAd? = null
    internal var rewardedAd: RewardedVideoAd? = null
    /**
     * Read by MetaRewardedListener to deliver onRewarded and cleared by RewardedFallbackListener
     * after it reports the final error.
     */
    internal var currentRewardedEvent: RewardedAdEvent? = null

    var bannerAdId: String?
    var interstitialAdId: String?
    var rewardedAdId: String?

    var muteSound: Boolean

    init {
        this.context = context
        // Missing ids become empty strings rather than null, so the emptiness checks in
        // isAvailable are what reject them.
        bannerAdId = adUnitIdMap["meta_banner_id"] ?: ""
        interstitialAdId = adUnitIdMap["meta_interstitial_id"] ?: ""
        rewardedAdId = adUnitIdMap["meta_rewarded_id"] ?: ""
        // Only the exact string "true" turns muting on; values such as "TRUE" or "1" leave it off.
        muteSound = adUnitIdMap["app_sound_mute"] == "true"
        key = "meta"
        Log.v(TAG, "ad_provider: key: $key")
        Log.v(TAG, "META MUTE SOUND %s" + muteSound)
    }

    override fun bannerAdIsShown(): Boolean {
        // True only when a banner view exists and is VISIBLE; before initBannerAd creates one, the
        // result is false.
        adView?.let {
            return adView?.visibility == View.VISIBLE
        }
        return false
    }

    override fun destroy() {
        adView?.destroy()
        interstitialAd?.destroy()
        rewardedAd?.destroy()
        adListener.onDestroy()
    }

    override fun getBannerAdView(): View? {
        return adView
    }

    override fun initBannerAd() {
        Log.v(TAG, "initBannerAd Meta")
        // This guard means repeated calls create and load at most one banner view.
        if (adView == null) {
            Log.v(TAG, "initBannerAd Meta 2")
            try {
                // A null bannerAdId falls back to an empty id.
                adView = AdView(context, bannerAdId ?: "", AdSize.BANNER_HEIGHT_50)
                val listener: AdListener = object : AdListener {
                    override fun onError(ad: Ad?, adError: AdError) {
                        Log.v(TAG, "Meta aderror: ${adError.errorMessage} : ${adError.errorCode}")
                        adListener.onAdLoadFailed(mapError(adError.errorCode))
                    }

                    override fun onAdLoaded(ad: Ad?) {}
                    override fun onAdClicked(ad: Ad?) {
                        adListener.onAdClicked()
                    }

                    override fun onLoggingImpression(ad: Ad?) {}
                }
                // The listener rides on the load config; only errors and clicks reach adListener,
                // while load and impression callbacks do nothing.
                adView?.let { it.loadAd(it.buildLoadAdConfig().withAdListener(listener).build()) }
            } catch (e: Exception) {
            }
        }
    }

    override fun initialize() {
        // The isInitialized check avoids a second SDK initialization, and any exception is
        // swallowed so the banner step still runs.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!AudienceNetworkAds.isInitialized(context)) {
                    AudienceNetworkAds.initialize(context)
                }
            } catch (e: Exception) {
            }
            // The banner view is created back on the UI thread once initialization has finished or
            // failed.
            context.runOnUiThread {
                initBannerAd()
            }
        }
    }

    override fun initializeWithCallback(callback: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Three test device hashes are registered with AdSettings before the SDK is
                // initialized.
                AdSettings.addTestDevice("TEST_DEVICE_HASH_1")
                AdSettings.addTestDevice("TEST_DEVICE_HASH_2")
                AdSettings.addTestDevice("TEST_DEVICE_HASH_3")
                if (!AudienceNetworkAds.isInitialized(context)) {
                    AudienceNetworkAds.initialize(context)
                }
            } catch (e: Exception) {
            }
            // The callback runs on the UI thread even when initialization threw.
            context.runOnUiThread {
                callback()
            }
        }
    }

    override fun isAvailable(): Boolean {
        // Both banner and interstitial ids must be non-empty; the rewarded id is not checked, so a
        // config lacking meta_banner_id gives false.
        return bannerAdId != null && bannerAdId!!.isNotEmpty() && interstitialAdId != null && interstitialAdId!!.isNotEmpty()
    }

    override fun loadBannerAd() {
    }

    override fun loadInterstitialAd() {
    }

    fun loadInterstitialAd(listener: CustomInterstitialAdListener?) {
    }

    /**
     * Unlisted codes keep the default, for example 1001 returns 3 while 1002 falls through to 10.
     */
    override fun mapError(code: Int): Int {
        var errorCode: Int = 10

        // Meta error codes mapped to the shared provider error codes
        when (code) {
            1000 -> errorCode = 2
            1001 -> errorCode = 3
            2001 -> errorCode = 0
        }

        return errorCode
    }

    override fun resetInterstitialAd() {
        // The SDK object is destroyed before the field is nulled, so the next load starts from an
        // empty slot.
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun showInterstitialAd(event: InterstitialAdEvent?) {
    }

    override fun showRewardedAd(event: RewardedAdEvent?) {
    }

    internal fun loadRewardedAd(listener: CustomInterstitialAdListener?) {
    }

    internal fun showInterstitialAd() {
    }

    internal fun showRewardedAd() {
    }

    /**
     * Callback contract implemented by the primary and fallback listeners;
     * MetaInterstitialListener and MetaRewardedListener translate SDK events into it.
     */
    interface CustomInterstitialAdListener {
        fun onLoadSuccess()
        fun onError()
        fun onShowSuccess()
        fun onAdDismissedFullScreenContent()
    }
}
