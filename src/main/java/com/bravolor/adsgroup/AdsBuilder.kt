/*
 * Fills the provider list for AdsBuilderMaster with Yandex, Meta and AdMob providers, in that
 * order, each built from the same activity and config map.
 */
package com.bravolor.adsgroup

import android.app.Activity
import com.bravolor.adsadmob.AdmobAdProvider
import com.bravolor.adsmeta.MetaAdProvider
import com.bravolor.adsyandex.YandexAdProvider
import com.bravolor.mainmodel.ad.AdsBuilderMaster
import com.bravolor.mainmodel.ad.Item

class AdsBuilder : AdsBuilderMaster() {
    override fun populate(
        activity: Activity, configs: MutableMap<String, String>,
    ) {
        // A new list is assigned rather than appended to, so calling populate again replaces the
        // earlier providers instead of adding duplicates.
        adProviders = mutableListOf()
        adProviders.add(Item(YandexAdProvider(activity, configs)))
        adProviders.add(Item(MetaAdProvider(activity, configs)))
        // Only the AdMob item passes true as Item's second argument; the other two use Item's
        // default.
        adProviders.add(Item(AdmobAdProvider(activity, configs), true))
    }
}
