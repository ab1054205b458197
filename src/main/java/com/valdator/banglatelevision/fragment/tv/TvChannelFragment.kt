/*
 * Shows the TV channel browse screen. It fetches the channel list with an asynchronous Retrofit
 * call and places it in a single Leanback row. Selecting a channel starts a 300 ms Timer whose
 * task posts back through the handler to load one background image with Glide. Clicking a channel
 * with one of four listed ids stores its name and URL in videoId and channelName and then runs
 * VideoIdTask. That task calls onVideoIdReceived, which may update videoId before YouTube playback
 * starts. Other channels open PlaybackActivity.
 */
package com.valdator.banglatelevision.fragment.tv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.activity.tv.PlaybackActivity
import com.valdator.banglatelevision.activity.tv.SearchActivity
import com.valdator.banglatelevision.network.ApiClient
import com.valdator.banglatelevision.network.VideoIdTask
import com.valdator.banglatelevision.utils.ChannelPresenter
import com.valdator.banglatelevision.utils.TvUtils
import com.valdator.banglatelevision.model.TvChannel
import com.google.android.youtube.player.YouTubeIntents
import com.google.firebase.analytics.FirebaseAnalytics

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

import java.net.URI
import java.util.Timer
import java.util.TimerTask

class TvChannelFragment : BrowseFragment(), VideoIdTask.VideoIdListener {
	/**
	 * Rebuilt on each successful response, so it holds only the one channel row.
	 */
	private lateinit var rowsAdapter: ArrayObjectAdapter
	private lateinit var backgroundManager: BackgroundManager
	private var defaultBackground: Drawable? = null
	/**
	 * A new Timer is made on every selection. It is cancelled once the load runs and set to null
	 * in onDestroy.
	 */
	private var backgroundTimer: Timer? = null
	/**
	 * Bound to the looper of the thread that builds the fragment. Timer tasks post to it so Glide
	 * and BackgroundManager are not driven from the Timer thread.
	 */
	private val handler = Handler()
	private lateinit var metrics: DisplayMetrics
	private lateinit var backgroundUri: URI

	/**
	 * Written by ItemClickListener before VideoIdTask starts, then read by onVideoIdReceived and
	 * playVideo.
	 */
	private lateinit var videoId: String
	private lateinit var channelName: String

	private fun loadChannels() {
		ApiClient.getInstance().service.fetchChannels("API_SECRET_PLACEHOLDER")
				.enqueue(object : Callback<List<TvChannel>> {
					override fun onFailure(call: Call<List<TvChannel>>, t: Throwable) {
						// The callback can arrive after the fragment has detached. Without an
						// activity there is no context for the toast or getString.
						if (activity == null) return

						Timber.d(t, "getTVChannelList")
						Toast.makeText(activity, getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show()
					}

					override fun onResponse(call: Call<List<TvChannel>>, response: Response<List<TvChannel>>) {
						if (activity == null) return

						// Retrofit gives a null body for unsuccessful responses, so those show the
						// same toast as a network failure.
						if (response.body() != null) {
							// Uses a new adapter rather than appending, so a repeated load
							// replaces the row instead of duplicating it.
							rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
							val channelPresenter = ChannelPresenter()
							val listRowAdapterBangla = ArrayObjectAdapter(channelPresenter)
							for (channel in response.body()!!) {
								listRowAdapterBangla.add(channel)
							}
							val headerBangla = HeaderItem(1, getString(R.string.bangla_channels))
							rowsAdapter.add(ListRow(headerBangla, listRowAdapterBangla))
							setAdapter(rowsAdapter)
						} else {
							Toast.makeText(activity, getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show()
						}
					}
				})
	}

	private fun playVideo() {
		// videoId holds either the clicked channel's channelUrl or a fresh id accepted in
		// onVideoIdReceived.
		val intent = YouTubeIntents.createPlayVideoIntentWithOptions(activity, videoId, true, false)
		intent.putExtra("force_fullscreen", true)
		intent.putExtra("finish_on_ended", true)
		try {
			activity!!.startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(activity, R.string.cannot_play, Toast.LENGTH_SHORT).show()
		}
	}

	private fun setupBackgroundManager() {
		backgroundManager = BackgroundManager.getInstance(activity)
		backgroundManager.attach(activity!!.window)
		// Used later as Glide's error image when the background URL fails to load.
		defaultBackground = ResourcesCompat.getDrawable(resources, R.drawable.default_background, null)
		metrics = DisplayMetrics()
		// The full display size becomes the Glide target size in loadBackgroundImage.
		activity!!.windowManager.defaultDisplay.getMetrics(metrics)
	}

	private fun setupListeners() {
		setOnSearchClickedListener(View.OnClickListener {
			val intent = Intent(activity, SearchActivity::class.java)
			startActivity(intent)
		})
		setOnItemViewClickedListener(ItemClickListener())
		setOnItemViewSelectedListener(ItemSelectedListener())
	}

	private fun setupAppearance() {
		setHeadersTransitionOnBackEnabled(true)
		setBrandColor(ContextCompat.getColor(activity, R.color.fastlane_background))
		setSearchAffordanceColor(ContextCompat.getColor(activity, R.color.search_opaque))
		setHeaderPresenterSelector(ChannelPresenterSelector())
	}

	/**
	 * Cancelling first debounces selection. If three channels are selected 100 ms apart, only the
	 * last schedules a load, 300 ms after it.
	 */
	private fun restartBackgroundTimer() {
		backgroundTimer?.cancel()
		backgroundTimer = Timer()
		backgroundTimer?.schedule(BackgroundUpdateTask(), 300)
	}

	private fun loadBackgroundImage(url: String) {
		// metrics is set in setupBackgroundManager, which must run before any selection.
		val width = metrics.widthPixels
		val height = metrics.heightPixels
		if (activity == null) return
		val requestBuilder = Glide.with(activity).load(url).asBitmap()
		requestBuilder.centerCrop()
		requestBuilder.error(defaultBackground)
		requestBuilder.into(object : SimpleTarget<Bitmap>(width, height) {
			override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
				backgroundManager.setBitmap(resource)
			}
		})
		// A cancelled Timer cannot be scheduled again, which is why restartBackgroundTimer always
		// makes a new one.
		backgroundTimer!!.cancel()
	}

	/**
	 * There are three outcomes. A non-empty new id replaces videoId. An identical id keeps it. An
	 * empty id keeps the channelUrl stored on click and warns if offline. playVideo runs in every
	 * case.
	 */
	override fun onVideoIdReceived(freshVideoId: String) {
		if (activity == null) {
			return
		}
		val bundle = Bundle()
		bundle.putString("channel_name", channelName)
		if (!TextUtils.isEmpty(freshVideoId)) {
			if (!TextUtils.equals(videoId, freshVideoId)) {
				Timber.d("updating videoId from %s to %s", videoId, freshVideoId)
				videoId = freshVideoId
				FirebaseAnalytics.getInstance(activity).logEvent("fresh_video_id_received", bundle)
			} else {
				Timber.d("videoId has not changed, skipping update")
				FirebaseAnalytics.getInstance(activity).logEvent("unchanged_video_id_received", bundle)
			}
		} else {
			if (!TvUtils.isNetworkAvailable(activity)) {
				Toast.makeText(activity, getString(R.string.alert_wifi_message), Toast.LENGTH_SHORT).show()
			}
			FirebaseAnalytics.getInstance(activity).logEvent("live_video_unavailable", bundle)
		}
		playVideo()
	}

	/**
	 * The channel request is only enqueued here; the row appears when its callback runs. The
	 * background setup precedes the listeners because the selection path uses metrics and
	 * backgroundManager.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		loadChannels()
		setupBackgroundManager()
		setupAppearance()
		setupListeners()
	}

	override fun onDestroy() {
		// Stops a pending task from posting a background load after the fragment is destroyed.
		if (backgroundTimer != null) {
			Timber.d("onDestroy: %s", backgroundTimer.toString())
			backgroundTimer!!.cancel()
			backgroundTimer = null
		}
		super.onDestroy()
	}

	override fun onStop() {
		// Releases the BackgroundManager attached in setupBackgroundManager.
		backgroundManager.release()
		super.onStop()
	}

	private inner class ItemClickListener : OnItemViewClickedListener {
		override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any, rowViewHolder: RowPresenter.ViewHolder, row: Row) {
			// Items that are not TvChannel are ignored.
			if (item is TvChannel) {
				if (!TvUtils.isNetworkAvailable(activity!!)) {
					Toast.makeText(activity, getString(R.string.message_data_connection), Toast.LENGTH_SHORT).show()
					return
				}
				// Channels with these ids are played through YouTube once their current video id is looked up
				if (TextUtils.equals(item.id, "01") || TextUtils.equals(
								item.id,
								"-01"
						) || TextUtils.equals(item.id, "02") || TextUtils.equals(item.id, "-02")) {
					channelName = item.channelName
					videoId = item.channelUrl
					// If channelId or the name is empty, no playback starts, but the click is
					// still logged below.
					if (!TextUtils.isEmpty(item.channelId) && !TextUtils.isEmpty(channelName)) {
						VideoIdTask(this@TvChannelFragment).execute(item.channelHomepage, channelName)
					}
				} else {
					// Every other id is played in PlaybackActivity, using the channel's URL and
					// name passed as extras.
					val intent = Intent(activity, PlaybackActivity::class.java)
					intent.putExtra("EXTRA_CHANNEL_URL", item.channelUrl)
					intent.putExtra("EXTRA_CHANNEL_NAME", item.channelName)
					activity!!.startActivity(intent)
				}
				// Logged for every channel click that passes the network check, whichever playback
				// path was taken.
				val bundle = Bundle()
				bundle.putString("channel_name", item.channelName)
				FirebaseAnalytics.getInstance(activity!!).logEvent("tv_channel_click", bundle)
			}
		}
	}

	private inner class ItemSelectedListener : OnItemViewSelectedListener {
		override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
			if (item is TvChannel) {
				// Every channel maps to the same string resource, so the background image does not
				// differ between channels.
				backgroundUri = URI.create(getString(R.string.banglatv_bg))
				restartBackgroundTimer()
			}
		}
	}

	private inner class BackgroundUpdateTask : TimerTask() {
		/**
		 * Runs on the Timer's own thread, so the actual load is handed to the handler.
		 */
		override fun run() {
			handler.post(object : Runnable {
				override fun run() {
					if (backgroundUri != null) {
						loadBackgroundImage(backgroundUri.toString())
					}
				}
			})
		}
	}

	companion object {
		/**
		 * Builds the fragment with no arguments.
		 */
		fun create(): TvChannelFragment {
			return TvChannelFragment()
		}
	}
}
