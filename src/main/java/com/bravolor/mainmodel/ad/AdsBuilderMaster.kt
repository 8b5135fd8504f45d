/*
 * Chooses one ad provider from the list that a subclass fills in populate.
 */
package com.bravolor.mainmodel.ad

import android.app.Activity
import java.util.Collections

open class AdsBuilderMaster {

    /**
     * Empty until a subclass's populate fills it; while it is empty, build returns null.
     */
    open var adProviders: List<Item> = Collections.emptyList()

    open fun populate(activity: Activity, configs: Map<String, String>) {

    }

    /**
     * Tries the provider whose key matches ad_provider, then the one matching
     * alternative_ad_provider, then the first marked default. Each is returned only if isAvailable
     * is true, and null comes back when none qualifies.
     */
    fun build(configs: Map<String, String>): AdProvider? {
        val firstAdProviderKey: String = (configs["ad_provider"] ?: "")
        val secondAdProviderKey: String = (configs["alternative_ad_provider"] ?: "")

        val firstAdProvider = adProviders.firstOrNull { it.adProvider.key == firstAdProviderKey }
        val secondAdProvider = adProviders.firstOrNull { it.adProvider.key == secondAdProviderKey }

        val defaultProvider = adProviders.firstOrNull { it.default }

        if (firstAdProvider != null) {
            if (firstAdProvider.adProvider != null) {
                if (firstAdProvider.adProvider.isAvailable()) {
                    return firstAdProvider.adProvider
                }
            }
        }

        if (secondAdProvider != null) {
            if (secondAdProvider.adProvider != null) {
                if (secondAdProvider.adProvider.isAvailable()) {
                    return secondAdProvider.adProvider
                }
            }
        }

        if (defaultProvider != null) {
            if (defaultProvider.adProvider != null) {
                if (defaultProvider.adProvider.isAvailable()) {
                    return defaultProvider.adProvider
                }
            }
        }
        return null

    }
}
