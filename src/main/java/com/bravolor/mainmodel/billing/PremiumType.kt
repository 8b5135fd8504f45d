/*
 * Closed set of premium tiers: singleton objects, plus Old, which is built from a sku string.
 */
package com.bravolor.mainmodel.billing

sealed class PremiumType {
    object FreeAds : PremiumType()

    object Simple : PremiumType()
    object Standard : PremiumType()
    object Pro : PremiumType()
    class Old(sku: String) : PremiumType()



    object LegacyPro : PremiumType()
}
