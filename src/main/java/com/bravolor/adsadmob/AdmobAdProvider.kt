/*
 * Wraps the Google Mobile Ads SDK behind the AdProvider base class. Unit ids and a mute flag are
 * read from the map passed in. A single banner AdView is built once and loaded, while interstitial
 * and rewarded ads are loaded on demand and cached in one field each. A show request with no
 * cached ad loads first and shows from the load callback, and a failed load is retried once
 * through a fallback listener that does not retry again. Each load callback stores the ad and
 * binds a full-screen callback that carries the same listener, and those callbacks clear the
 * cached field once the ad is used up or fails.
 */
package com.bravolor.adsadmob

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import com.bravolor.mainmodel.ad.AdProvider
import com.bravolor.mainmodel.ad.InterstitialAdEvent
import com.bravolor.mainmodel.ad.RewardedAdEvent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The context must be an Activity because ads are shown with it, banner sizing reads its
 * resources, and work is posted back to the UI thread through runOnUiThread.
 */
class AdmobAdProvider(var context: Activity, unitIdMap: Map<String, String>):AdProvider(unitIdMap) {
    /**
     * A missing map key becomes an empty string, so these ids are never null after construction
     * even though the type allows it.
     */
    var bannerAdId:String? = unitIdMap["admob_banner_id"]?:""

    var interstitialAdId:String? = unitIdMap["admob_interstitial_id"]?:""
    var rewardedAdId:String? = unitIdMap["admob_rewarded_id"]?:""

    private var interstitialAd:InterstitialAd?=null
    private var rewardedAd:RewardedAd?=null
    var muteSound = false



    init {
        // Only the exact string "true" turns muting on; a missing key or any other value leaves
        // sound on.
        muteSound = unitIdMap["app_sound_mute"]=="true"
        setKey("admob")
        Log.v(getTAG(), "ADMOB MUTE SOUND %s"+muteSound)
    }

    /**
     * Load callback for rewarded ads. The listener it holds is also handed to the full-screen
     * callback, so it receives both load and show events.
     */
    class LoadRewardedAdCallback(
        private val provider: AdmobAdProvider,
        private val listener: InterstitialAdListener
    ): RewardedAdLoadCallback(){
        override fun onAdFailedToLoad(error: LoadAdError) {
            Log.v(provider.getTAG(), "add error: ${error.message}")
            // The cached field is cleared on failure, so the next showRewardedAd call starts a
            // fresh load.
            provider.rewardedAd = null
            listener.onError()
        }
        override fun onAdLoaded(ad: RewardedAd) {
            provider.rewardedAd = ad
            // The full-screen callback is bound here, at load time, so a later show reports to
            // this listener rather than to whoever calls show.
            ad.fullScreenContentCallback = RewardedFullScreenCallback(provider, listener)
            listener.onLoadSuccess()
        }
    }



    class RewardedFullScreenCallback(
        private val provider: AdmobAdProvider,
        private val listener: InterstitialAdListener,
    ): FullScreenContentCallback(){

        /**
         * Dismissal only clears the cached ad and does not notify the listener, so rewarded flows
         * never get onAdDismissedFullScreenContent.
         */
        override fun onAdDismissedFullScreenContent() {
            Log.v(provider.getTAG(), "rewarded: Ad was dismissed.")
            provider.rewardedAd = null
        }

        override fun onAdFailedToShowFullScreenContent(err: AdError) {
            Log.v(provider.getTAG(), "rewarded: Ad failed to show. ${err.message}")

            provider.rewardedAd = null
            // With a primary listener bound, this onError starts the one fallback load, so a
            // failed show can still lead to a second show attempt.
            listener.onError()
        }

        override fun onAdShowedFullScreenContent() {
            Log.v(provider.getTAG(), "rewarded: Ad was shown.")
            listener.onShowSuccess()
        }
    }

    /**
     * The listener may be null; in that case, load and show results only update the cached field.
     */
    class LoadInterstitialAdCallback(
        private val provider: AdmobAdProvider,
        private val listener: InterstitialAdListener?
    ):InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            provider.interstitialAd = null
            listener?.onError()
        }

        override fun onAdLoaded(ad: InterstitialAd) {
            provider.interstitialAd = ad
            ad.fullScreenContentCallback = LoadInterstitialAdFullScreenCallback(provider, listener)
            listener?.onLoadSuccess()
        }
    }

    /**
     * All three outcomes clear interstitialAd, so a shown ad is never reused and the next request
     * loads a new one.
     */
    class LoadInterstitialAdFullScreenCallback(
        private val provider: AdmobAdProvider,
        private val listener: InterstitialAdListener?
    ):FullScreenContentCallback(){
        override fun onAdDismissedFullScreenContent() {
            provider.interstitialAd = null
            listener?.onAdDismissedFullScreenContent()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            provider.interstitialAd = null
            listener?.onError()
        }

        override fun onAdShowedFullScreenContent() {
            // The field is cleared as soon as the ad appears, not on dismissal.
            provider.interstitialAd = null
            listener?.onShowSuccess()
        }
    }

    private var adView: AdView? = null

    /**
     * The interstitial id is never null after construction; the empty-string fallback only
     * satisfies the nullable type.
     */
    fun loadInterstitialAd(listener: InterstitialAdListener?){
        InterstitialAd.load(context,interstitialAdId ?: "", AdManagerAdRequest.Builder().build(),
            LoadInterstitialAdCallback(this@AdmobAdProvider, listener)
        )
    }

    private fun loadRewardedAd(listener: InterstitialAdListener){
        RewardedAd.load(context, rewardedAdId ?: "", AdManagerAdRequest.Builder().build(),
            LoadRewardedAdCallback(this@AdmobAdProvider, listener)
        )
    }

    private fun showInterstitialAd(){
        // Does nothing when no ad is cached; results arrive through the full-screen callback bound
        // at load.
        interstitialAd?.show(context)
    }

    private fun showRewardedAd(event: ((Boolean)->Unit)){
        // The lambda is the SDK's reward callback, so true is passed only when the user earns the
        // reward.
        rewardedAd?.show(context) {
            event.invoke(true)
        }
    }

    override fun getBannerAdView(): View?{
        return adView
    }

    /**
     * With no cached ad, the ad is loaded first and shown from onLoadSuccess; a failed load is
     * retried once through ShowInterstitialFallbackListener. A cached ad already carries the full-screen
     * callback bound when it loaded, so that callback's listener receives show and dismiss, not
     * this event.
     */
    override fun showInterstitialAd(event: InterstitialAdEvent?){
        // Returns right after starting the load; the show happens later from the primary
        // listener's onLoadSuccess.
        if(interstitialAd == null) {
            loadInterstitialAd(
                ShowInterstitialPrimaryListener(
                    this@AdmobAdProvider,
                    ShowInterstitialFallbackListener(this@AdmobAdProvider,event),
                    event
                )
            )
            return
        }

        showInterstitialAd()
    }

    override fun showRewardedAd(event: RewardedAdEvent?){
        // A new fallback listener is built on every call. With a cached ad it is used directly to
        // show, and its onLoadSuccess calls the private showRewardedAd.
        val listener = ShowRewardedFallbackListener(this@AdmobAdProvider,event)

        if (rewardedAd == null) {
            loadRewardedAd(ShowRewardedPrimaryListener(this@AdmobAdProvider,event,listener))
        } else {
            listener.onLoadSuccess()
        }
    }

    /**
     * The second and last stage of an interstitial show. Its onError goes to the event instead of
     * loading again, which ends the retry chain.
     */
    class ShowInterstitialFallbackListener(private val provider: AdmobAdProvider,
        private val event: InterstitialAdEvent?): InterstitialAdListener{
        override fun onLoadSuccess() {
            provider.showInterstitialAd()
        }

        /**
         * A failure of the retry load is reported as onError.
         */
        override fun onError() {
            event?.onError()
        }

        override fun onShowSuccess() {
            event?.onSuccess()
        }

        override fun onAdDismissedFullScreenContent() {
           event?.onDismiss()
        }

    }

    /**
     * The first stage of an interstitial show. It shows on load, and a load failure hands over to
     * the fallback listener for one more try.
     */
    class ShowInterstitialPrimaryListener(private val provider: AdmobAdProvider,
        private val fallbackListener: ShowInterstitialFallbackListener,
        private val event: InterstitialAdEvent?): InterstitialAdListener{
        override fun onLoadSuccess() {
            provider.showInterstitialAd()
        }

        // Retries the load once with a listener that does not retry again
        override fun onError() {
            provider.loadInterstitialAd(fallbackListener)
        }

        override fun onShowSuccess() {
            event?.onSuccess()
        }

        override fun onAdDismissedFullScreenContent() {
            event?.onDismiss()
        }

    }

    /**
     * Used both as the retry stage after a failed rewarded load and as the direct show path for a
     * cached ad. The event only hears of a reward or an error.
     */
    class ShowRewardedFallbackListener(private val provider: AdmobAdProvider,
                                    private val event: RewardedAdEvent?): InterstitialAdListener{
        override fun onLoadSuccess() {
            provider.showRewardedAd {
                if(it)
                    event?.onRewarded()
                else
                    event?.onError()
            }
        }

        override fun onError() {
            event?.onError()
        }

        /**
         * Rewarded flows report only a reward or an error to the event, so show and dismiss are
         * ignored here.
         */
        override fun onShowSuccess() {

        }

        override fun onAdDismissedFullScreenContent() {

        }

    }

    class ShowRewardedPrimaryListener(private val provider: AdmobAdProvider,
                                    private val event: RewardedAdEvent?,
                                    private val fallbackListener: ShowRewardedFallbackListener): InterstitialAdListener{
        /**
         * Same reward mapping as the fallback listener; true from the reward callback becomes
         * onRewarded.
         */
        override fun onLoadSuccess() {
            provider.showRewardedAd {
                if(it)
                    event?.onRewarded()
                else
                    event?.onError()
            }
        }

        // Retries the load once with a listener that does not retry again
        override fun onError() {
            provider.loadRewardedAd(fallbackListener)
        }

        override fun onShowSuccess() {

        }

        override fun onAdDismissedFullScreenContent() {}

    }

    /**
     * Builds the banner only once. Later calls return without work while adView is set, including
     * after destroy, which does not clear it.
     */
    override fun initBannerAd() {
        Log.v(getTAG(), "initBannerAd")
        if(adView == null) {
            Log.v(getTAG(), "initBannerAd 2")
            adView = AdView(context)
            // The size must be set before loadAd below, because the adaptive size depends on the
            // current screen width.
            adView!!.setAdSize(getAdSize())

            try{
                // An exception from setting the unit id is swallowed, so the listener is still
                // attached and loadAd still runs.
                adView?.setAdUnitId(bannerAdId ?: "")
            }catch (_: Exception){}
            adView?.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    Log.v(getTAG(), "aderror: ${error} : ${error.message} : ${error.code}:${error.responseInfo}")
                    // The SDK error code is passed through mapError before it reaches the base
                    // listener, so callers only see the codes mapError keeps or 10.
                    getAdListener().onAdLoadFailed(mapError(error.code))
                }

                override fun onAdClicked() {
                    getAdListener().onAdClicked()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    getAdListener().onAdClosed()
                }
            })
            adView?.loadAd(AdManagerAdRequest.Builder().build())
        }
    }


    private fun getAdSize(): AdSize {
        // Determine the screen width to use for the ad width.
        val display = context.resources.displayMetrics
        val widthPixels = display.widthPixels.toFloat()
        val density = display.density
        // Converts pixels to dp for the adaptive banner. For example, 1080 px at density 2.75
        // gives 392.7, which truncates to 392.
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            context,
            adWidth
        )
    }

    private fun getAdSizeFromDefaultDisplay(): AdSize {
        // Determine the screen width to use for the ad width.
        val display = context.windowManager.defaultDisplay;
        val outMetrics = DisplayMetrics();
        display.getMetrics(outMetrics);
        val widthPixels = outMetrics.widthPixels.toFloat();
        val density = outMetrics.density;
        val adWidth = (widthPixels / density).toInt();
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            context,
            adWidth
        )
    }


    override fun initialize(){
        // A new scope is created on every call and is not stored, so the launched work cannot be
        // cancelled from this class.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                MobileAds.initialize(context)

                val testDeviceIds = listOf("YOUR_TEST_DEVICE_ID")
                val configuration =
                    RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
                MobileAds.setRequestConfiguration(configuration)
                // Volume and mute both follow muteSound: volume 0.0 and muted when true, volume
                // 1.0 and unmuted otherwise.
                MobileAds.setAppVolume(if(muteSound) 0.0f else 1.0f)
                MobileAds.setAppMuted(muteSound)
            }catch (_:Exception){}

            // Runs even if setup threw, because the catch is empty; the banner View is created on
            // the UI thread.
            context.runOnUiThread {
                initBannerAd()
            }
        }
    }

    override fun initializeWithCallback(callback: () -> Unit) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {

            try {
                // The completion listener only logs adapter statuses; the caller's callback does
                // not wait for it.
                MobileAds.initialize(context, object : OnInitializationCompleteListener {
                    override fun onInitializationComplete(status: InitializationStatus) {
                        Log.v(
                            getTAG(),
                            "UnityAds: " + status.adapterStatusMap
                        )
                    }
                })



                val testDeviceIds = listOf("YOUR_TEST_DEVICE_ID")
                val configuration =
                    RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
                MobileAds.setRequestConfiguration(configuration)
                MobileAds.setAppVolume(if (muteSound) 0.0f else 1.0f)
                MobileAds.setAppMuted(muteSound)
            }catch (_:Exception){}

            // The callback runs on the UI thread after the setup calls return, whether or not they
            // threw.
            context.runOnUiThread {
                callback()
            }

        }
    }

    /**
     * Destroys the banner, then tells the base listener. The interstitial and rewarded fields are
     * left as they are.
     */
    override fun destroy() {
        adView?.destroy()
        getAdListener().onDestroy()
    }

    override fun bannerAdIsShown(): Boolean {
        // Returns false when no banner was built, as well as when the view is not on screen.
        return adView?.isShown==true
    }

    // Known AdMob error codes keep their value, all others become 10.
    override fun mapError(code:Int):Int {
        return when(code){
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            8 -> 8
            else -> 10
        }
    }

    override fun loadBannerAd() {
    }

    override fun loadInterstitialAd() {
    }

    /**
     * Dropping the cached ad makes the next showInterstitialAd load a new one through the primary
     * and fallback listeners.
     */
    override fun resetInterstitialAd(){
        interstitialAd = null
    }

    /**
     * Shared by the interstitial and rewarded flows. Rewarded listeners leave onShowSuccess and
     * onAdDismissedFullScreenContent empty, and only the interstitial callbacks ever call the
     * dismiss method.
     */
    interface InterstitialAdListener{
        fun onLoadSuccess()
        fun onShowSuccess()
        fun onError()
        fun onAdDismissedFullScreenContent()
    }
}
