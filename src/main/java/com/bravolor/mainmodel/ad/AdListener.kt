package com.bravolor.mainmodel.ad

/**
 * Banner ad events a provider reports; every callback does nothing unless overridden. Error codes
 * are the provider's mapError values.
 */
open class AdListener {
    open fun onAdLoadFailed(code: Int) {
    }

    open fun onAdClicked() {
    }

    open fun onAdClosed() {
    }

    open fun onDestroy() {
    }
}
