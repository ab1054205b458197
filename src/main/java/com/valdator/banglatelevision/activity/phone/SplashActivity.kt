/*
 * Shows a splash screen with a two-second countdown, then opens BanglaTvViewPagerActivity.
 * startCountdown keeps the running timer in a field so that onDestroy can cancel it. Each tick
 * records the seconds left and shows the loading text, and onFinish shows the completed text. When
 * the stored PREF_LAUNCH_COUNT is above 10, the application's app-open ad is shown first and the
 * main screen opens from the ad's completion callback; otherwise the main screen opens at once.
 */
package com.valdator.banglatelevision.activity.phone

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valdator.banglatelevision.BanglaTelevision
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.utils.TvUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class SplashActivity : AppCompatActivity() {

    private var remainingSeconds: Long = 0
    private var countDownTimer: CountDownTimer? = null

    private fun startCountdown(timeoutSec: Long) {
        val timeoutMilliSec = timeoutSec * 1000
        val counter: TextView = findViewById(R.id.timer)
        // Ticks every 1000 ms; with timeoutSec 2 the timer runs for 2000 ms before onFinish.
        val countDownTimer: CountDownTimer = object : CountDownTimer(timeoutMilliSec, 1000) {
            override fun onTick(remainingMilliSec: Long) {
                // This rounds up: 1999 ms left gives 1999/1000 + 1 = 2, and 500 ms gives 1, so the
                // value reaches 0 only in onFinish.
                remainingSeconds = remainingMilliSec / 1000 + 1
                counter.text = getString(R.string.loading_stations)
            }

            override fun onFinish() {
                remainingSeconds = 0
                counter.text = getString(R.string.loading_stations_completed)
                // Show an ad before opening main activity
                val app = application as? BanglaTelevision
                // If the application object is not a BanglaTelevision, the ad step is skipped and
                // the main screen opens directly.
                if (app == null) {
                    g.a.a_2.b("Failed to cast application to Bangla Radio.")
                    openMainScreen()
                    return
                }
                val sharedPref: SharedPreferences = getSharedPreferences("PREFERENCE_BANGLA_TV", Context.MODE_PRIVATE)
                val counter = sharedPref.getInt("PREF_LAUNCH_COUNT", 0)
                g.a.a_2.g("counter: %d", counter)
                // The test is strictly greater than 10, so a count of 10 or less skips the ad.
                // That includes the default 0 when the key is missing.
                if (counter > 10) {
                    app.showAppOpenAd(this@SplashActivity, object : BanglaTelevision.OnShowAdCompleteListener {
                        override fun onShowAdComplete() {
                            openMainScreen()
                        }
                    })
                } else {
                    openMainScreen()
                }
            }
        }
        countDownTimer.start()
        // The field is set here because the local of the same name shadows it above. Keeping it
        // lets onDestroy cancel the pending onFinish.
        this.countDownTimer = countDownTimer
    }

    fun openMainScreen() {
        startActivity(Intent(this, BanglaTvViewPagerActivity::class.java))
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Firebase Remote Config
        val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        /** Start Timer */
        startCountdown(2)
    }

    override fun onDestroy() {
        // A splash left within the countdown opens nothing.
        countDownTimer?.cancel()
        super.onDestroy()
    }

}
