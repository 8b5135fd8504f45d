package com.bravolor.mainmodel.ad

/**
 * Listener a provider tells of its ad events (AdProvider.adListener).
 */
open class AdListener
