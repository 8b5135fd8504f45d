/*
 * Base for ad providers: every method is a no-op or returns a fixed default, so a subclass
 * overrides only what its ad network supports.
 */
package com.bravolor.mainmodel.ad

import android.view.View

open class AdProvider(unitIdMap: Map<String, String>) {

    val TAG = "ad_provider"

    open val adUnitIdMap: Map<String, String> = unitIdMap

    open fun mapError(code: Int): Int {
        return 0
    }

    open fun showInterstitialAd(event: InterstitialAdEvent) {
    }

    open fun resetInterstitialAd() {

    }

    open fun showRewardedAd(event: RewardedAdEvent) {

    }

    open fun initialize() {

    }

    open fun initializeWithCallback(callback: () -> Unit) {

    }

    /**
     * True unless overridden, so AdsBuilderMaster.build accepts any provider that leaves this
     * alone.
     */
    open fun isAvailable(): Boolean {
        return true
    }

    open fun loadInterstitialAd() {

    }

    open fun initBannerAd() {

    }

    open fun loadBannerAd() {

    }

    open fun bannerAdIsShown(): Boolean {
        return false
    }

    open fun destroy() {
    }

    open val bannerAdView: View? = null
    open lateinit var key: String
    open var adListener: AdListener = AdListener()
}
