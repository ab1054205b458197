/*
 * Shows a list of TV channels and opens the tapped channel in a viewer chosen from its id, with
 * native ads in the list or a banner below it when these are enabled. onCreate must run first,
 * because it sets remoteConfig, which later steps read. onCreateView then finds the list and the
 * ad container. onActivityCreated fills channels from saved state or arguments and either sets a
 * plain adapter or waits for native ads. onAdsLoaded or onAdError then installs the adapter. A
 * click goes through onItemClick to playChannel; for "02" channels it may run VideoIdTask, which
 * calls back into onVideoIdReceived.
 */
package com.valdator.banglatelevision.fragment.phone

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.activity.phone.BroadcastActivity
import com.valdator.banglatelevision.activity.phone.ExoPlayerActivity
import com.valdator.banglatelevision.activity.phone.YoutubeActivity
import com.valdator.banglatelevision.adapter.ChannelAdapter
import com.valdator.banglatelevision.model.TvChannel
import com.valdator.banglatelevision.network.VideoIdTask
import com.valdator.banglatelevision.utils.TvUtils
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.log.AppLogger

/**
 * Acts as its own listener for three sources: the adapter's item clicks, VideoIdTask results and
 * the native ad manager's load outcome.
 */
class ChannelListFragment : Fragment(), VideoIdTask.VideoIdListener, ChannelAdapter.OnItemClickListener,
    NativeAdsManager.Listener {
    private lateinit var channelRecyclerView: RecyclerView
    /**
     * Replaced by a new ChannelAdapter each time the ad outcome is known, with or without native
     * ads.
     */
    private var adapter: ChannelAdapter? = null
    /**
     * Assigned only in onActivityCreated; onSaveInstanceState checks isInitialized because it can
     * run before that.
     */
    private lateinit var channels: ArrayList<TvChannel>
    /**
     * Holds the name of the last "02" channel tapped, so the async video id callback can log it.
     */
    private var channelName: String? = null
    private lateinit var adContainer: FrameLayout
    private lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * The YouTube video id that openYoutubeVideo uses. It starts as the channel's channelUrl and
     * may be replaced by onVideoIdReceived.
     */
    private var videoId: String? = null
    private lateinit var nativeAdsManager: NativeAdsManager
    /**
     * Computes an adaptive banner width in dp from the container's pixel width. For example, a
     * container of 0 px on a 1080 px screen at density 2.625 falls back to 1080 / 2.625 = 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = activity?.windowManager?.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adContainer.width.toFloat()
            // The container reports width 0 before it has been laid out, so the full screen width
            // is used instead.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), adWidth)
        }

    /**
     * The default route, for ids outside "01"–"04". It passes the stream URL and the display name,
     * under request code 100.
     */
    private fun openBroadcastActivity(position: Int) {
        val openBroadcastIntent = Intent(activity, BroadcastActivity::class.java)
        openBroadcastIntent.putExtra("EXTRA_CHANNEL_URL", channels[position].channelUrl)
        openBroadcastIntent.putExtra("EXTRA_CHANNEL_NAME", channels[position].channelName)
        openBroadcastIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivityForResult(openBroadcastIntent, 100)
    }

    /**
     * Used for "04" ids; only the channel URL is passed, under request code 104.
     */
    private fun openExoPlayerActivity(position: Int) {
        val playerIntent = Intent(activity, ExoPlayerActivity::class.java)
        playerIntent.putExtra("EXTRA_CHANNEL_URL", channels[position].channelUrl)
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivityForResult(playerIntent, 104)
    }

    /**
     * Reads the videoId field, so callers must set it first.
     */
    private fun openYoutubeVideo() {
        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId"))
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://www.youtube.com/watch?v=$videoId")
        )
        // Tries the YouTube app scheme first and the web watch URL second. If neither can be
        // handled, it only logs, and the user sees nothing.
        try {
            startActivity(appIntent)
        } catch (ex: ActivityNotFoundException) {
            try {
                //No compatible Youtube app found, launch web browser
                startActivity(webIntent)
            } catch (e: ActivityNotFoundException) {
                AppLogger.error("Web browser is not present on this device!")
            }
        }
    }

    /**
     * The channel's homepage goes in as the URL, its name as a search query and channelUrl as the
     * video id. The optional extras are added only when they are non-empty.
     */
    private fun openYoutubeActivity(position: Int) {
        val playerIntent = Intent(activity, YoutubeActivity::class.java)
        playerIntent.putExtra("EXTRA_CHANNEL_URL", channels[position].channelHomepage)
        playerIntent.putExtra("EXTRA_QUERY", channels[position].channelName)
        if (!TextUtils.isEmpty(channels[position].channelId)) {
            playerIntent.putExtra("EXTRA_CHANNEL_ID", channels[position].channelId)
        }
        if (!TextUtils.isEmpty(channels[position].channelUrl)) {
            playerIntent.putExtra("EXTRA_VIDEO_ID", channels[position].channelUrl)
        }
        startActivity(playerIntent)
    }

    /**
     * Opens channelUrl in an external handler, with a toast if no app can take the intent.
     */
    private fun openBrowser(position: Int) {
        val uri = Uri.parse(channels[position].channelUrl)
        val browserIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(browserIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                R.string.toast_enable_browser,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Requires a network connection. Without one it shows a message dialog and logs no analytics
     * event.
     */
    private fun playChannel(position: Int) {
        if (TvUtils.isNetworkAvailable(requireContext())) {
            AppLogger.debug("Playing on Phone/tablet")
            val channelId = channels[position].id
            // The channel id decides how the channel is opened
            when {
                TextUtils.equals(channelId, "01") || TextUtils.equals(
                    channelId,
                    "-01"
                ) -> openYoutubeActivity(
                    position
                )
                TextUtils.equals(channelId, "02") || TextUtils.equals(
                    channelId,
                    "-02"
                ) -> {
                    channelName = channels[position].channelName
                    videoId = channels[position].channelUrl
                    // When the remote flag is on, the stored channelUrl is opened at once as the
                    // video id. Otherwise a fresh id is fetched, but only when both channelId and
                    // channelName are non-empty. If neither branch applies, the tap opens nothing.
                    if (remoteConfig.getBoolean(getString(R.string.is_firestore_enabled))) {
                        openYoutubeVideo()
                    } else if (!TextUtils.isEmpty(channels[position].channelId) && !TextUtils.isEmpty(
                            channelName
                        )
                    ) {
                        // The non-null assertion holds because TextUtils.isEmpty returns true for
                        // null. The task receives the homepage first and the name second.
                        val strings = arrayOf(channels[position].channelHomepage, channelName!!)
                        VideoIdTask(this).execute(*strings)
                    }
                }
                TextUtils.equals(channelId, "03") || TextUtils.equals(
                    channelId,
                    "-03"
                ) -> openBrowser(
                    position
                )
                TextUtils.equals(channelId, "04") || TextUtils.equals(
                    channelId,
                    "-04"
                ) -> openExoPlayerActivity(
                    position
                )
                else -> openBroadcastActivity(position)
            }
            // The click is logged for every routed channel, even the "02" case where the player
            // opens later or not at all.
            val bundle = Bundle()
            bundle.putString("channel_name", channels[position].channelName)
            FirebaseAnalytics.getInstance(requireActivity()).logEvent("channel_click", bundle)
        } else {
            TvUtils.showMessageDialog(
                requireActivity().supportFragmentManager, "TAG_CONNECTION_ALERT_DIALOG",
                R.string.dialog_id_data_connection, resources.getString(R.string.message_data_connection),
                getString(R.string.btn_acca), true
            )
        }
    }

    /**
     * Does nothing unless the remote flag is on. The container stays hidden on failure and becomes
     * visible only after a banner loads.
     */
    private fun loadAdmobBanner() {
        if (remoteConfig.getBoolean(getString(R.string.is_admob_enabled))) {
            val adView = AdView(activity)
            adView.adUnitId = remoteConfig.getString(getString(R.string.id_admob_banner))
            adView.setAdSize(adSize)
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                    super.onAdFailedToLoad(loadAdError)
                    adContainer.visibility = View.GONE
                    AppLogger.warn("Admob onAdFailedToLoad code %s msg: %s", loadAdError?.code, loadAdError?.message)
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adContainer.visibility = View.VISIBLE
                    AppLogger.debug("Admob onAdLoaded")
                }
            }
            // The view is attached to the container before loading, so the listener's visibility
            // changes affect a banner that is already in place.
            adContainer.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Hides the loading overlay as soon as the view exists.
        requireView().findViewById<View>(R.id.rlLoading).visibility = View.GONE

        // Saved state wins over arguments, so a restored fragment keeps the list it had rather
        // than re-reading the arguments.
        channels = if (savedInstanceState != null && savedInstanceState.containsKey("STATE_CHANNEL_LIST")) {
            val savedChannels = savedInstanceState.getSerializable("STATE_CHANNEL_LIST") as ArrayList<TvChannel>
            AppLogger.debug(" Channel List loaded from savedInstanceState")
            savedChannels
        } else {
            val argumentChannels = requireArguments().getSerializable("ARG_CHANNEL_LIST") as ArrayList<TvChannel>
            AppLogger.debug("Channel List loaded from Internet")
            argumentChannels
        }

        AppLogger.debug("channelList size: %s", channels.size)

        val pubId = remoteConfig.getString(getString(R.string.id_fb_native_channel))
        // Requests two native ads, using the placement id from remote config.
        nativeAdsManager = NativeAdsManager(activity, pubId, 2)

        // Any of three conditions skips native ads: TvUtils.isActivityStarted is set, ads are
        // disabled remotely, or the caller passed showAd false. The list is then shown at once
        // without ads, and no banner loads.
        if (TvUtils.isActivityStarted || !remoteConfig.getBoolean(getString(R.string.is_ad_enabled)) ||
            !requireArguments().getBoolean("ARG_SHOW_AD")) {
            adapter = ChannelAdapter(requireActivity(), this, channels, nativeAdsManager, false)
            channelRecyclerView.adapter = adapter
            return
        }

        // In this path the list stays without an adapter until one of the two ad callbacks
        // arrives.
        nativeAdsManager.loadAds()
        nativeAdsManager.setListener(this)
    }

    /**
     * On failure the list falls back to no native ads and tries the AdMob banner instead. The
     * activity check drops callbacks that arrive after the fragment has detached.
     */
    override fun onAdError(error: AdError?) {
        AppLogger.warn("FB native onAdError %s", error?.errorMessage)
        if (activity == null) {
            return
        }
        adapter = ChannelAdapter(requireActivity(), this, channels, nativeAdsManager, false)
        channelRecyclerView.adapter = adapter
        loadAdmobBanner()
    }

    /**
     * Only this path adds dividers and builds the adapter with native ads on.
     */
    override fun onAdsLoaded() {
        AppLogger.debug("FB native onAdsLoaded")
        if (activity == null) {
            return
        }
        val dividerItemDecoration: RecyclerView.ItemDecoration = DividerItemDecoration(
            activity,
            DividerItemDecoration.VERTICAL
        )
        channelRecyclerView.addItemDecoration(dividerItemDecoration)
        adapter = ChannelAdapter(requireActivity(), this, channels, nativeAdsManager, true)
        channelRecyclerView.adapter = adapter
    }

    /**
     * Rows with an empty channelUrl ignore taps.
     */
    override fun onItemClick(position: Int) {
        if (TextUtils.isEmpty(channels[position].channelUrl)) {
            return
        }
        playChannel(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        remoteConfig = FirebaseRemoteConfig.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so the root's layout params from XML are not applied
        // against a container.
        val fragmentView = inflater.inflate(R.layout.fragment_channel_list, null)

        channelRecyclerView = fragmentView.findViewById(R.id.lvChannelList)
        channelRecyclerView.layoutManager = LinearLayoutManager(activity)
        adContainer = fragmentView.findViewById(R.id.llChannelListAdBanner)

        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Saves the list only if it exists and is non-empty; otherwise onActivityCreated falls back to
     * the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!::channels.isInitialized || channels.size == 0) {
            return
        }
        AppLogger.debug("onSaveInstanceState channelList size: %s", channels.size)
        outState.putSerializable("STATE_CHANNEL_LIST", channels)
    }

    /**
     * Called with the fetched id. An empty result keeps the old videoId, shows a toast only when
     * offline, and logs the live video as unavailable. A new id replaces videoId, and a matching
     * one just logs. In all three cases the video then opens with whatever videoId holds.
     */
    override fun onVideoIdReceived(freshVideoId: String) {
        if (activity == null) {
            return
        }

        val bundle = Bundle()

        if (TextUtils.isEmpty(freshVideoId)) {
            val activity = requireActivity()
            if (!TvUtils.isNetworkAvailable(activity)) {
                Toast.makeText(activity,
                    getString(R.string.alert_wifi_message), Toast.LENGTH_SHORT).show()
            }
            bundle.putString("channel_name", channelName)
            FirebaseAnalytics.getInstance(requireActivity()).logEvent("live_video_unavailable", bundle)
        } else {
            if (!TextUtils.equals(videoId, freshVideoId)) {
                AppLogger.debug("updating videoId from %s to %s", videoId, freshVideoId)
                videoId = freshVideoId
                bundle.putString("channel_name", channelName)
                FirebaseAnalytics.getInstance(requireActivity()).logEvent("fresh_video_id_received", bundle)
            } else {
                AppLogger.debug("videoId has not changed, skipping update")
                bundle.putString("channel_name", channelName)
                FirebaseAnalytics.getInstance(requireActivity()).logEvent("unchanged_video_id_received", bundle)
            }
        }
        openYoutubeVideo()
    }

    companion object {
        /**
         * Stores the list and the ad flag as arguments, which survive recreation, rather than in
         * fields.
         */
        fun newInstance(channelList: ArrayList<TvChannel>?, showAd: Boolean): ChannelListFragment {
            val listFragment = ChannelListFragment()
            val bundle = Bundle()
            bundle.putBoolean("ARG_SHOW_AD", showAd)
            bundle.putSerializable("ARG_CHANNEL_LIST", channelList)
            listFragment.arguments = bundle
            return listFragment
        }
    }
}
