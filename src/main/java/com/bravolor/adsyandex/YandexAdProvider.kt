/*
 * Connects the Yandex Mobile Ads SDK to the app's AdProvider contract for banner, interstitial and
 * rewarded ads. Ad unit ids are read from the map once at construction, and an empty banner id
 * stops initialization. Initialization runs the SDK setup on an IO coroutine, then on the UI
 * thread creates the loaders and either runs the callback or builds the banner. Each show request
 * first goes through a load step whose listener object, on success, calls back into
 * performShowInterstitial or performShowRewarded, which attach event listeners and show the ad.
 * The nullable ad, loader and view fields are shared by these paths, and destroy clears them.
 */
package com.bravolor.adsyandex

import android.app.Activity
import android.util.Log
import android.view.View
import com.bravolor.mainmodel.ad.AdProvider
import com.bravolor.mainmodel.ad.InterstitialAdEvent
import com.bravolor.mainmodel.ad.RewardedAdEvent
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ad unit ids come from fixed map keys, and a missing key becomes an empty string, which several
 * methods below treat as not configured.
 */
class YandexAdProvider(
    val activity: Activity,
    unitIdMap: Map<String, String>
) : AdProvider(unitIdMap) {

    /**
     * A non-null interstitial lets the next show request skip a network request; it is cleared on
     * dismissal, failure to show, reset and destroy.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var bannerAdView: View? = null

    /**
     * Loaders stay null until setupLoaders runs, so an interstitial load made earlier is skipped
     * by the safe call and a rewarded load returns early.
     */
    private var interstitialAdLoader: InterstitialAdLoader? = null
    private var rewardedAdLoader: RewardedAdLoader? = null

    companion object {
        val key = "yandex"
    }

    private var bannerAdUnitId: String
    private var interstitialAdUnitId: String
    private var rewardedAdUnitId: String

    /**
     * Availability depends on the banner and interstitial ids only, so an empty rewarded id does
     * not make the provider unavailable.
     */
    override fun isAvailable(): Boolean {
        return bannerAdUnitId.isNotEmpty() && interstitialAdUnitId.isNotEmpty()
    }

    init {
        key = "yandex"
        bannerAdUnitId = adUnitIdMap["yandex_banner_id"] ?: ""
        interstitialAdUnitId = adUnitIdMap["yandex_interstitial_id"] ?: ""
        rewardedAdUnitId = adUnitIdMap["yandex_rewarded_id"] ?: ""
    }

    /**
     * An empty banner id returns before the callback is invoked. Otherwise the catch only logs SDK
     * init errors, so the UI-thread step of creating loaders and calling back runs whether or not
     * initialization threw.
     */
    override fun initializeWithCallback(callback: () -> Unit) {
        Log.v(TAG, "Yandex Banner Ad Unit ID: %s$bannerAdUnitId")
        Log.v(TAG, "Yandex Interstitial Ad Unit ID: %s$interstitialAdUnitId")
        Log.v(TAG, "Yandex Rewarded Ad Unit ID: %s$rewardedAdUnitId")
        if (bannerAdUnitId == "") return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                YandexAds.initialize(activity) {
                    Log.v(TAG, "YandexAds: Initialization Complete")
                }
            } catch (e: Exception) {
                Log.v(TAG, "YandexAds Init Error: " + e.message)
            }
            activity.runOnUiThread {
                setupLoaders()
                callback()
            }
        }
    }

    /**
     * Follows the same path as initializeWithCallback, but builds the banner instead of invoking a
     * callback.
     */
    override fun initialize() {
        if (bannerAdUnitId == "") return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                YandexAds.initialize(activity) {
                    Log.v(TAG, "YandexAds: Initialization Complete")
                }
            } catch (e: Exception) {
                Log.v(TAG, "YandexAds Init Error: " + e.message)
            }
            activity.runOnUiThread {
                setupLoaders()
                initBannerAd()
            }
        }
    }

    /**
     * The rewarded request started here does not store the ad it loads, so rewardedAd stays null
     * until loadRewardedAdWithListener succeeds; only a failure is reported to adListener, with a
     * mapped code.
     */
    private fun setupLoaders() {
        interstitialAdLoader = InterstitialAdLoader(activity)
        rewardedAdLoader = RewardedAdLoader(activity)
        loadInterstitialAd()
        rewardedAdLoader?.loadAd(AdRequest.Builder(rewardedAdUnitId).build(), object : RewardedAdLoadListener {
            override fun onAdLoaded(rewarded: RewardedAd) {}
            override fun onAdFailedToLoad(error: AdRequestError) {
                Log.v(TAG, "Yandex Rewarded Error: " + error.description)
                rewardedAd = null
                adListener.onAdLoadFailed(mapError(error.code))
            }
        })
    }

    /**
     * This two-outcome callback serves both the interstitial and the rewarded show flows.
     */
    interface InterstitialAdListener {
        fun onLoadSuccess()
        fun onError()
    }

    private fun loadInterstitialAdWithListener(listener: InterstitialAdListener) {
        // An ad already held is shown without a new request; an empty interstitial id returns
        // without one.
        if (interstitialAd != null) return listener.onLoadSuccess()
        if (interstitialAdUnitId == "") return
        val request = AdRequest.Builder(interstitialAdUnitId).build()
        // On success the ad is stored before onLoadSuccess, so performShowInterstitial finds it.
        // On failure the listener hears the error before loadInterstitialAd is called.
        interstitialAdLoader?.loadAd(request, object : InterstitialAdLoadListener {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                listener.onLoadSuccess()
            }
            override fun onAdFailedToLoad(error: AdRequestError) {
                Log.v(TAG, "Yandex Interstitial Error: " + error.description)
                interstitialAd = null
                listener.onError()
                loadInterstitialAd()
            }
        })
    }

    override fun loadInterstitialAd() {}

    /**
     * A held rewardedAd is not reused: each call sends a new request and replaces the field on
     * success. A null listener loads without reporting an outcome.
     */
    private fun loadRewardedAdWithListener(listener: InterstitialAdListener?) {
        if (rewardedAdLoader == null) return
        val request = AdRequest.Builder(rewardedAdUnitId).build()
        rewardedAdLoader?.loadAd(request, object : RewardedAdLoadListener {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
                listener?.onLoadSuccess()
            }
            override fun onAdFailedToLoad(error: AdRequestError) {
                rewardedAd = null
                listener?.onError()
            }
        })
    }

    /**
     * The banner is built at most once, because a non-null view returns early. The view is sized
     * and starts loading but is not attached to any layout here; callers reach it through
     * getBannerAdView.
     */
    override fun initBannerAd() {
        Log.v(TAG, "Yandex initBannerAd")
        if (bannerAdView != null) {
            return
        }
        Log.v(TAG, "Yandex initBannerAd 2")
        bannerAdView = BannerAdView(activity).apply {
            setAdSize(getBannerSize())
            setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdClicked() {
                    adListener.onAdClicked()
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.v(TAG, "Yandex Banner Error: " + error.description)
                    adListener.onAdLoadFailed(mapError(error.code))
                }

                override fun onAdLoaded() {}
                override fun onImpression(impressionData: ImpressionData?) {}
            })
            loadAd(AdRequest.Builder(bannerAdUnitId).build())
        }
    }

    /**
     * The pixel width is converted to dp for the sticky size; for example, 1080 px at density
     * 2.625 gives 411.43, which rounds to 411.
     */
    private fun getBannerSize(): BannerAdSize {
        val displayMetrics = activity.resources.displayMetrics
        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density
        val adWidth = (adWidthPixels / density).roundToInt()
        return BannerAdSize.sticky(activity, adWidth)
    }

    override fun loadBannerAd() {}

    override fun getBannerAdView(): View? {
        return this.bannerAdView
    }

    /**
     * Clearing the view with null lets a later initBannerAd build a new banner.
     */
    fun setBannerAdView(bannerAdView: View?) {
        this.bannerAdView = bannerAdView
    }


    /**
     * Returns false when no view exists or its visibility is INVISIBLE or GONE.
     */
    override fun bannerAdIsShown(): Boolean {
        return getBannerAdView() != null && (getBannerAdView()?.visibility == View.VISIBLE)
    }

    /**
     * When an interstitial is already held, the load step reports success at once and the ad is
     * shown without a request.
     */
    override fun showInterstitialAd(event: InterstitialAdEvent) {
        loadInterstitialAdWithListener(
            ShowInterstitialAdListener(
                this,
                event
            )
        )
    }

    override fun showRewardedAd(event: RewardedAdEvent) {
        loadRewardedAdWithListener(ShowRewardedAdListener(this, event))
    }

    /**
     * Turns a load outcome into either a show call on the provider or an error on the caller's
     * event.
     */
    private class ShowInterstitialAdListener(
        private val provider: YandexAdProvider,
        private val event: InterstitialAdEvent?
    ) : InterstitialAdListener {
        override fun onLoadSuccess() {
            provider.performShowInterstitial(event)
        }

        override fun onError() {
            event?.onError()
        }
    }

    /**
     * The event listener is attached before show so that callbacks reach this event. Dismissal and
     * failure to show both call resetInterstitialAd, so the next show needs a new load. An
     * exception thrown here is only logged, and the event hears nothing.
     */
    internal fun performShowInterstitial(event: InterstitialAdEvent?) {
        try {
            interstitialAd?.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() {
                    event?.onSuccess()
                }
                override fun onAdFailedToShow(adError: AdError) {
                    Log.v(TAG, "Yandex showInterstitialAd error: " + adError.description)
                    event?.onError()
                    resetInterstitialAd()
                }
                override fun onAdDismissed() {
                    event?.onDismiss()
                    adListener.onAdClosed()
                    resetInterstitialAd()
                }
                override fun onAdClicked() {
                    adListener.onAdClicked()
                }
                override fun onAdImpression(impressionData: ImpressionData?) {}
            })
            interstitialAd?.show(this.activity)
        } catch (ex: Exception) {
            Log.v(TAG, "Alex: Yandex showInterstitialAd exception: " + ex.message)
        }
    }

    private class ShowRewardedAdListener(
        private val provider: YandexAdProvider,
        private val event: RewardedAdEvent?
    ) : InterstitialAdListener {
        override fun onLoadSuccess() {
            provider.performShowRewarded(event)
        }

        override fun onError() {
            event?.onError()
        }
    }

    /**
     * Failure to show reports the error but leaves rewardedAd set. Dismissal clears it and starts
     * a load with no listener, and onRewarded fires separately from onAdShown.
     */
    internal fun performShowRewarded(event: RewardedAdEvent?) {
        rewardedAd?.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {}
            override fun onAdFailedToShow(adError: AdError) {
                Log.v(TAG, "Yandex rewarded failed to show: " + adError.description)
                event?.onError()
            }
            override fun onAdDismissed() {
                adListener.onAdClosed()
                rewardedAd = null
                loadRewardedAdWithListener(null)
            }
            override fun onRewarded(reward: Reward) {
                event?.onRewarded()
            }
            override fun onAdClicked() {
                adListener.onAdClicked()
            }
            override fun onAdImpression(impressionData: ImpressionData?) {}
        })
        rewardedAd?.show(this.activity)
    }

    /**
     * On failure it clears the provider's interstitial and reports the mapped code to adListener;
     * a loaded ad is ignored.
     */
    private class LoadInterstitialAdListener(private val provider: YandexAdProvider) : InterstitialAdLoadListener {
        override fun onAdLoaded(ad: InterstitialAd) {}

        override fun onAdFailedToLoad(error: AdRequestError) {
            Log.v(provider.TAG, "Yandex Interstitial Error: " + error.description)
            provider.interstitialAd = null
            provider.adListener.onAdLoadFailed(provider.mapError(error.code))
        }
    }

    /**
     * Detaching the listener first keeps later callbacks from the dropped ad away from an event
     * that has already finished.
     */
    override fun resetInterstitialAd() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
        loadInterstitialAd()
    }

    // Maps Yandex error codes to the app's own error codes
    override fun mapError(code: Int): Int = when (code) {
        // For example, Yandex code 3 maps to 2, and any code not listed, such as 7, maps to 10.
        1 -> 0
        2 -> 1
        3 -> 2
        4 -> 3
        else -> 10
    }

    /**
     * Only a view that is a BannerAdView is destroyed; a plain View set through setBannerAdView is
     * just dropped. Ad listeners are detached before the ads are released, and adListener is
     * notified last.
     */
    override fun destroy() {
        (bannerAdView as? BannerAdView)?.destroy()
        bannerAdView = null
        interstitialAdLoader = null
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
        rewardedAdLoader = null
        rewardedAd?.setAdEventListener(null)
        rewardedAd = null
        adListener.onDestroy()
    }

}
