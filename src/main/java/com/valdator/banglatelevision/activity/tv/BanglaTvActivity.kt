package com.valdator.banglatelevision.activity.tv

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.leanback.app.BrowseFragment
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.fragment.tv.TvChannelFragment
import com.valdator.banglatelevision.utils.TvUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import g.a.a_2

class BanglaTvActivity : Activity() {
    private lateinit var remoteConfig: FirebaseRemoteConfig

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banglatv)
        TvUtils.isActivityStarted = true

        // Create a new browse fragment if none exists yet
        if (fragmentManager.findFragmentByTag("BROWSE_FRAGMENT") == null) {
            // Create browse fragment
            val browseFragment = TvChannelFragment.create()

            // Configure browse fragment, set title and badge
            browseFragment.setHeadersState(BrowseFragment.HEADERS_ENABLED)
            browseFragment.setTitle(getString(R.string.app_name))
            browseFragment.setBadgeDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_banner))

            // Add to fragment manager
            fragmentManager
                .beginTransaction()
                .add(R.id.flBrowseFragmentHolder, browseFragment, "BROWSE_FRAGMENT")
                .commit()
        }

        // Initialize Firebase and fetch remote config
        FirebaseApp.initializeApp(this)
        fetchRemoteConfig()
    }

    /**
     * Fetch remote config and get required data
     */
    private fun fetchRemoteConfig() {
        // Get remote config
        remoteConfig = FirebaseRemoteConfig.getInstance()

        // Remote config settings
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

        // Apply settings and defaults
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Fetch data
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Successfully fetched remote config
                        a_2.a("Firebase remote config onComplete successful")
                        a_2.a("Admob banner id: %s", remoteConfig.getString(getString(R.string.id_admob_banner)))
                        a_2.a("Admob interstitial id: %s", remoteConfig.getString(getString(R.string.id_admob_interstitial)))
                    } else {
                        // Failed to fetch remote config
                        a_2.a("Firebase remote config onComplete failed")
                    }
                }
    }
}
