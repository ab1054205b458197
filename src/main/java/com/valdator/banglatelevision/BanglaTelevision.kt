package com.valdator.banglatelevision

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import g.a.a_2
import java.util.Date

/**
 * Application that owns the app-open ad manager and remembers the most recently started activity,
 * so that an ad can be shown when the process comes to the foreground.
 */
class BanglaTelevision : Application(), Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private var currentActivity: Activity? = null
    private lateinit var appOpenAdManager: AppOpenAdManager

    /**
     * Called when the app open ad flow has finished.
     */
    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    /**
     * MultiDex.install runs only after super.attachBaseContext, because it needs the base context
     * to be attached first.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    fun showAppOpenAd(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
        appOpenAdManager.showAd(activity, onShowAdCompleteListener)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // The activity is only recorded while no ad is showing, so an activity started during the
        // ad does not replace the one the next ad is shown on.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(this)

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, InitStatusLogger)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Initialize AppOpenAdManager
        appOpenAdManager = AppOpenAdManager()
    }

    /**
     * Runs when the whole process comes to the foreground, not on every activity start. Nothing is
     * shown until an activity has been recorded.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        currentActivity?.let { appOpenAdManager.showAdIfAvailable(it) }
    }

    /**
     * Listener with no follow-up, used when showing on return to the foreground needs no
     * completion step.
     */
    private class EmptyAdCompleteListener : OnShowAdCompleteListener {
        override fun onShowAdComplete() {
        }
    }

    /**
     * Loads and shows app open ads.
     */
    private inner class AppOpenAdManager {
        /**
         * Shows whether an ad is showing.
         */
        var isShowingAd = false

        /**
         * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
         */
        private var loadTime: Long = 0

        /**
         * Keep track of the app open ad.
         */
        private var appOpenAd: AppOpenAd? = null
        /**
         * Guards against overlapping requests. It is cleared in both the success and the failure
         * callback.
         */
        private var isLoadingAd = false

        /**
         * Request a new app open ad.
         *
         * @param context Context.
         */
        fun loadAd(context: Context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable()) {
                return
            }
            // Set before the request so that a second loadAd during loading returns at the guard
            // above.
            isLoadingAd = true
            val request = AdRequest.Builder().build()

            AppOpenAd
                .load(context, getString(R.string.admob_app_open_ad_id), request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            // loadTime is recorded here, so expiry is measured from when the ad
                            // was loaded, not from when it is shown.
                            appOpenAd = ad
                            isLoadingAd = false

                            // Record the time the ad was loaded
                            loadTime = Date().time
                            a_2.a("onAdLoaded.")
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            isLoadingAd = false
                            a_2.a("onAdFailedToLoad: %s", (loadAdError.message))
                        }
                    })
        }

        /**
         * Shows the ad if one is available, otherwise starts loading one.
         *
         * @param activity The current `Activity` for intent.
         */
        fun showAdIfAvailable(activity: Activity) {
            showAd(activity, EmptyAdCompleteListener())
        }

        /**
         * The parameter of the function is OnShowAdCompleteListener because after the ad is shown/closed/cancelled, we will be informed
         *
         * @param activity                 The current `Activity` for intent.
         * @param onShowAdCompleteListener Interface for calling back to caller-side after operation is completed/failed.
         */
        fun showAd(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
            // A repeated call while an ad is up returns without calling the listener.
            if (isShowingAd) {
                a_2.a("The app open ad is already showing.")
                return
            }

            // Without a usable ad, the listener is called at once so the caller can go on, then a
            // load starts for a later show.
            if (!isAdAvailable()) {
                a_2.a("The app open ad is not ready yet.")
                onShowAdCompleteListener.onShowAdComplete()
                loadAd(activity)
                return
            }
            a_2.a("Will show ad.")
            appOpenAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                /**
                 * called when dismissed.
                 */
                override fun onAdDismissedFullScreenContent() {
                    // Resetting
                    appOpenAd = null
                    // Clearing the ad stops the same ad from being shown twice. A replacement is
                    // requested right after.
                    isShowingAd = false
                    a_2.a("onAdDismissedFullScreenContent.")
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity)
                }

                /**
                 * called when fails to show.
                 */
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // The failure path resets the same way as dismissal, so the caller still gets
                    // exactly one completion call.
                    appOpenAd = null
                    isShowingAd = false
                    a_2.a("onAdFailedToShowFullScreenContent: %s", (adError.message))
                    onShowAdCompleteListener.onShowAdComplete()
                    loadAd(activity)
                }

                /**
                 * called when shown.
                 */
                override fun onAdShowedFullScreenContent() {
                    a_2.a("onAdShowedFullScreenContent.")
                }
            })
            // Set before the activity is passed on, so activities started during the ad are not
            // recorded and another showAd returns early.
            isShowingAd = true
            appOpenAd!!.show(activity)
        }

        /**
         * Whether an ad is loaded and not yet expired.
         */
        private fun isAdAvailable(): Boolean {
            // loadTime starts at 0, but appOpenAd is null until a load succeeds, so a fresh
            // manager reports no ad.
            return appOpenAd != null && isAdAvailableForHour(INTERVAL_APP_OPEN_AD)
        }

        /**
         * Checks whether the ad was loaded less than the given number of hours ago.
         */
        private fun isAdAvailableForHour(hoursInterval: Long): Boolean {
            // Example: loaded 3 h ago gives 10,800,000 ms < 14,400,000 ms (4 h), so the ad is
            // usable. At exactly 4 h it is not.
            val dateDifference: Long = Date().time - loadTime
            val numMilliSecondsPerHour: Long = 3600000
            return dateDifference < numMilliSecondsPerHour * hoursInterval
        }
    }

    companion object {
        /**
         * Hours a loaded app-open ad stays usable.
         */
        private const val INTERVAL_APP_OPEN_AD = 4L
    }

    /**
     * Logs one line per adapter once ad initialization completes. Keys come from the same map, so
     * each lookup finds its entry.
     */
    private object InitStatusLogger : OnInitializationCompleteListener {
        override fun onInitializationComplete(initializationStatus: InitializationStatus) {
            val statusMap = initializationStatus.adapterStatusMap
            for (adapterClass in statusMap.keys) {
                val status = statusMap[adapterClass]
                a_2.a("Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass,
                    status!!.description,
                    status.latency)
            }
        }
    }
}
