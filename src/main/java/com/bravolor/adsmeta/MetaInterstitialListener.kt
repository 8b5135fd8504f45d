/*
 * Adapts the SDK's interstitial callbacks to an optional CustomInterstitialAdListener: display
 * becomes onShowSuccess, while dismissal and error first clear provider.interstitialAd and then
 * notify the listener. Load, click and impression callbacks do nothing here.
 */
package com.bravolor.adsmeta

import com.bravolor.adsmeta.MetaAdProvider.CustomInterstitialAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

class MetaInterstitialListener(
    private val listener : CustomInterstitialAdListener?,
    private val provider: MetaAdProvider
) : InterstitialAdListener {

    override fun onInterstitialDisplayed(ad: Ad?) {
        listener?.onShowSuccess()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        // Clearing the field before notifying means a listener that starts a new load finds the
        // slot already empty.
        provider.interstitialAd = null
        listener?.onAdDismissedFullScreenContent()
    }

    override fun onError(ad: Ad?, adError: AdError) {
        provider.interstitialAd = null
        listener?.onError()
    }

    override fun onAdLoaded(ad: Ad?) {
    }

    override fun onAdClicked(ad: Ad?) { }
    override fun onLoggingImpression(ad: Ad?) { }
}
