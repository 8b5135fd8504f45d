/*
 * Second-stage interstitial listener: a successful load calls the provider's show method and then
 * reports success, dismissal is forwarded, and errors and show events are ignored, so a failure at
 * this stage reaches no event.
 */
package com.bravolor.adsmeta

import com.bravolor.adsmeta.MetaAdProvider.CustomInterstitialAdListener
import com.bravolor.mainmodel.ad.InterstitialAdEvent

class InterstitialFallbackListener(
    private val provider: MetaAdProvider,
    private val event: InterstitialAdEvent?
) : CustomInterstitialAdListener {
    override fun onShowSuccess() {}

    override fun onError() {}

    override fun onLoadSuccess() {
        provider.showInterstitialAd()
        event?.onSuccess()
    }

    override fun onAdDismissedFullScreenContent() {
        event?.onDismiss()
    }
}
