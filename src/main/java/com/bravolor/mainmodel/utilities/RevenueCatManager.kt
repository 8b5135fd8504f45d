/*
 * Wraps the RevenueCat Purchases SDK in one lazily created, process-wide instance. init must run
 * first. It configures the SDK with the API key from Configuration and copies the Firebase user's
 * email, display name and login state, plus a remote-config country code, into subscriber
 * attributes. It also builds the paywall launcher from the given caller and result handler. The
 * other methods call Purchases.sharedInstance and turn the SDK's callback interfaces into plain
 * lambdas, so they depend on init having configured the SDK.
 */
package com.bravolor.mainmodel.utilities

import android.content.Context
import androidx.activity.result.ActivityResultCaller
import com.bravolor.mainmodel.helper.Configuration
import com.google.firebase.auth.FirebaseAuth
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.syncPurchasesWith
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
import timber.log.Timber

class RevenueCatManager private constructor() {
    companion object {
        @Volatile
        private var INSTANCE: RevenueCatManager? = null
        
        fun getInstance(): RevenueCatManager {
            // Double-checked locking with the @Volatile field: the unlocked read is the fast path,
            // and the recheck under the lock stops two threads racing on the first call from
            // building two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RevenueCatManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * Stays null until init runs, so launchPaywall does nothing if called before init.
     */
    private var paywallActivityLauncher: PaywallActivityLauncher? = null
    private var resultHandler: PaywallResultHandler? = null

    fun init(context: Context, activityResultCaller: ActivityResultCaller, firebaseAuth: FirebaseAuth, handler: PaywallResultHandler) {
        resultHandler = handler
        
        Purchases.logLevel = LogLevel.ERROR

        // The !! below throws if Configuration returns null, which ends init before the SDK is
        // configured or the launcher is built.
        val apiKey = Configuration.getRevenueCatApiKey(context)
        Timber.v("cat11: Initializing RevenueCat")
        // Configuring has to happen before any Purchases.sharedInstance access further down in
        // this method.
        Purchases.configure(
            PurchasesConfiguration.Builder(context, apiKey!!).build()
        )
        
        val user = firebaseAuth.currentUser
        val remoteConfig = FirebaseRemoteConfigHelper.get(context)
        val countryCode: String = remoteConfig.getString("country_code")
        
        // All attributes go out in one setAttributes call; for example, a signed-in anonymous user
        // yields is_anonymous=true, is_logged=true and country_code.
        val attributes = mutableMapOf<String, String>()
        if (user != null) {
            user.email?.let { Purchases.sharedInstance.setEmail(it) }
            user.displayName?.let { Purchases.sharedInstance.setDisplayName(it) }
            attributes["is_anonymous"] = user.isAnonymous.toString()
            attributes["is_logged"] = "true"
        } else {
            attributes["is_logged"] = "false"
        }
        attributes["country_code"] = countryCode

        Purchases.sharedInstance.setAttributes(attributes)
            
        paywallActivityLauncher = PaywallActivityLauncher(activityResultCaller, handler)
    }

    /**
     * Passes the offering through unchanged, null included.
     */
    fun launchPaywall(offering: Offering?) {
        paywallActivityLauncher?.launch(offering)
    }

    /**
     * Uses the same SDK call that init uses for its login and country attributes.
     */
    fun setAttributes(attributes: Map<String, String>) {
        Purchases.sharedInstance.setAttributes(attributes)
    }

    /**
     * Asks the store for this single product id and scans the subscription options of every
     * returned product for an option id equal to planId. The result is the formatted
     * full-price-phase price, or null when no products come back, nothing matches, or the request
     * fails. For example, options monthly and yearly with planId yearly give yearly's formatted
     * price. Each path calls callBack exactly once.
     */
    fun getProductPlanPrice(productId: String, planId: String, callBack: (String?) -> Unit) {
        val productIds = mutableListOf(productId)
        Timber.v("cat11: getProductPlanPrice productId: $productId, planId: $planId")
        Purchases.sharedInstance.getProducts(productIds, object : GetStoreProductsCallback {
            override fun onReceived(storeProducts: List<StoreProduct>) {
                Timber.v("cat11: onReceived storeProducts size: ${storeProducts.size}")
                if (storeProducts.isNotEmpty()) {
                    // The last matching plan found decides the price
                    var priceString: String? = null
                    for (product in storeProducts) {
                        Timber.v("cat11: Checking subscription options for product: ${product.id} ${product.subscriptionOptions}")
                        Timber.v("cat11: Available product id: ${product.id}")
                        // takeIf turns an empty option list into null, so products with no
                        // subscription options are skipped.
                        val options = product.subscriptionOptions?.takeIf { it.isNotEmpty() }
                        if (options != null) {
                            for (option in options) {
                                Timber.v("cat11: Checking option id: ${option.id} for planId: $planId")
                                if (option.id == planId) {
                                    // A matching option without a full-price phase sets the result
                                    // back to null, even if an earlier option had matched.
                                    priceString = option.fullPricePhase?.price?.formatted
                                    Timber.v("cat11: Found matching planId: $planId with price: $priceString")
                                }
                            }
                        }
                    }
                    callBack.invoke(priceString)
                    return
                }
                callBack.invoke(null)
            }

            override fun onError(error: PurchasesError) {
                Timber.e("cat11: getProducts error: ${error.message}")
                callBack.invoke(null)
            }
        })
    }

    /**
     * Adapts the SDK callback to lambdas and logs errors before forwarding them.
     */
    fun getCustomerInfo(onSuccess: (CustomerInfo) -> Unit, onError: (PurchasesError) -> Unit) {
        Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                onSuccess(customerInfo)
            }

            override fun onError(error: PurchasesError) {
                Timber.v("cat11: getCustomerInfo onError: ${error.message}")
                onError(error)
            }
        })
    }

    /**
     * Plain lambda adapter over the SDK's offerings callback.
     */
    fun getOfferings(onSuccess: (Offerings) -> Unit, onError: (PurchasesError) -> Unit) {
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                onSuccess(offerings)
            }

            override fun onError(error: PurchasesError) {
                onError(error)
            }
        })
    }

    /**
     * Plain lambda adapter over the SDK's restore callback, which returns the refreshed customer
     * info.
     */
    fun restorePurchases(onSuccess: (CustomerInfo) -> Unit, onError: (PurchasesError) -> Unit) {
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                onSuccess(customerInfo)
            }

            override fun onError(error: PurchasesError) {
                onError(error)
            }
        })
    }

    /**
     * Failures are only logged and onSuccess is not called, so the caller gets no signal when a
     * sync fails.
     */
    fun syncPurchases(onSuccess: (CustomerInfo) -> Unit) {
        Purchases.sharedInstance.syncPurchasesWith(
            onError = { error ->
                Timber.e("cat11: syncPurchasesWith onError: ${error.message}")
            },
            onSuccess = onSuccess
        )
    }
}
