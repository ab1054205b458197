/*
 * Plays a YouTube video in a YouTubePlayerSupportFragment, which onCreate adds, or initializes
 * again when the fragment was restored. Once the player initializes, it is kept in youtubePlayer,
 * and the video id comes from the intent. The id is cued directly when the remote-config flag is
 * on or when the channel id or query is empty. Otherwise a VideoIdTask runs first, with this
 * activity passed as its listener, and onVideoIdReceived cues the fresh id or falls back to the
 * intent's. Each step logs a Firebase Analytics event, and onDestroy releases the player.
 */
package com.valdator.banglatelevision.activity.phone

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.network.VideoIdTask
import com.valdator.banglatelevision.utils.TvUtils
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class YoutubeActivity : FragmentActivity(), YouTubePlayer.OnInitializedListener, VideoIdTask.VideoIdListener {

    private var youtubePlayer: YouTubePlayer? = null
    private var videoId: String? = null
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Nothing happens until both a player and a non-empty id exist. cueVideo loads the video
     * without starting playback.
     */
    private fun cueCurrentVideo() {
        if (youtubePlayer != null && !TextUtils.isEmpty(videoId)) {
            try {
                youtubePlayer!!.cueVideo(videoId)
            } catch (e: IllegalStateException) {
                if (supportFragmentManager.findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG") != null) {
                    val playerFrag = supportFragmentManager.findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG") as YouTubePlayerSupportFragment
                    playerFrag.initialize(getString(R.string.id_youtube_android_api), this)
                    g.a.a_2.h("Youtube player was already released! Re-initializing the player")
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                    val params = null
                    firebaseAnalytics.logEvent("yt_player_already_released", params)
                }
            }
            // Analytics
            val bundle = Bundle()
            bundle.putString("channel_name", intent.getStringExtra("EXTRA_QUERY"))
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.logEvent("channel_prepared", bundle)
        }
    }

    private fun addPlayerFragment() {
        if (supportFragmentManager.findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG") == null) {
            // Initialize the fragment
            val playerFrag = YouTubePlayerSupportFragment()
            playerFrag.initialize(getString(R.string.id_youtube_android_api), this)
            // Add Fragment
            supportFragmentManager.beginTransaction().apply {
                add(R.id.flYoutubeFragmentHolder, playerFrag, "TAG_YOUTUBE_PLAYER_FRAG")
                commit()
            }
        } else {
            // A recreated activity initializes the restored fragment again to get its player.
            (supportFragmentManager.findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG") as YouTubePlayerSupportFragment).initialize(getString(R.string.id_youtube_android_api), this)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase))
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
        // A restored player is stored too, so later ids are cued on it and it is released.
        youtubePlayer = player

        // With this flag on, the intent's id is cued as it is and no lookup task runs.
        if (remoteConfig.getBoolean(getString(R.string.is_firestore_enabled))) {
            videoId = intent.getStringExtra("EXTRA_VIDEO_ID")
            cueCurrentVideo()
        } else {
            // Without a channel id and a query there is nothing to look up: the intent's id is cued.
            if (TextUtils.isEmpty(intent.getStringExtra("EXTRA_CHANNEL_ID")) || TextUtils.isEmpty(intent.getStringExtra("EXTRA_QUERY"))) {
                videoId = intent.getStringExtra("EXTRA_VIDEO_ID")
                cueCurrentVideo()
                return
            }
            // The intent's id is kept as a fallback, so onVideoIdReceived can compare the result
            // with it and still cue it if the lookup comes back empty.
            videoId = intent.getStringExtra("EXTRA_VIDEO_ID")
            val task = VideoIdTask(this)
            task.execute(intent.getStringExtra("EXTRA_CHANNEL_URL"),
                    intent.getStringExtra("EXTRA_QUERY"))
        }
    }

    override fun onVideoIdReceived(freshVideoId: String) {
        val bundle = Bundle()
        bundle.putString("channel_name", intent.getStringExtra("EXTRA_QUERY"))
        // A non-empty result replaces the id only if it differs; for example, "abc" followed by
        // "xyz" switches to "xyz", while "abc" again keeps the id and logs
        // unchanged_video_id_received.
        if (!TextUtils.isEmpty(freshVideoId)) {
            if (!TextUtils.equals(videoId, freshVideoId)) {
                g.a.a_2.a("Jsoup - updating videoId from %s to %s", videoId, freshVideoId)
                videoId = freshVideoId
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                firebaseAnalytics.logEvent("fresh_video_id_received", bundle)
            } else {
                g.a.a_2.a("Jsoup - videoId has not changed, skipping update")
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                firebaseAnalytics.logEvent("unchanged_video_id_received", bundle)
            }

        } else {
            // An empty result keeps the intent's id; the toast appears only when no network is
            // available.
            if (!TvUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.alert_wifi_message),
                        Toast.LENGTH_SHORT).show()
            }
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.logEvent("live_video_unavailable", bundle)
        }
        // This runs for every result, so the player is cued whether the id changed, stayed the
        // same or the lookup returned nothing.
        cueCurrentVideo()
    }

    /**
     * Nothing is retried here, so youtubePlayer stays null and cueCurrentVideo does nothing until
     * a later initialization succeeds.
     */
    override fun onInitializationFailure(provider: YouTubePlayer.Provider, errorReason: YouTubeInitializationResult) {
        g.a.a_2.b("onInitializationFailure:%s", errorReason.toString())
        val bundle = Bundle()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("yt_player_error", bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContentView(R.layout.activity_youtube)
        // Player setup starts here, and the rest of the flow continues in onInitializationSuccess
        // once the fragment reports back.
        addPlayerFragment()
    }

    override fun onDestroy() {
        // Releasing frees the player held since initialization; a player restored into a recreated
        // activity was stored too, so it is released as well.
        if (youtubePlayer != null) {
            youtubePlayer!!.release()
        }
        super.onDestroy()
    }

}
