package com.valdator.banglatelevision.fragment.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valdator.banglatelevision.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Plays ARG_CHANNEL_URL with ExoPlayer, following audio focus changes and pausing when audio
 * output becomes noisy.
 */
public class ExoPlayerFragment extends Fragment {

    private static final float VOLUME_DUCK = 0.2f;
    private static final float VOLUME_NORMAL = 1.0f;
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;
    // we don't have audio focus, and can't duck (play at a low volume)
    // we don't have focus, but can duck (play at a low volume)
    // we have full audio focus

    private final ExoPlayerFragment.PlayerEventListener playerListener = new ExoPlayerFragment.PlayerEventListener();
    private SimpleExoPlayer player;
    private AudioManager audioManager;
    /**
     * Starts without focus, so configurePlayerState pauses until focus is granted.
     */
    private int audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    private boolean resumeOnFocus;
    // Filter for becoming noisy events
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    // Whether the noisy receiver is currently registered
    private boolean receiverRegistered;

    // Listener that handles focus changes
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    g.a.a_2.a("onAudioFocusChange. focusChange=", focusChange);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            audioFocusState = AUDIO_FOCUSED;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Lost focus for a short time, but it's ok to keep playing
                            // at an attenuated level
                            audioFocusState = AUDIO_NO_FOCUS_CAN_DUCK;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost focus for a short time, but we have to stop
                            // playback. Remember whether we were playing.
                            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            // Only a transient loss records whether playback was running; a
                            // permanent loss leaves resumeOnFocus as it was.
                            resumeOnFocus = null != player && player.getPlayWhenReady();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lost focus for an unbounded amount of time
                            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                            break;
                    }
                    // configurePlayerState dereferences player when focus allows playing, so it
                    // runs only while one exists.
                    if (null != player)
                        configurePlayerState();
                }
            };

    // Pauses playback when the audio output becomes noisy, e.g. when headphones are unplugged.
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, but the check keeps other intents
            // from pausing playback.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                g.a.a_2.h("Headphones disconnected.");
                // Pause the playback
                if (shouldBePlaying())
                    pausePlayback();
            }
        }
    };

    @SuppressWarnings("WeakerAccess")
    public ExoPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Reconfigures the player according to audio focus settings. If we have focus,
     * it will play normally; if we don't have focus, it will either pause the player or
     * set it to a low volume, depending on what is allowed by the current focus settings. This method
     * assumes player != null, so if you are calling it, you have to do so from a context where you
     * are sure this is the case.
     */
    private void configurePlayerState() {
        g.a.a_2.a("configurePlayerState. mCurrentAudioFocusState=", audioFocusState);
        if (AUDIO_NO_FOCUS_NO_DUCK == audioFocusState) {
            // We don't have audio focus and can't duck, so we have to pause
            pausePlayback();
        } else {
            // The noisy receiver is registered whenever playback is allowed, at full or ducked
            // volume.
            registerNoisyReceiver();
            if (AUDIO_NO_FOCUS_CAN_DUCK == audioFocusState) {
                // We're permitted to play, but only if we 'duck', ie: play softly
                player.setVolume(VOLUME_DUCK);
            } else {
                player.setVolume(VOLUME_NORMAL);
            }

            // If we were playing when we lost focus, we need to resume playing.
            if (resumeOnFocus) {
                player.setPlayWhenReady(true);
                resumeOnFocus = false;
            }
        }
    }

    private void giveUpAudioFocus() {
        g.a.a_2.a("giveUpAudioFocus");
        // The state is reset only when the system accepts abandoning focus.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(focusChangeListener)) {
            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    private boolean shouldBePlaying() {
        // A pending resume counts as playing, so a noisy event during a transient focus loss still
        // pauses.
        return resumeOnFocus || (null != player && player.getPlayWhenReady());
    }

    public static ExoPlayerFragment newInstance(String channelUrl) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putString("ARG_CHANNEL_URL", channelUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also unregisters the noisy receiver; configurePlayerState registers it again once playback
     * is allowed.
     */
    private void pausePlayback() {
        if (null != player)
            player.setPlayWhenReady(false);
        releaseResources(false);
        unregisterNoisyReceiver();
    }

    private void registerNoisyReceiver() {
        // The flag prevents double registration and unregistering a receiver that is not
        // registered, which Android rejects with an exception.
        if (!receiverRegistered) {
            getActivity().registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Releases the player and detaches its listener.
     *
     * @param releasePlayer Indicates whether we should release the player.
     */
    private void releaseResources(boolean releasePlayer) {
        g.a.a_2.a("releaseResources. releasePlayer=", releasePlayer);
        // With false nothing is released; with true the player is dropped, so onResume builds a fresh
        // one next time.
        if (releasePlayer) {
            if (null != player) {
                player.release();
                player.removeListener(playerListener);
                player = null;
                resumeOnFocus = false;
            }
        }
    }

    private void tryToGetAudioFocus() {
        g.a.a_2.a("tryToGetAudioFocus");
        // Requests lasting focus on the music stream; a refusal leaves the no-focus state, so
        // configurePlayerState pauses.
        int result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = AUDIO_FOCUSED;
            g.a.a_2.e("AUDIO_FOCUSED");
        } else {
            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
            g.a.a_2.h("AUDIO_NO_FOCUS_NO_DUCK");
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Focus and receiver are released before the player, so no focus or noisy callback acts on
        // a player being torn down.
        giveUpAudioFocus();
        unregisterNoisyReceiver();
        releaseResources(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set so the resume branch of configurePlayerState runs at the end of this method.
        resumeOnFocus = true;
        audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        tryToGetAudioFocus();
        registerNoisyReceiver();

        // An existing player is reused and only gets a new media source.
        if (null == player) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            DefaultLoadControl loadControl = new DefaultLoadControl();
            // Create the player
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());
            player = new SimpleExoPlayer.Builder(getContext(), renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            player.addListener(playerListener);
        }

        com.google.android.exoplayer2.audio.AudioAttributes.Builder builder = new com.google.android.exoplayer2.audio.AudioAttributes.Builder();
        builder.setContentType(C.CONTENT_TYPE_MUSIC);
        builder.setUsage(C.USAGE_MEDIA);
        com.google.android.exoplayer2.audio.AudioAttributes audioAttributes = builder.build();

        player.setAudioAttributes(audioAttributes, false);

        // Looked up in the host activity, not this fragment's view, so the activity layout must
        // contain exo_video_view.
        PlayerView playerView = getActivity().findViewById(R.id.exo_video_view);
        playerView.setPlayer(player);

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getActivity(), com.google.android.exoplayer2.util.Util.getUserAgent(getActivity(), "Bangla Television"), null);

        com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
        ProgressiveMediaSource.Factory mediaSourceBuilder = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
        ProgressiveMediaSource mediaSource = mediaSourceBuilder.createMediaSource(Uri.parse(getArguments().getString("ARG_CHANNEL_URL")));
        g.a.a_2.a("URL: " + getArguments().getString("ARG_CHANNEL_URL"));
        // Prepare the player with the media source.
        player.prepare(mediaSource);
        // Runs after prepare so the focus result decides whether the prepared source plays, ducks or
        // pauses.
        configurePlayerState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exo_player, container, false);
    }

    private final class PlayerEventListener implements Player.EventListener {
        /**
         * Called when the playback state changes.
         *
         * @param playWhenReady Whether playback will proceed when ready.
         * @param playbackState The new playback state.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    g.a.a_2.a("STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    g.a.a_2.a("STATE_BUFFERING");
                    break;
                case Player.STATE_READY:
                    // The player is able to immediately play from its current position. The player will be playing if
                    // getPlayWhenReady() is true, and paused otherwise.
                    g.a.a_2.a("STATE_READY");
                    // The host may be gone when the callback arrives, so logging is skipped then.
                    if (null != ExoPlayerFragment.this.getActivity()) {
                        Bundle bundle = new Bundle();
                        // The channel name is fixed to "Sports Radio" whatever URL is playing.
                        bundle.putString("channel_name", "Sports Radio");
                        FirebaseAnalytics.getInstance(ExoPlayerFragment.this.getActivity()).logEvent("channel_prepared", bundle);
                    }
                    break;
                case Player.STATE_ENDED:
                    g.a.a_2.a("STATE_ENDED");
                    break;
            }
        }

        /**
         * Called in case of playback error.
         *
         * @param e The error.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Bundle bundle = new Bundle();
            bundle.putString("channel_name", "Sports Radio");
            String cause;
            // The message comes from the cause matching the error type; any other type logs the
            // exception's own string.
            switch (e.type) {
                case ExoPlaybackException.TYPE_RENDERER:
                    cause = e.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_SOURCE:
                    cause = e.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    cause = e.getUnexpectedException().getMessage();
                    break;
                default:
                    cause = "Unknown: " + e;
            }
            bundle.putString("error_cause", cause);
            FirebaseAnalytics.getInstance(ExoPlayerFragment.this.getActivity()).logEvent("channel_error", bundle);
            g.a.a_2.b("ExoPlayer error: what=" + cause);
        }
    }

}
