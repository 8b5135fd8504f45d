/*
 * Adapts the SDK's rewarded-video callbacks: completion delivers onRewarded to the provider's
 * currentRewardedEvent, the logged impression counts as a show success, and close or error clears
 * provider.rewardedAd, with errors also passed to the wrapped listener so a primary listener can
 * try again.
 */
package com.bravolor.adsmeta

import android.util.Log
import com.bravolor.adsmeta.MetaAdProvider.CustomInterstitialAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAdListener

class MetaRewardedListener(
    private val provider: MetaAdProvider,
    private val listener: CustomInterstitialAdListener
) : RewardedVideoAdListener {

    override fun onRewardedVideoCompleted() {
        Log.v(provider.TAG, "rewarded: Ad was completed/rewarded.")
        provider.currentRewardedEvent?.onRewarded()
    }

    override fun onLoggingImpression(ad: Ad?) {
        listener.onShowSuccess()
    }

    override fun onRewardedVideoClosed() {
        Log.v(provider.TAG, "rewarded: Ad was dismissed.")
        // Closing notifies neither the listener nor the rewarded event; only the SDK reference is
        // dropped.
        provider.rewardedAd = null
    }

    override fun onError(ad: Ad?, adError: AdError) {
        Log.v(provider.TAG, "rewarded error: " + adError.errorMessage)
        provider.rewardedAd = null
        listener.onError()
    }

    override fun onAdLoaded(ad: Ad?) {
    }

    override fun onAdClicked(ad: Ad?) {
    }
}
