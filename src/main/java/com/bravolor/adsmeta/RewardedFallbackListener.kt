/*
 * Last rewarded attempt: a successful load calls the provider's show method, and an error reports
 * onError to the current rewarded event, then clears it so no later callback reuses it.
 */
package com.bravolor.adsmeta

import com.bravolor.adsmeta.MetaAdProvider.CustomInterstitialAdListener

class RewardedFallbackListener(
    private val provider: MetaAdProvider
) : CustomInterstitialAdListener {
    override fun onShowSuccess() {
    }

    override fun onAdDismissedFullScreenContent() {
    }

    override fun onLoadSuccess() {
        provider.showRewardedAd()
    }

    override fun onError() {
        // Everything failed
        val event = provider.currentRewardedEvent
        event?.onError()
        // Clearing after notifying makes a repeated error call a no-op.
        provider.currentRewardedEvent = null
    }
}
