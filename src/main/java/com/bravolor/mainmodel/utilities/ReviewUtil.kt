/*
 * Gates an onSuccess callback behind an app review prompt, at most once every 30 days.
 * showReviewPrompt calls onSuccess at once if the last stored success is within 30 days. Otherwise
 * it keeps or picks a random attempt target and offers "rate now" or "already rated". Rating opens
 * the Play in-app review flow and falls back to Helper.rateApp. "Already rated" runs a timed
 * verifying dialog that only compares stored counters: it fails until the attempt count reaches
 * the target, then records the success time and calls onSuccess. The counters live in
 * SharedPreferences across calls, and a target of -1 means no round is in progress.
 */
package com.bravolor.mainmodel.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.model.R
import com.google.android.play.core.review.ReviewManagerFactory
import timber.log.Timber

object ReviewUtil {

    private const val PREFS_NAME = "ReviewUtilPrefs"
    private const val KEY_LAST_SUCCESS_TIME = "last_success_time"
    private const val KEY_TARGET_ATTEMPTS = "target_attempts"
    private const val KEY_CURRENT_ATTEMPTS = "current_attempts"
    /**
     * The L suffix makes the whole product a Long, because 2,592,000,000 ms would overflow
     * Int.MAX_VALUE (2,147,483,647).
     */
    private const val THIRTY_DAYS_IN_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * Falls back to Helper.rateApp in three cases: the review request fails, creating the request
     * throws, or the launched flow completes within 500 ms.
     */
    private fun redirectToPlayStore(context: Activity) {
        val packageName = context.packageName

        try {
            val manager = ReviewManagerFactory.create(context)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val startTime = SystemClock.elapsedRealtime()

                    // A null ReviewInfo leaves flow null, so that branch ends with neither a
                    // review flow nor the fallback.
                    val flow = if (reviewInfo != null) {
                        manager.launchReviewFlow(context, reviewInfo)
                    } else {
                        null
                    }

                    flow?.addOnCompleteListener {
                        val elapsedTime = SystemClock.elapsedRealtime() - startTime
                        Timber.v("requestInAppReview: Review flow completed in $elapsedTime ms")
                        // A flow that finishes this fast was most likely never shown
                        if (elapsedTime < 500) {
                            Helper.rateApp(context)
                        }
                    }
                } else {
                    Helper.rateApp(context)
                }
            }
        } catch (e: Exception) {
            Helper.rateApp(context)
        }
    }
    /**
     * Retry only reopens the review flow and does not rerun the check, so onSuccess cannot be
     * reached from this dialog.
     */
    private fun showNotFoundDialog(context: Activity, onSuccess: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.verification_failed)
            .setMessage(R.string.no_review_found)
            .setPositiveButton(R.string.retry) { di, _ ->
                di.dismiss()
                redirectToPlayStore(context)
            }
            .setNegativeButton(R.string.close)  { di, _ ->
                di.dismiss()
            }
            .show()
    }

    private fun simulateReviewCheck(context: Activity, onSuccess: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The counters are read once, before the delay. A missing target reads as 0, so the check
        // passes on the first try.
        val targetAttempts = prefs.getInt(KEY_TARGET_ATTEMPTS, 0)
        val currentAttempts = prefs.getInt(KEY_CURRENT_ATTEMPTS, 0)

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(60, 60, 60, 60)
            gravity = Gravity.CENTER_VERTICAL
        }
        val progressBar = ProgressBar(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 40, 0)
            }
        }
        val textView = TextView(context).apply {
            text = context.getString(R.string.verifying_review)
            textSize = 16f
        }
        layout.addView(progressBar)
        layout.addView(textView)

        val loadingDialog = AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()

        loadingDialog.show()

        // The dialog cannot be cancelled, so the user waits the full 1500 ms. The counters are
        // then compared: with target 2, taps one and two fail (current 0→1, 1→2) and tap three
        // passes because 2 >= 2.
        Handler(Looper.getMainLooper()).postDelayed({
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
            if (currentAttempts >= targetAttempts) {
                prefs.edit().apply {
                    putLong(KEY_LAST_SUCCESS_TIME, System.currentTimeMillis())
                    // Resetting the target to -1 makes the next prompt, after the 30-day window,
                    // pick a fresh target.
                    putInt(KEY_TARGET_ATTEMPTS, -1)
                    putInt(KEY_CURRENT_ATTEMPTS, 0)
                    apply()
                }
                onSuccess.invoke()
            } else {
                val newAttempts = currentAttempts + 1
                prefs.edit().apply {
                    putInt(KEY_CURRENT_ATTEMPTS, newAttempts)
                    apply()
                }
                showNotFoundDialog(context, onSuccess)
            }
        }, 1500)
    }

    fun showReviewPrompt(context: Activity, onSuccess: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastSuccessTime = prefs.getLong(KEY_LAST_SUCCESS_TIME, 0L)
        val currentTime = System.currentTimeMillis()

        // With the default of 0, the first call ever always proceeds, because the time since the
        // epoch far exceeds 30 days.
        if (currentTime - lastSuccessTime < THIRTY_DAYS_IN_MS) {
            onSuccess.invoke()
            return
        }

        // A target left from an unfinished round is kept, so failed attempts carry over across
        // prompts.
        val targetAttempts = prefs.getInt(KEY_TARGET_ATTEMPTS, -1)
        if (targetAttempts == -1) {
            // The range 0..2 is inclusive; a target of 0 means the first "already rated" tap
            // passes.
            val newTarget = (0..2).random()
            prefs.edit().apply {
                putInt(KEY_TARGET_ATTEMPTS, newTarget)
                putInt(KEY_CURRENT_ATTEMPTS, 0)
                apply()
            }
        }

        // Only the "already rated" path can reach onSuccess; rate now and cancel close the dialog
        // without calling it.
        AlertDialog.Builder(context)
            .setTitle(R.string.support_us)
            .setMessage(R.string.please_write_a_review)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                redirectToPlayStore(context)
            }
            .setNeutralButton(R.string.already_rated) { _, _ ->
                simulateReviewCheck(context, onSuccess)
            }
            .setNegativeButton(android.R.string.cancel) { di, _ ->
                di.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
