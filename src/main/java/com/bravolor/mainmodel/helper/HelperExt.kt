/*
 * Requests an in-app review through the Play review API and launches the returned flow. It falls
 * back to `Helper.rateApp` when the setup throws, or when the launched flow completes within 500
 * ms. An unsuccessful request task, or a null `reviewInfo`, ends with neither a review nor the
 * fallback.
 */
package com.bravolor.mainmodel.helper

import android.app.Activity
import android.os.SystemClock

import com.google.android.play.core.review.ReviewManagerFactory

import timber.log.Timber

class HelperExt {
    companion object {
        fun showInAppReviewDialog(activity: Activity) {
            // Only the synchronous setup calls are covered, not code running later inside the
            // listeners.
            try {
                val manager = ReviewManagerFactory.create(activity)

                val request = manager.requestReviewFlow()

                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val reviewInfo = task.result

                        // Taken just before launch, so `duration` measures only the launched flow.
                        val startTime = SystemClock.elapsedRealtime()

                        val flow =
                            reviewInfo?.let { manager.launchReviewFlow(activity, it) }

                        // a flow that finishes this quickly is treated as not shown, so fall back to the store page
                        flow?.addOnCompleteListener {
                            val duration = SystemClock.elapsedRealtime() - startTime

                            Timber.v("requestInAppReview: Review flow completed in $duration ms")

                            // For example, completing after 120 ms calls `rateApp`, while
                            // completing after 3000 ms does nothing more.
                            if (duration < 500) {
                                Helper.rateApp(activity)
                            }
                        }

                    }
                }
            } catch (e: Exception) {
                Helper.rateApp(activity)
            }
        }
    }
}
