/*
 * Keeps rate limits for API requests over a one-minute, one-hour and one-day window, storing each
 * window as a comma-separated list of millisecond timestamps in a private preferences file under a
 * hashed key. getValidRequests reads one list and drops timestamps older than its window.
 * canMakeRequest prunes and writes back the lists, then reports the first limit reached along with
 * a localized wait message. Only recordRequest adds the current time to the lists, so a request
 * counts only once it is recorded. A limit of zero or less turns its window off: it is not read,
 * written, checked or shown in the status from getLimitStatus.
 */
package com.bravolor.mainmodel.utilities

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.bravolor.model.R
import java.security.MessageDigest

object ApiRateLimiter {

    private const val MINUTE_MILLIS = 60 * 1000L
    private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
    /**
     * Window lengths in milliseconds: 60 000, 3 600 000 and 86 400 000.
     */
    private const val DAY_MILLIS = 24 * HOUR_MILLIS

    // Preference keys are stored as Base64 of their SHA-256 hash
    private fun encodeKey(key: String): String =
        Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(key.toByteArray()),
            Base64.NO_WRAP
        )

    private fun getValidRequests(
        prefs: SharedPreferences,
        key: String,
        currentTime: Long,
        timeFrame: Long
    ): MutableList<Long> {
        val hashedKey = encodeKey(key)
        // A missing key yields "", which splits into one empty item that toLongOrNull drops, so
        // the list starts empty; any malformed entry is dropped the same way.
        val requests = prefs.getString(hashedKey, "")!!
            .split(",")
            .mapNotNull { it.toLongOrNull() }
            .toMutableList()

        // The check is inclusive: in the minute window, a request at 10 000 still counts at time
        // 70 000 and is dropped at 70 001; a timestamp later than currentTime gives a negative age
        // and is kept.
        return requests.filter { currentTime - it <= timeFrame }.toMutableList()
    }

    fun formatDayLimitMessage(
        context: Context,
        waitTimeMillis: Long
    ): String {
        // Integer division truncates: 5 430 000 ms gives 90 minutes, shown as 1 hour 30 minutes,
        // while 3 599 999 ms gives 59 minutes and takes the minutes-only message.
        val totalMinutes = waitTimeMillis / MINUTE_MILLIS
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return if (hours > 0) {
            context.getString(
                R.string.day_limit_exceeded_hours,
                hours,
                minutes
            )
        } else {
            context.getString(
                R.string.day_limit_exceeded_minutes,
                minutes
            )
        }
    }

    fun canMakeRequest(
        context: Context,
        minuteLimit: Int,
        hourLimit: Int,
        dayLimit: Int
    ): Pair<Boolean, String> {
        val prefs = context.getSharedPreferences("api_rate_limits", Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()

        val minuteRequests = if (minuteLimit > 0) {
            getValidRequests(prefs, "minute_requests", currentTime, MINUTE_MILLIS)
        } else {
            mutableListOf()
        }
        val hourRequests = if (hourLimit > 0) {
            getValidRequests(prefs, "hour_requests", currentTime, HOUR_MILLIS)
        } else {
            mutableListOf()
        }
        val dayRequests = if (dayLimit > 0) {
            getValidRequests(prefs, "day_requests", currentTime, DAY_MILLIS)
        } else {
            mutableListOf()
        }

        // Saving the pruned lists stops expired timestamps from piling up in storage; windows
        // whose limit is off are left untouched.
        prefs.edit().apply {
            if (minuteLimit > 0) {
                putString(encodeKey("minute_requests"), minuteRequests.joinToString(","))
                    .apply()
            }
            if (hourLimit > 0) {
                putString(encodeKey("hour_requests"), hourRequests.joinToString(","))
                    .apply()
            }
            if (dayLimit > 0) {
                putString(encodeKey("day_requests"), dayRequests.joinToString(","))
                    .apply()
            }
        }

        // The windows are checked in the order minute, hour, day, and only the first one that is
        // full is reported.
        return when {
            minuteLimit > 0 && minuteRequests.size >= minuteLimit -> {
                // The lists hold timestamps in the order they were added, so first() is the
                // oldest; the wait is the time until it leaves the window. With the oldest request
                // 20 000 ms old, the wait is 40 000 ms, shown as 40 seconds.
                val waitTime = MINUTE_MILLIS - (currentTime - minuteRequests.first())
                false to context.getString(
                    R.string.minute_limit_exceeded,
                    waitTime / 1000
                )
            }
            hourLimit > 0 && hourRequests.size >= hourLimit -> {
                // The hour wait is shown in whole minutes, truncated: 150 000 ms shows as 2.
                val waitTime = HOUR_MILLIS - (currentTime - hourRequests.first())
                false to context.getString(
                    R.string.hour_limit_exceeded,
                    waitTime / MINUTE_MILLIS
                )
            }
            dayLimit > 0 && dayRequests.size >= dayLimit -> {
                val waitTime = DAY_MILLIS - (currentTime - dayRequests.first())
                false to formatDayLimitMessage(context, waitTime)
            }
            else -> true to ""
        }
    }

    fun recordRequest(
        context: Context?,
        minuteLimit: Int,
        hourLimit: Int,
        dayLimit: Int
    ) {
        // With no context, nothing is recorded and no error is raised.
        if (context == null) return

        val prefs = context.getSharedPreferences("api_rate_limits", Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()

        // Each enabled window is pruned and then gets the current time appended; all writes go out
        // in the one apply() at the end.
        prefs.edit().apply {
            if (minuteLimit > 0) {
                val minuteRequests = getValidRequests(
                    prefs,
                    "minute_requests",
                    currentTime,
                    MINUTE_MILLIS
                )
                minuteRequests.add(currentTime)
                putString(encodeKey("minute_requests"), minuteRequests.joinToString(","))
            }

            if (hourLimit > 0) {
                val hourRequests = getValidRequests(
                    prefs,
                    "hour_requests",
                    currentTime,
                    HOUR_MILLIS
                )
                hourRequests.add(currentTime)
                putString(encodeKey("hour_requests"), hourRequests.joinToString(","))
            }

            if (dayLimit > 0) {
                val dayRequests = getValidRequests(
                    prefs,
                    "day_requests",
                    currentTime,
                    DAY_MILLIS
                )
                dayRequests.add(currentTime)
                putString(encodeKey("day_requests"), dayRequests.joinToString(","))
            }

            apply()
        }
    }

    fun getLimitStatus(
        context: Context,
        minuteLimit: Int,
        hourLimit: Int,
        dayLimit: Int
    ): String {
        val prefs = context.getSharedPreferences("api_rate_limits", Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()

        // The status begins with the localized header, and each enabled window adds a "count of
        // limit" part.
        val statusBuilder = StringBuilder(context.getString(R.string.api_limit_status))
        var hasShownLimit = false

        if (minuteLimit > 0) {
            val minuteRequests = getValidRequests(
                prefs,
                "minute_requests",
                currentTime,
                MINUTE_MILLIS
            )
            statusBuilder.append(
                context.getString(
                    R.string.minute_limit_status,
                    minuteRequests.size,
                    minuteLimit
                )
            )
            hasShownLimit = true
        }

        if (hourLimit > 0) {
            val hourRequests = getValidRequests(
                prefs,
                "hour_requests",
                currentTime,
                HOUR_MILLIS
            )
            // The separator is added only when an earlier part was written, so the first part
            // shown never starts with a comma.
            if (hasShownLimit) statusBuilder.append(", ")
            statusBuilder.append(
                context.getString(
                    R.string.hour_limit_status,
                    hourRequests.size,
                    hourLimit
                )
            )
            hasShownLimit = true
        }

        if (dayLimit > 0) {
            val dayRequests = getValidRequests(
                prefs,
                "day_requests",
                currentTime,
                DAY_MILLIS
            )
            if (hasShownLimit) statusBuilder.append(", ")
            statusBuilder.append(
                context.getString(
                    R.string.day_limit_status,
                    dayRequests.size,
                    dayLimit
                )
            ).append("\n")
        }

        // trim() removes the newline appended after the day part, and any whitespace around the
        // header.
        return statusBuilder.toString().trim()
    }
}
