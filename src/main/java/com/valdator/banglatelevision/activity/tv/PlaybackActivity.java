/*
 * Plays one channel stream, whose URL and name come from the launching intent, in a VideoView and
 * mirrors its state into a MediaSession so transport controls and media buttons can drive it.
 * onCreate creates the session before initViews and togglePlayback, because metadata and
 * playback-state updates write to it. Progress is estimated, not read from the player: position
 * holds milliseconds at the last pause or seek, and playStartTime the wall-clock moment playback
 * last started. onPause drops the VideoView reference and onResume finds it again.
 */
package com.valdator.banglatelevision.activity.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.request.target.SimpleTarget;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.utils.TvUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class PlaybackActivity extends FragmentActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    private VideoView videoView;
    private LinearLayout offlineView;
    private MediaSession mediaSession;
    public enum PlayerState {
        PLAYING,
        PAUSED,
        IDLE
    }

    /**
     * IDLE until the first togglePlayback, which then attaches the player listeners; onError
     * returns to IDLE.
     */
    private PlayerState playerState = PlayerState.IDLE;
    /**
     * Wall-clock milliseconds when playback last started or the position was last set; 0 right
     * after loadVideo.
     */
    private long playStartTime;
    private int position = 0;
    /**
     * -1 means unknown, which turns off the upper clamp in seekToPosition and is published as the
     * metadata duration.
     */
    private long duration = -1;

    /**
     * Routes session transport controls into togglePlayback, so remote play and pause follow the
     * same path as local calls.
     */
    private class MediaCallback extends MediaSession.Callback {
        @Override
        public void onPause() {
            togglePlayback(false);
        }

        @Override
        public void onPlay() {
            togglePlayback(true);
        }

        /**
         * The media id is ignored and the intent's URL is reloaded. Setting PAUSED first keeps
         * togglePlayback from reattaching listeners; with auto_play true in the extras it takes
         * the start branch, and with no extras or false it pauses.
         */
        @Override
        public void onPlayFromMediaId(String mediaId,
                                      Bundle extras) {
            loadVideo();
            playerState = PlayerState.PAUSED;
            updateMetadata();
            togglePlayback(extras != null && extras.getBoolean("auto_play"));
        }
    }

    private void initMediaSession() {
        // The null check means repeated calls return without creating a second session; the one
        // session lives until onDestroy releases it.
        if (mediaSession == null) {
            mediaSession = new MediaSession(this, "LeanbackSampleApp");
            mediaSession.setCallback(new MediaCallback());
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            setMediaController(new MediaController(this, mediaSession.getSessionToken()));
        }
    }

    private long getPlaybackActions() {
        // Pause is advertised only while playing; when paused or idle the actions are play, play
        // from media id and play from search.
        return playerState == PlayerState.PLAYING ?
                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH
                : PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH;
    }

    private void initViews() {
        offlineView = findViewById(R.id.llTOfflineView);
        videoView = findViewById(R.id.videoView);
        videoView.setFocusable(false);
        videoView.setFocusableInTouchMode(false);
        loadVideo();
        updateMetadata();
    }

    private void togglePlayback(boolean playPause) {
        if (playerState == PlayerState.IDLE) {
            setVideoListeners();
        }
        // A true argument while already PLAYING still pauses, so repeated calls with true
        // alternate. Worked case: position 0, playback started at 10,000 ms and paused at 12,500
        // ms gives seekToPosition(2,500).
        if (!playPause || playerState == PlayerState.PLAYING) {
            playerState = PlayerState.PAUSED;
            int elapsedTime = (int) (System.currentTimeMillis() - playStartTime);
            seekToPosition(position + elapsedTime);
            if (videoView != null) {
                videoView.pause();
            }
            updatePlaybackState();
        } else {
            playerState = PlayerState.PLAYING;
            // On resume the saved position is restored before start, so playback continues where
            // it was paused.
            if (position > 0) {
                videoView.seekTo(position);
            }
            if (videoView != null) {
                videoView.start();
                playStartTime = System.currentTimeMillis();
                updatePlaybackState();
            } else {
                g.a.a_2.h("videoView is null");
                updatePlaybackState();
            }
        }
    }

    private void seekToPosition(int newPosition) {
        // Clamps to the range 0 to duration (when known), then restarts the elapsed-time clock.
        if (duration >= 0 && newPosition > duration) {
            // With duration 60,000 a request of 75,000 stores 60,000; a request of -500 stores 0.
            position = (int) duration;
        } else if (newPosition < 0){
            position = 0;
            playStartTime = System.currentTimeMillis();
        } else {
            position = newPosition;
        }
        playStartTime = System.currentTimeMillis();
        g.a.a_2.a("position set to %s", position);
    }

    private void loadVideo() {
        Toast.makeText(this, getString(R.string.toast_loading), Toast.LENGTH_LONG).show();
        // Position resets to 0 for the new stream; the clock that seekToPosition started is then
        // zeroed and the duration marked unknown.
        seekToPosition(0);
        videoView.setVideoPath(getIntent().getStringExtra("EXTRA_CHANNEL_URL"));
        playStartTime = 0;
        duration = -1;
    }

    private void setVideoListeners() {
        // Called from togglePlayback only in IDLE, and from onResume after onPause cleared the
        // listeners.
        if (videoView != null) {
            videoView.setOnPreparedListener(this);
            videoView.setOnErrorListener(this);
        } else {
            g.a.a_2.h("mVideoView is null");
        }
    }

    private void updateMetadata() {
        // The builder is captured by the image target below, so metadata reaches the session only
        // inside onResourceReady, once the 500 by 500 art bitmap has loaded.
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "data test ");
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, getIntent().getStringExtra("EXTRA_CHANNEL_NAME"));
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getIntent().getStringExtra("EXTRA_CHANNEL_NAME"));
        // Set up the album art

        com.bumptech.glide.Glide.with(this).load(Uri.parse("https://media.example/images/background.png"))
                .asBitmap().into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                        mediaSession.setMetadata(metadataBuilder.build());
                    }

                });
    }

    private void updatePlaybackState() {
        PlaybackState.Builder builder = new PlaybackState.Builder();
        builder.setActions(getPlaybackActions());
        int state;
        switch (playerState) {
            case PAUSED:
            case IDLE:
                state = PlaybackState.STATE_PAUSED;
                break;
            case PLAYING:
            default:
                state = PlaybackState.STATE_PLAYING;
                break;
        }
        builder.setState(state, position, 1);
        mediaSession.setPlaybackState(builder.build());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session first, then the layout, then views, since initViews finds views in the layout
        // and its metadata update writes to the session; togglePlayback(true) from IDLE then
        // attaches listeners and starts playback.
        initMediaSession();
        setContentView(R.layout.playback_controls);
        initViews();
        togglePlayback(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the session, detaches this activity's listeners from the view, then drops the
        // view reference.
        if (mediaSession != null) {
            mediaSession.release();
        }

        if (videoView != null) {
            try {
                videoView.setOnPreparedListener(null);
                videoView.setOnErrorListener(null);
            } catch (Exception e) {
                g.a.a_2.b("Unable to release video view!");
            }
            videoView = null;
        }
    }

    @Override
    public void onVisibleBehindCanceled() {
        togglePlayback(false);
        super.onVisibleBehindCanceled();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Swaps the video for the offline view, stops playback and returns to IDLE so the next
        // togglePlayback reattaches listeners; the failure is logged to analytics with the channel
        // name.
        videoView.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
        videoView.stopPlayback();
        playerState = PlayerState.IDLE;
        Toast.makeText(this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
        Bundle bundle = new Bundle();
        bundle.putString("channel_name", getIntent().getStringExtra("EXTRA_CHANNEL_NAME"));
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("tv_video_player_error", bundle);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suspends the player and drops the reference; while it is null, togglePlayback skips
        // videoView.pause in its pause branch and setVideoListeners only logs.
        if (videoView != null) {
            try {
                videoView.suspend();
                videoView.setOnPreparedListener(null);
                videoView.setOnErrorListener(null);
            } catch (Exception e) {
                g.a.a_2.b("Unable to release video view!");
            }
            videoView = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes back the view that onPause released and resumes it.
        videoView = findViewById(R.id.videoView);
        videoView.resume();
        // onResume also runs after onCreate on first launch, so the listeners togglePlayback set
        // are set again; after a pause this restores what onPause cleared.
        setVideoListeners();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }
}
