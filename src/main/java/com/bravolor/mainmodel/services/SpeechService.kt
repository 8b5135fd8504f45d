/*
 * Runs text-to-speech as a foreground service: each start intent carries a text and a locale
 * string that are handed to a SpeechEngineModule created in onCreate, with the service registered
 * as its listener. Every start refreshes lastRequestTime and schedules a delayed check on a
 * main-thread Handler, so the service stops itself only after a quiet period with no new requests.
 * Each start also promotes the service to the foreground with a minimal notification, and
 * onDestroy stops and shuts down the engine. A failed initialisation or an unavailable language
 * shows a short toast naming that language.
 */
package com.bravolor.mainmodel.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.bravolor.mainmodel.helper.LanguageManager
import com.bravolor.mainmodel.tts.SpeechEngineModule
import com.bravolor.mainmodel.tts.SpeechProcessListener
import com.bravolor.model.R

import java.util.Locale

class SpeechService: Service(), SpeechProcessListener {
    /**
     * Created in onCreate on the main looper, so the delayed stop checks and stopSelf run on the
     * main thread.
     */
    private var handler: Handler? = null
    private var speechEngineModule: SpeechEngineModule? = null
    /**
     * Time of the most recent start request; every delayed check compares against this shared
     * value rather than its own start time.
     */
    var lastRequestTime: Long = System.currentTimeMillis()

    companion object {
        const val DESTROY_SERVICE_DELAY = 2 * 60 * 1000L// 2 minutes
        // Intent extra keys; a missing extra becomes an empty string before it reaches the engine.
        const val EXTRA_TEXT = "EXTRA_TEXT"
        const val EXTRA_LOCALE = "EXTRA_LOCALE"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // The service is registered as the engine's listener, so the onInit and onAvailable
        // callbacks below come from this module.
        speechEngineModule = SpeechEngineModule()
        speechEngineModule?.setSpeechProcessListener(this)
        handler = Handler(Looper.getMainLooper())
    }

    override fun onDestroy() {
        // The engine is stopped and then shut down before super.onDestroy.
        speechEngineModule?.stopService()
        speechEngineModule?.shutdownService()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastRequestTime = System.currentTimeMillis()
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
        val locale = intent?.getStringExtra(EXTRA_LOCALE) ?: ""

        speechEngineModule?.speak(applicationContext, text, locale)

        // stop the service once no new request arrived within the delay
        handler?.postDelayed({
            // Only the check posted after the latest request can pass: with requests at 0 s and 60
            // s, the first check fires at 122 s with 62 s elapsed and does nothing, and the second
            // fires at 182 s with 122 s elapsed and stops the service.
            if (DESTROY_SERVICE_DELAY < System.currentTimeMillis() - lastRequestTime) {
                stopSelf()
            }
        }, DESTROY_SERVICE_DELAY + 2000)

        startForeground()
        // If the system kills the service, it is not recreated just to restart.
        return START_NOT_STICKY
    }

    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE keeps this ongoing service notification silent, and private lock-screen
        // visibility hides its content there.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        return channelId
    }

    private fun startForeground() {
        // Notification channels exist only from Android O, so older versions build the
        // notification without creating one.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("tts_service",getString(R.string.create_set_dialog_tts))
        } else {
            ""
        }

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentTitle(getString(R.string.create_set_dialog_tts))
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // From Android 14 (UPSIDE_DOWN_CAKE) a foreground service type must be declared, here
        // media playback; earlier versions use the two-argument call with the same notification id
        // 101.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(101, notification)
        } else {
            val foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            startForeground(101, notification, foregroundServiceType)
        }
    }

    override fun onInit(status: Int, lang: String?) {
        if (status != TextToSpeech.SUCCESS) {
            // Only the part before the first hyphen is kept, so "de-DE" becomes "de", shown as
            // "German" when the app's current locale is English.
            val langCode = lang?.split("-")?.get(0)
            val resLang = Locale(langCode).getDisplayLanguage(LanguageManager.getCurrentLocale(applicationContext))
            // Falls back to the raw lang string when no display name is produced.
            val langName = resLang ?: lang
            val txt = applicationContext.resources.getString(R.string.activity_tts_not_supported_for_language, langName)
            Toast.makeText(applicationContext, txt, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAvailable(isAvailable: Boolean, lang: String?) {
        // Same message as a failed onInit, shown when the engine reports the language as
        // unavailable.
        if (!isAvailable) {
            val langCode = lang?.split("-")?.get(0)
            val resLang = Locale(langCode).getDisplayLanguage(LanguageManager.getCurrentLocale(applicationContext))
            val langName = resLang ?: lang
            val txt = applicationContext.resources.getString(R.string.activity_tts_not_supported_for_language, langName)
            Toast.makeText(applicationContext, txt, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart(utteranceId: String) {
    }

    override fun onCompleted(utteranceId: String) {
    }

    override fun onError(utteranceId: String) {
    }

    override fun onError(utteranceId: String, errorCode: Int) {
    }

    override fun onSpeakingStart(utteranceId: String) {
    }


}
