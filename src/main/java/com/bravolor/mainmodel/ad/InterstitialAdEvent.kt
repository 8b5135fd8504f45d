/*
 * Callbacks a caller passes to AdProvider.showInterstitialAd.
 */
package com.bravolor.mainmodel.ad

interface InterstitialAdEvent {
    fun onError()
    fun onSuccess()
    fun onDismiss()
}
