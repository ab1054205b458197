/*
 * Plays a broadcast in one VideoPlayerFragment, chosen from the launching intent: either the app's
 * own channel URL and name extras, or an ACTION_VIEW intent from another app that carries a MIME
 * type and a data URI. onCreate sets the orientation from a preference, keeps the screen on, adds
 * the fragment once, and saves the channel's name and URL in the PREFERENCE_BANGLA_TV store. The
 * up arrow appears only for app-launched channels when recording is switched off, and it leads to
 * BanglaTvViewPagerActivity. attachBaseContext wraps the context with TvUtils.wrapWithLocale
 * before any resource is read.
 */
package com.valdator.banglatelevision.activity.phone

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.fragment.phone.VideoPlayerFragment
import com.valdator.banglatelevision.utils.TvUtils
import com.facebook.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class BroadcastActivity : AppCompatActivity() {

    private var adView: AdView? = null

    /** Set Fragments */
    private fun showBroadcastFragment(videoId: String?, channelName: String?) {
        // Check if a fragment with the specified TAG exists
        if (supportFragmentManager.findFragmentByTag("TAG_BROADCAST_FRAGMENT") == null) {
            // Add the fragment if it doesn't exist
            val broadcastFragment = VideoPlayerFragment.newInstance(videoId, channelName)

            // The tag lookup above guards this add, so a recreated activity whose fragment was
            // restored under the same tag does not stack a second player in the holder.
            supportFragmentManager.beginTransaction().apply {
                add(R.id.flBroadcastFragmentHolder, broadcastFragment, "TAG_BROADCAST_FRAGMENT")
                commit()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase))
    }

    // Up leads to the main screen; given here, not in the manifest, so the arrow shows only where
    // onCreate asks for it.
    override fun getSupportParentActivityIntent() = Intent(this, BanglaTvViewPagerActivity::class.java)

    override fun onBackPressed() {
        val intent = intent
        setResult(RESULT_OK, intent)
        finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This flag alone hides the navigation bar only until the user next touches the screen,
        // when the system shows it again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // True means portrait; the default false gives landscape.
        val screenOrient = prefs.getBoolean(getString(R.string.pref_screen_orientation), false)
        requestedOrientation = if (screenOrient) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        setContentView(R.layout.activity_broadcast)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val sharedPref: SharedPreferences = getSharedPreferences("PREFERENCE_BANGLA_TV", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPref.edit()

        // The first matching branch wins, so the app's extras take precedence over ACTION_VIEW. An
        // intent that matches neither adds no fragment and writes nothing, though apply still
        // runs.
        when {
            intent?.hasExtra("EXTRA_CHANNEL_URL")!! && intent.hasExtra("EXTRA_CHANNEL_NAME") -> {
                val videoId = intent.extras!!.getString("EXTRA_CHANNEL_URL")
                showBroadcastFragment(videoId, intent.extras!!.getString("EXTRA_CHANNEL_NAME"))
                editor.putString("PREF_BROADCAST_CHANNEL_NAME", intent.extras!!.getString("EXTRA_CHANNEL_NAME"))
                editor.putString("PREF_BROADCAST_CHANNEL_URL", intent.extras!!.getString("EXTRA_CHANNEL_URL"))

                // Recording defaults to enabled, so the up arrow shows only after the user has
                // switched it off.
                val isRecordEnabled = prefs.getBoolean(getString(R.string.pref_record), true)

                if (!isRecordEnabled) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    }
                }
            }
            Intent.ACTION_VIEW == intent.action -> {
                // When the activity is launched from a third-party app
                if (!TextUtils.isEmpty(intent.type)) {
                    showBroadcastFragment(intent.dataString, "THIRD_PARTY_VIDEO")
                    editor.putString("PREF_BROADCAST_CHANNEL_NAME", "THIRD_PARTY_VIDEO")
                    editor.putString("PREF_BROADCAST_CHANNEL_URL", intent.dataString)
                }
            }
        }
        // apply writes in the background, and each new launch overwrites the saved name and URL,
        // so they hold the last broadcast opened.
        editor.apply()

        // Firebase Remote Config
        FirebaseRemoteConfig.getInstance()
    }

    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        val adHolder = findViewById<LinearLayout>(R.id.rlAdBannerBroadcast)
    }

}
