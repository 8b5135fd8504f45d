/*
 * Shows Material dialogs describing the user's RevenueCat "pro" entitlement. showProMemberDialog
 * fetches customer info asynchronously, then the current plan price, and only then builds the
 * dialog. Its title, HTML message and buttons come from buildProMemberDialogConfig, which picks a
 * lifetime, trial or paid-subscription layout. showLegacyProDialog shows a fixed dialog without
 * fetching anything. In both dialogs the restore button calls restorePurchases, and on success or
 * error it dismisses the dialog and invokes the caller's callback.
 */
package com.bravolor.mainmodel.utilities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.model.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.PeriodType
import timber.log.Timber

object RevenueCatDialogHelper {
    
    /**
     * Data class to hold dialog configuration
     */
    private data class DialogConfig(
        val title: String,
        val message: String,
        val showManageButton: Boolean,
        val showRestoreButton: Boolean
    )
    
    /**
     * Shows the PRO member dialog with subscription management options
     * @param context Android context
     * @param offering Current offering
     * @param onLaunchPaywall Callback that launches the paywall for an offering
     * @param onRestart Callback invoked after a restore attempt
     */
    fun showProMemberDialog(
        context: Context, 
        offering: Offering?,
        onLaunchPaywall: (Offering?) -> Unit,
        onRestart: () -> Unit
    ) {
        // Get current subscription details from RevenueCat
        val revenueCatManager = RevenueCatManager.getInstance()
        /**
         * If customer info cannot be fetched, the error is only logged and no dialog appears.
         */
        revenueCatManager.getCustomerInfo(
            onSuccess = { customerInfo ->
                showProMemberDialogInternal(context, customerInfo, offering, onLaunchPaywall, onRestart)
            },
            onError = { error ->
                Timber.e("Error getting customer info: ${error.message}")
            }
        )
    }
    
    /**
     * Internal method to show the dialog with customer info
     */
    private fun showProMemberDialogInternal(
        context: Context,
        customerInfo: CustomerInfo,
        currentOffering: Offering?,
        onUpgradeClick: (Offering?) -> Unit,
        onRestorePurchases: () -> Unit
    ) {
        // The entitlement is looked up under the key "pro" and may be null.
        val proEntitlement = customerInfo.entitlements["pro"]
        Timber.v("cat11: entitlement: $proEntitlement")
        // Missing plan or product identifiers are passed as empty strings. The dialog is built
        // only inside onSuccess and only when the entitlement is non-null, so a user with no "pro"
        // entitlement sees nothing.
        RevenueCatManager.getInstance().getProductPlanPrice(planIdentifier = proEntitlement?.productPlanIdentifier?: "", productIdentifier = proEntitlement?.productIdentifier?: "", onSuccess = { currentPrice ->
        proEntitlement?.let { entitlement ->
            val dialogConfig = buildProMemberDialogConfig(context, entitlement, currentPrice)
            
            val alertDialogBuilder = MaterialAlertDialogBuilder(context)
                .setTitle(dialogConfig.title)
            
            // Set the tinted crown icon
            setDialogIcon(context, alertDialogBuilder)
            
            // The message may hold <b> and <br> tags, which are rendered by Html.fromHtml in
            // legacy mode.
            alertDialogBuilder.setMessage(Html.fromHtml(dialogConfig.message, Html.FROM_HTML_MODE_LEGACY))
                .apply {
                    // The lifetime layout disables both the manage and restore buttons, leaving
                    // only the close button.
                    if (dialogConfig.showManageButton) {
                        setPositiveButton(R.string.manage_subscription) { _, _ -> openSubscriptionManager(context) }
                    }
                    if (dialogConfig.showRestoreButton) {
                        // The dialog stays open until restorePurchases reports back.
                        // onRestorePurchases runs whether the restore succeeded or failed.
                        setNeutralButton(R.string.restore_purchases) { dialog, _ -> 
                            RevenueCatManager.getInstance().restorePurchases(
                                onSuccess = { 
                                    dialog.dismiss()
                                    onRestorePurchases.invoke()
                                },
                                onError = { 
                                    dialog.dismiss()
                                    onRestorePurchases.invoke()
                                }
                            )
                        }
                    }
                }
                .setNegativeButton(R.string.snackbar_close_text, null)
                .show()
        }
        })
    }
    
    /**
     * Builds the dialog configuration for PRO member
     */
    private fun buildProMemberDialogConfig(context: Context, entitlement: EntitlementInfo, currentPrice: String?): DialogConfig {
        // The order of the when branches matters. Lifetime is tested first, so an entitlement with
        // no expiration date counts as lifetime even if its period type is TRIAL.
        val isTrial = entitlement.periodType == PeriodType.TRIAL
        val isLifetime = entitlement.expirationDate == null
        // Only the plan identifier "main-base-plan" counts as monthly; any other identifier,
        // including null, produces the annual wording.
        val isMonthly = entitlement.productPlanIdentifier != null && entitlement.productPlanIdentifier == "main-base-plan"
        
        return when {
            isLifetime -> {
                DialogConfig(
                    title = context.getString(R.string.you_have_lifetime_access),
                    message = context.getString(R.string.lifetime_access_title),
                    showManageButton = false,
                    showRestoreButton = false
                )
            }
            isTrial -> {
                // The trial message is formatted with the expiry date and the price, and "-"
                // replaces a null price.
                val expiryDate = Helper.formatUserFriendlyDate(entitlement.expirationDate)
                val namePlan = if (isMonthly) R.string.monthly_trial_message else R.string.annual_trial_message
                DialogConfig(
                    title = context.getString(R.string.you_are_on_a_free_trial),
                    message = context.getString(namePlan, expiryDate, currentPrice ?: "-"),
                    showManageButton = true,
                    showRestoreButton = true
                )
            }
            else -> {
                // The paid layout builds its HTML by hand: plan name in bold, an active status
                // line, and the next billing date in bold from the expiration date.
                val expiryDate = Helper.formatUserFriendlyDate(entitlement.expirationDate)
                val namePlan = if (isMonthly) context.getString(R.string.monthly_premium) else context.getString(R.string.annual_premium)
                DialogConfig(
                    title = context.getString(R.string.you_are_a_pro_member),
                    message = "${context.getString(R.string.plan)}: <b>$namePlan</b><br>" +
                             "${context.getString(R.string.status_active)}<br>" +
                             " ${context.getString(R.string.next_billing_date)}: <b>$expiryDate</b>",
                    showManageButton = true,
                    showRestoreButton = true
                )
            }
        }
    }
    
    /**
     * Sets the dialog icon, a crown tinted green
     */
    private fun setDialogIcon(context: Context, builder: MaterialAlertDialogBuilder) {
        // Any failure while loading or tinting the crown is logged, and the dialog then shows
        // without an icon.
        try {
            ContextCompat.getDrawable(context, R.drawable.crown)?.let { drawable ->
                val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
                // The crown is tinted with a fixed green.
                DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#4CAF50"))
                builder.setIcon(wrappedDrawable)
            }
        } catch (e: Exception) {
            Timber.w("Failed to set dialog icon: ${e.message}")
        }
    }
    
    
    /**
     * Shows legacy user dialog for old PRO users
     */
    fun showLegacyProDialog(
        context: Context, 
        offering: Offering?,
        onLaunchPaywall: (Offering?) -> Unit,
        onRestart: () -> Unit
    ) {
        // Needs no customer info, so the dialog is shown immediately. The icon code repeats
        // setDialogIcon inline.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.lifetime_access_dialog_title)
            .apply {
                // Set the tinted crown icon
                try {
                    ContextCompat.getDrawable(context, R.drawable.crown)?.let { drawable ->
                        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
                        DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#4CAF50"))
                        setIcon(wrappedDrawable)
                    }
                } catch (e: Exception) {
                    Timber.w("Failed to set dialog icon: ${e.message}")
                }
            }
            .setMessage(Html.fromHtml(context.getString(R.string.lifetime_access_dialog_message), Html.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(R.string.become_a_supporter) { _, _ -> onLaunchPaywall(offering) }
            .setNeutralButton(R.string.restore_purchases) { dialog, _ ->
                RevenueCatManager.getInstance().restorePurchases(
                    onSuccess = { 
                        dialog.dismiss()
                        onRestart.invoke()
                    },
                    onError = { 
                        dialog.dismiss()
                        onRestart.invoke()
                    }
                )
            }
            .setNegativeButton(R.string.maybe_later, null)
            .show()
    }
    
    /**
     * Opens Google Play Store subscription management
     */
    private fun openSubscriptionManager(context: Context) {
        // startActivity throws if no app can handle the Play subscriptions URL. The exception is
        // caught, a toast is shown and the error is logged.
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/account/subscriptions")
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT).show()
            Timber.e("Failed to open subscription manager: ${e.message}")
        }
    }
}
