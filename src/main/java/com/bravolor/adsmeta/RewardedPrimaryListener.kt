package com.bravolor.adsmeta

import com.bravolor.adsmeta.MetaAdProvider.CustomInterstitialAdListener

/**
 * Primary Listener: Handles the first attempt to show an Ad.
 * If it fails, it triggers the Fallback Listener to try again.
 */
class RewardedPrimaryListener(
    private val provider: MetaAdProvider,
    private val fallbackListener: RewardedFallbackListener
) : CustomInterstitialAdListener {
    override fun onShowSuccess() {

    }

    /**
     * The ad is shown as soon as it loads; rewards arrive through provider.currentRewardedEvent.
     */
    override fun onLoadSuccess() {
        provider.showRewardedAd()
    }

    override fun onError() {
        // Primary failed, try fallback
        provider.loadRewardedAd(fallbackListener)
    }

    override fun onAdDismissedFullScreenContent() {
    }
}
