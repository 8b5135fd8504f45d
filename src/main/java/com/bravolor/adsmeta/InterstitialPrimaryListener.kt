/*
 * First-stage interstitial listener: load success and dismissal go to the optional event the same
 * way the fallback handles them, while a load error starts a second load with the fallback
 * listener.
 */
package com.bravolor.adsmeta

import com.bravolor.adsmeta.MetaAdProvider.CustomInterstitialAdListener
import com.bravolor.mainmodel.ad.InterstitialAdEvent

class InterstitialPrimaryListener(
    private val provider: MetaAdProvider, private val event: InterstitialAdEvent?,
    private val fallbackListener: InterstitialFallbackListener
) : CustomInterstitialAdListener {
    override fun onShowSuccess() {

    }

    override fun onAdDismissedFullScreenContent() {
        if (event != null) {
            event.onDismiss()
        }
    }

    override fun onError() {
        // No error reaches event from this listener; the failure is handed to a second load using
        // fallbackListener, whose onError is also empty.
        provider.loadInterstitialAd(fallbackListener)
    }

    override fun onLoadSuccess() {
        // Show is requested before onSuccess, so the event hears of success only after the show
        // call returns.
        provider.showInterstitialAd()
        if (event != null) {
            event.onSuccess()
        }
    }

}
