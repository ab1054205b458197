package com.valdator.banglatelevision.fragment.tv;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.app.m;
import androidx.leanback.widget.c1;
import androidx.leanback.widget.e0;
import androidx.leanback.widget.f0;
import androidx.leanback.widget.f1;
import androidx.leanback.widget.i;
import androidx.leanback.widget.j0;
import androidx.leanback.widget.k;
import androidx.leanback.widget.n0;
import androidx.leanback.widget.o0;
import androidx.leanback.widget.t0;
import androidx.leanback.widget.u;
import androidx.leanback.widget.u0;
import androidx.leanback.widget.x0;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.activity.tv.PlaybackActivity;
import com.valdator.banglatelevision.model.TvChannel;
import com.valdator.banglatelevision.network.ApiClient;
import com.valdator.banglatelevision.utils.ChannelPresenter;
import com.valdator.banglatelevision.utils.TvUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.q;

public class PlaybackOverlayFragment extends m {

    private androidx.leanback.widget.c_2 rowsAdapter;
    private androidx.leanback.widget.c_2 relatedRowsAdapter;
    private ArrayList<TvChannel> channels = new ArrayList<>();
    private t0 controlsRow;
    /**
     * Position in channels of currentChannel, and the base that playNextChannel steps from.
     */
    private int currentIndex;
    private t0.d_2 controlsPresenter;
    private Handler handler;
    private MediaController.Callback mediaCallback = new MediaCallback();
    private Runnable progressRunnable;
    private MediaController mediaController;
    /**
     * Last state acted on, so repeated PLAYING or PAUSED callbacks don't restart or stop progress
     * updates twice.
     */
    private int playbackState;
    private TvChannel currentChannel;

    private void addRelatedRow() {
        ChannelPresenter presenter = new ChannelPresenter();
        androidx.leanback.widget.c_2 listRowAdapter = new androidx.leanback.widget.c_2(presenter);
        // Copies whatever channels holds at call time; later additions from loadChannels are not
        // reflected in this row.
        for (TvChannel movie : channels) {
            listRowAdapter.q(movie);
        }
        u headerItem = new u(0, U(R.string.related_movies));
        rowsAdapter.q(new e0(headerItem, listRowAdapter));

    }

    private void setupControlsRow() {
        final k secondaryActionsAdapter = new k();
        controlsRow = new t0(currentChannel);
        rowsAdapter.q(controlsRow);

        resetProgress();

        relatedRowsAdapter = new androidx.leanback.widget.c_2(secondaryActionsAdapter);
        controlsRow.v(relatedRowsAdapter);
        controlsPresenter = new t0.d_2(t());
        relatedRowsAdapter.q(controlsPresenter);
    }

    private void loadChannels() {
        ApiClient.getInstance().getService().getChannels("API_SECRET_PLACEHOLDER").W(new retrofit2.d_2<List<TvChannel>>() {
            @Override
            public void a(retrofit2.b_2<List<TvChannel>> call, Throwable t) {
                if (t() == null) return;
                g.a.a_2.d(t, "getTVChannelList");
                Toast.makeText(t(), U(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
            }

            @Override
            public void b(retrofit2.b_2<List<TvChannel>> call, q<List<TvChannel>> response) {
                if (t() == null) return;
                if (response.a() != null) {
                    channels.addAll(response.a());
                    // set current channel
                    for (int i = 0; i < channels.size(); i++) {
                        TvChannel ch = channels.get(i);
                        if (TextUtils.equals(ch.getChannelName(), t().getIntent().getStringExtra("EXTRA_CHANNEL_NAME"))) {
                            currentChannel = ch;
                            currentIndex = i;
                        }
                    }
                } else {
                    Toast.makeText(t(), U(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Tick length for the progress bar: controlsRow.i() spread over the view width, at least 16
     * ms. Example: 3,600,000 / 1920 px = 1875 ms; 10,000 / 1920 = 5, raised to 16. Falls back to
     * 1000 ms with no view or with i() of 0 or less.
     */
    private long getProgressInterval() {
        long interval = 1000;
        if (Y() != null && 0 < controlsRow.i()) {
            interval = Math.max(16, controlsRow.i() / Y().getWidth());
        }
        return interval;
    }

    private void playNextChannel(boolean auto) {
        // Wraps to the first channel after the last.
        if (++currentIndex >= channels.size()) currentIndex = 0;
        Bundle b = new Bundle();
        b.putBoolean("auto_play", auto);
        // mark as paused so the next playing state restarts progress updates
        if (auto) playbackState = PlaybackState.STATE_PAUSED;
        mediaController.getTransportControls().playFromMediaId(channels.get(currentIndex).getId(), b);
    }


    private void refreshRow(androidx.leanback.widget.b_2 controlsRow) {
        if (relatedRowsAdapter.s(controlsRow) >= 0)
            relatedRowsAdapter.t(relatedRowsAdapter.s(controlsRow), 1);
        else if (relatedRowsAdapter.s(controlsRow) >= 0)
            relatedRowsAdapter.t(relatedRowsAdapter.s(controlsRow), 1);
    }

    private void setupAdapter() {
        i presenterSelector = new i();

        u0 filmPlayPauseRowPresenter = new u0(new ChannelDescriptionPresenter());

        filmPlayPauseRowPresenter.P(new j0() {
            /**
             * Toggles playback when the play/pause action is clicked and refreshes clicked multi actions.
             */
            @Override
            public void a(androidx.leanback.widget.b_2 row) {
                if (mediaController != null) {
                    // Play or pause depending on the action's current index.
                    if (row.c() == controlsPresenter.c()) {
                        setPlaying(controlsPresenter.k() == 0);
                    }
                }

                if (row instanceof t0.b_2) {
                    androidx.leanback.widget.b_2 ctrlRow = row;
                    refreshRow(ctrlRow);
                }
            }
        });
        presenterSelector.c(t0.class, filmPlayPauseRowPresenter);
        presenterSelector.c(e0.class, new f0());

        rowsAdapter = new androidx.leanback.widget.c_2(presenterSelector);
        setupControlsRow();
        addRelatedRow();
        Z1(rowsAdapter);
    }

    private void startProgressUpdates() {
        // At most one runnable is posted at a time; stopProgressUpdates nulls it so the next call
        // can create a fresh one.
        if (progressRunnable == null) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    long interval = getProgressInterval();
                    // Position is advanced locally by one tick, not read from the player, between
                    // state callbacks.
                    long newPosition = controlsRow.f() + interval;

                    final long duration = controlsRow.i();

                    // updateVideoProgress
                    controlsRow.r(newPosition);
                    // The secondary value is kept 10,000 ms ahead of the position.
                    controlsRow.q(newPosition + (10 * 1000));

                    // A duration of 0 never ends the loop; only a positive duration that has been
                    // reached moves on to the next channel.
                    if (duration > 0 && duration <= newPosition) {
                        stopProgressUpdates();
                        playNextChannel(true);
                    } else {
                        handler.postDelayed(this, interval);
                    }
                }
            };
            handler.postDelayed(progressRunnable, getProgressInterval());
        }
    }

    private void stopProgressUpdates() {
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    private void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            mediaController.getTransportControls().play();
        } else {
            mediaController.getTransportControls().pause();
        }
    }

    private void updateMetadata(String title, String content, String imageUri, long duration) {
        if (controlsRow.k() != null) {
            TvChannel movie = (TvChannel) controlsRow.k();
            movie.setChannelName(title);
            movie.setChannelHomepage(content);
        }
        controlsRow.s(duration);
        loadBackground(imageUri);
    }

    private void resetProgress() {
        controlsRow.r(0);
        controlsRow.q(0);
        // Assumes the controls row sits at index 0 of rowsAdapter, as setupControlsRow adds it
        // first.
        rowsAdapter.t(0, 1);
    }

    private void loadBackground(String imageUri) {
        // Guards image loads started after t() has gone null.
        if (t() == null) return;
        b.b.a.d_2<String> requestBuilder = b.b.a.g_2.v(t())
                .u(imageUri);
        requestBuilder.u();

        requestBuilder.m(new b.b.a.r.h.g_2<b.b.a.n.k.e.b_2>(150, 240) {
            @Override
            public void c(b.b.a.n.k.e.b_2 resource, b.b.a.r.g.c_2<? super b.b.a.n.k.e.b_2> glideAnimation) {
                controlsRow.t(resource);
                // Notifies every row, not just the controls row, after the background image
                // arrives.
                rowsAdapter.t(0, rowsAdapter.n());
            }
        });
    }

    @Override
    public void A0() {
        // Pairs with the registration in p0, so callbacks stop once this runs.
        if (mediaController != null) {
            Log.d("PlaybackOverlayFragment", "unregister callback of mediaController");
            mediaController.unregisterCallback(mediaCallback);
        }
        super.A0();
    }

    @Override
    public void Q0() {
        // Removes the pending tick before the adapter it updates is dropped.
        stopProgressUpdates();
        rowsAdapter = null;
        super.Q0();
    }

    @Override
    public void p0(Context context) {
        super.p0(context);

        // setup media control
        mediaController = t().getMediaController();
        Log.d("PlaybackOverlayFragment", "register callback of mediaController");
        mediaController.registerCallback(mediaCallback);
    }

    @Override
    public void s0(Bundle savedInstanceState) {
        Log.i(PlaybackOverlayFragment.class.getSimpleName(), "onCreate");
        super.s0(savedInstanceState);

        // Reset before the load so a recreated fragment does not append a second copy of the list.
        channels = new ArrayList<>();
        loadChannels();
        // Must exist before any progress update is posted.
        handler = new Handler();

        a2(2);
        c2(false);
        // Runs before the channel response arrives.
        setupAdapter();
        e2(new o0() {
            @Override
            public void a(x0.a_2 itemViewHolder, Object item,
                          f1.b_2 rowViewHolder, c1 row) {

                if (item instanceof TvChannel) {
                    Log.i(PlaybackOverlayFragment.class.getSimpleName(), "onItemSelected: " + ((TvChannel) item).getChannelName()
                            + " row " + row);
                }


            }
        });

        d2(new PlaybackOverlayFragment.ChannelClickListener());
    }

    private final class ChannelClickListener implements n0 {
        @Override
        public void a(x0.a_2 itemViewHolder, Object item,
                      f1.b_2 rowViewHolder, c1 row) {
            if (item instanceof TvChannel) {
                if (TvUtils.isNetworkAvailable(t())) {
                    Intent intent = new Intent(t(), PlaybackActivity.class);
                    TvChannel channel = (TvChannel) item;
                    intent.putExtra("EXTRA_CHANNEL_URL", channel.getChannelUrl());
                    // The new playback screen matches this name in loadChannels to pick its
                    // current channel.
                    intent.putExtra("EXTRA_CHANNEL_NAME", channel.getChannelName());
                    t().startActivity(intent);

                    Bundle bundle = new Bundle();
                    bundle.putString("channel_name", channel.getChannelName());
                    FirebaseAnalytics.getInstance(t()).a("tv_channel_click", bundle);
                    // Playback is replaced, not stacked: this screen finishes after starting the
                    // new one.
                    t().finish();
                }
            }
        }
    }

    private class MediaCallback extends MediaController.Callback {

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            g.a.a_2.a("received update of media metadata");
            updateMetadata(metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
                    metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
                    metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI),
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
            );
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            g.a.a_2.a("playback state changed: " + state.getState());
            // The comparison with playbackState lets only a real transition start updates;
            // playNextChannel sets PAUSED so the next PLAYING passes.
            if (state.getState() == PlaybackState.STATE_PLAYING && playbackState != PlaybackState.STATE_PLAYING) {
                playbackState = PlaybackState.STATE_PLAYING;
                startProgressUpdates();
                S1(true);
                c2(true);
                controlsPresenter.m(1);
                controlsPresenter.f(controlsPresenter.j(1));
                refreshRow(controlsPresenter);
            } else if (state.getState() == PlaybackState.STATE_PAUSED && playbackState != PlaybackState.STATE_PAUSED) {
                playbackState = PlaybackState.STATE_PAUSED;
                stopProgressUpdates();

                c2(false);
                controlsPresenter.m(0);
                controlsPresenter.f(controlsPresenter.j(0));
                refreshRow(controlsPresenter);
            }

            // Written on every callback, transition or not, resyncing the locally advanced
            // position.
            int position = (int) state.getPosition();
            controlsRow.r(position);
            controlsRow.q(position + (10 * 1000));
        }
    }

    static class ChannelDescriptionPresenter extends androidx.leanback.widget.a_2 {

        @Override
        protected void k(a_3 viewHolder, Object item) {
            // Cast assumes every item shown by this presenter is a TvChannel.
            final TvChannel channel = (TvChannel) item;
            viewHolder.e().setText(channel.getChannelName());
            viewHolder.d().setText("by Bangla Television");
        }
    }

}
