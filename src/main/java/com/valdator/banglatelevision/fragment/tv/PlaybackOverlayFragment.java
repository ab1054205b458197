/*
 * Shows a TV playback overlay: a controls row with one play/pause button and, once the channel
 * list arrives from the network, a row of channel cards. Play/pause clicks go to the activity's
 * MediaController transport controls. The controller's metadata and state reports come back
 * through MediaCallback, which updates the row's title, duration, image, position and button icon.
 * While playing, a Handler runnable advances the shown position and, when it reaches a positive
 * duration, asks the controller to play the next loaded channel, wrapping to the first. onAttach
 * registers the callback and onDetach removes it; onCreate starts the load, creates the handler
 * and builds the rows.
 */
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

import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.activity.tv.PlaybackActivity;
import com.valdator.banglatelevision.model.TvChannel;
import com.valdator.banglatelevision.network.ApiClient;
import com.valdator.banglatelevision.utils.ChannelPresenter;
import com.valdator.banglatelevision.utils.TvUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class PlaybackOverlayFragment extends PlaybackSupportFragment {

    /**
     * Top-level rows: the controls row at index 0 and, later, the channel row. onStop sets this to
     * null, which is why loadChannels checks it before adding the row.
     */
    private ArrayObjectAdapter rowsAdapter;
    private ArrayObjectAdapter primaryActionsAdapter;
    /**
     * Filled by loadChannels; its order defines the indices that currentIndex and playNextChannel
     * step through.
     */
    private ArrayList<TvChannel> channels = new ArrayList<>();
    private PlaybackControlsRow controlsRow;
    /**
     * Index in channels of the channel named by the launching intent; it stays 0 when no name
     * matches.
     */
    private int currentIndex;
    private PlaybackControlsRow.PlayPauseAction playPauseAction;
    private Handler handler;
    private MediaController.Callback mediaCallback = new MediaCallback();
    private Runnable progressRunnable;
    private MediaController mediaController;
    /**
     * Last state MediaCallback acted on: 0 at first, then only STATE_PLAYING or STATE_PAUSED.
     * Comparing against it makes each transition run once.
     */
    private int playbackState;
    /**
     * setupControlsRow hands whatever this holds at that moment to the controls row; a later
     * assignment in loadChannels does not change the row's item.
     */
    private TvChannel currentChannel;

    /**
     * Builds a ListRow headed by the related_movies string with one ChannelPresenter card per
     * loaded channel, appended after the controls row.
     */
    private void addRelatedRow() {
        ChannelPresenter presenter = new ChannelPresenter();
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenter);
        // Called by loadChannels once its answer is in, so the row holds the loaded channels.
        for (TvChannel channel : channels) {
            listRowAdapter.add(channel);
        }
        HeaderItem headerItem = new HeaderItem(0, getString(R.string.related_movies));
        rowsAdapter.add(new ListRow(headerItem, listRowAdapter));

    }

    /**
     * Creates the controls row for currentChannel, adds it as the first row, zeroes its progress
     * and gives it one primary action, the play/pause button. It needs rowsAdapter to exist
     * already.
     */
    private void setupControlsRow() {
        final ControlButtonPresenterSelector controlButtonPresenterSelector = new ControlButtonPresenterSelector();
        controlsRow = new PlaybackControlsRow(currentChannel);
        rowsAdapter.add(controlsRow);

        // resetProgress notifies index 0, so it must run after the controls row has been added as
        // the first row.
        resetProgress();

        primaryActionsAdapter = new ArrayObjectAdapter(controlButtonPresenterSelector);
        controlsRow.setPrimaryActionsAdapter(primaryActionsAdapter);
        playPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        primaryActionsAdapter.add(playPauseAction);
    }

    /**
     * Fetches the channel list asynchronously. On success it appends the list, picks the channel
     * whose name equals the intent's EXTRA_CHANNEL_NAME, and adds the channel row. A failure or an
     * empty body shows a long toast.
     */
    private void loadChannels() {
        ApiClient.getInstance().getService().fetchChannels("API_SECRET_PLACEHOLDER").enqueue(new retrofit2.Callback<List<TvChannel>>() {
            @Override
            public void onFailure(retrofit2.Call<List<TvChannel>> call, Throwable t) {
                // With the fragment detached getActivity() is null, and the toast and getString
                // would have no context.
                if (getActivity() == null) return;
                g.a.a_2.d(t, "getTVChannelList");
                Toast.makeText(getActivity(), getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(retrofit2.Call<List<TvChannel>> call, Response<List<TvChannel>> response) {
                if (getActivity() == null) return;
                if (response.body() != null) {
                    channels.addAll(response.body());
                    // set current channel
                    for (int i = 0; i < channels.size(); i++) {
                        TvChannel ch = channels.get(i);
                        // The loop does not break, so if several channels share the name, the last
                        // one wins.
                        if (TextUtils.equals(ch.getChannelName(), getActivity().getIntent().getStringExtra("EXTRA_CHANNEL_NAME"))) {
                            currentChannel = ch;
                            currentIndex = i;
                        }
                    }
                    // rowsAdapter is null after onStop; the channel list is still kept, but no row
                    // is added.
                    if (rowsAdapter != null) addRelatedRow();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Tick length for the progress bar: controlsRow.getDuration() spread over the view width, at least 16
     * ms. Example: 3,600,000 / 1920 px = 1875 ms; 10,000 / 1920 = 5, raised to 16. Falls back to
     * 1000 ms with no view or with getDuration() of 0 or less.
     */
    private long getProgressInterval() {
        long interval = 1000;
        if (getView() != null && 0 < controlsRow.getDuration()) {
            interval = Math.max(16, controlsRow.getDuration() / getView().getWidth());
        }
        return interval;
    }

    /**
     * Moves to the next channel cyclically and asks the controller to play its id, with the auto
     * flag in the extras under "auto_play". Example: with 5 channels and currentIndex 4, the index
     * becomes 5 and is reset to 0.
     */
    private void playNextChannel(boolean auto) {
        // With no channels loaded (a failed load) there is none to move on to.
        if (channels.isEmpty()) return;
        if (++currentIndex >= channels.size()) currentIndex = 0;
        Bundle b = new Bundle();
        b.putBoolean("auto_play", auto);
        // mark as paused so the next playing state restarts progress updates
        if (auto) playbackState = PlaybackState.STATE_PAUSED;
        mediaController.getTransportControls().playFromMediaId(channels.get(currentIndex).getId(), b);
    }


    /**
     * Tells the adapter that the action's slot changed, so its icon is redrawn; an action not in
     * the adapter is ignored.
     */
    private void refreshRow(Action action) {
        if (primaryActionsAdapter.indexOf(action) >= 0)
            primaryActionsAdapter.notifyArrayItemRangeChanged(primaryActionsAdapter.indexOf(action), 1);
    }

    /**
     * Maps PlaybackControlsRow to a controls presenter using ChannelDescriptionPresenter, and
     * ListRow to ListRowPresenter. It then creates rowsAdapter, adds the controls row and installs
     * the adapter, in that order.
     */
    private void setupAdapter() {
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        PlaybackControlsRowPresenter controlsRowPresenter = new PlaybackControlsRowPresenter(new ChannelDescriptionPresenter());

        controlsRowPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            /**
             * Toggles playback when the play/pause action is clicked and refreshes clicked multi actions.
             */
            @Override
            public void onActionClicked(Action action) {
                if (mediaController != null) {
                    // Play or pause depending on the action's current index.
                    if (action.getId() == playPauseAction.getId()) {
                        // INDEX_PLAY on the button means playback is paused, so the click requests
                        // play. The button's index flips later, in onPlaybackStateChanged, not
                        // here.
                        setPlaying(playPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.INDEX_PLAY);
                    }
                }

                // Runs even without a controller, so multi-action buttons always redraw after a
                // click.
                if (action instanceof PlaybackControlsRow.MultiAction) {
                    refreshRow(action);
                }
            }
        });
        presenterSelector.addClassPresenter(PlaybackControlsRow.class, controlsRowPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setupControlsRow();
        setAdapter(rowsAdapter);
    }

    /**
     * Creates a runnable only when none is pending, so repeated calls never stack ticks. Each tick
     * adds the interval to the position. Example: duration 60,000 ms on a 1920 px view gives 31 ms
     * ticks; from 59,990 the position becomes 60,021, which is at least 60,000, so updates stop
     * and the next channel plays.
     */
    private void startProgressUpdates() {
        if (progressRunnable == null) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    long interval = getProgressInterval();
                    long newPosition = controlsRow.getCurrentPosition() + interval;

                    final long duration = controlsRow.getDuration();

                    controlsRow.setCurrentPosition(newPosition);
                    // The buffered mark is kept 10,000 ms ahead of the estimated position.
                    controlsRow.setBufferedPosition(newPosition + (10 * 1000));

                    // With a duration of 0 or less the end is never reached, and ticks repeat
                    // every 1000 ms.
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

    /**
     * Removes the pending tick and clears the field, so the next startProgressUpdates builds a
     * fresh runnable.
     */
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

    /**
     * Writes the title into the displayed TvChannel's name and the subtitle into its homepage
     * field. It sets the duration that getProgressInterval and the end check read, so a duration
     * of 0 turns off auto-advance. Then it loads the icon.
     */
    private void updateMetadata(String title, String content, String imageUri, long duration) {
        if (controlsRow.getItem() != null) {
            TvChannel channel = (TvChannel) controlsRow.getItem();
            channel.setChannelName(title);
            channel.setChannelHomepage(content);
        }
        controlsRow.setDuration(duration);
        loadBackground(imageUri);
    }

    /**
     * Zeroes both marks and notifies index 0, which holds the controls row.
     */
    private void resetProgress() {
        controlsRow.setCurrentPosition(0);
        controlsRow.setBufferedPosition(0);
        rowsAdapter.notifyArrayItemRangeChanged(0, 1);
    }

    /**
     * Loads imageUri through Glide, center-cropped at 150 by 240, into the controls row image,
     * then notifies every row to redraw.
     */
    private void loadBackground(String imageUri) {
        // Guards image loads started after getActivity() has gone null.
        if (getActivity() == null) return;
        com.bumptech.glide.DrawableTypeRequest<String> requestBuilder = com.bumptech.glide.Glide.with(getActivity())
                .load(imageUri);
        requestBuilder.centerCrop();

        requestBuilder.into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(150, 240) {
            @Override
            public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                controlsRow.setImageDrawable(resource);
                rowsAdapter.notifyArrayItemRangeChanged(0, rowsAdapter.size());
            }
        });
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so callbacks stop once this runs.
        if (mediaController != null) {
            Log.d("PlaybackOverlayFragment", "unregister callback of mediaController");
            mediaController.unregisterCallback(mediaCallback);
        }
        super.onDetach();
    }

    @Override
    public void onStop() {
        // Stopping ticks here keeps the runnable from moving the row while the fragment is
        // stopped. With rowsAdapter null, a late channel response adds no row.
        stopProgressUpdates();
        rowsAdapter = null;
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // setup media control
        mediaController = getActivity().getMediaController();
        Log.d("PlaybackOverlayFragment", "register callback of mediaController");
        // From here on, controller updates arrive in MediaCallback.
        mediaController.registerCallback(mediaCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(PlaybackOverlayFragment.class.getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        // Starts each creation with an empty list before the asynchronous load appends to it.
        channels = new ArrayList<>();
        loadChannels();
        // Built with no looper argument in onCreate, so progress ticks run on the main thread.
        handler = new Handler();

        setBackgroundType(BG_LIGHT);
        // The overlay stays up until playback starts; MediaCallback turns auto-hide on when
        // playing and off when paused.
        setControlsOverlayAutoHideEnabled(false);
        setupAdapter();
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                          RowPresenter.ViewHolder rowViewHolder, Row row) {

                if (item instanceof TvChannel) {
                    Log.i(PlaybackOverlayFragment.class.getSimpleName(), "onItemSelected: " + ((TvChannel) item).getChannelName()
                            + " row " + row);
                }


            }
        });

        setOnItemViewClickedListener(new PlaybackOverlayFragment.ChannelClickListener());
    }

    /**
     * If the network is available, a tapped channel card starts PlaybackActivity with the
     * channel's URL and name. It also logs a tv_channel_click analytics event with the name and
     * finishes the current activity. Without network nothing happens.
     */
    private final class ChannelClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                      RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof TvChannel) {
                if (TvUtils.isNetworkAvailable(getActivity())) {
                    Intent intent = new Intent(getActivity(), PlaybackActivity.class);
                    TvChannel channel = (TvChannel) item;
                    intent.putExtra("EXTRA_CHANNEL_URL", channel.getChannelUrl());
                    intent.putExtra("EXTRA_CHANNEL_NAME", channel.getChannelName());
                    getActivity().startActivity(intent);

                    Bundle bundle = new Bundle();
                    bundle.putString("channel_name", channel.getChannelName());
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("tv_channel_click", bundle);
                    getActivity().finish();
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
            // Runs only on entering the playing state: it starts ticks, hides the overlay, enables
            // auto-hide and switches the button to its pause icon. Repeated PLAYING reports skip
            // this block but still update the position below.
            if (state.getState() == PlaybackState.STATE_PLAYING && playbackState != PlaybackState.STATE_PLAYING) {
                playbackState = PlaybackState.STATE_PLAYING;
                startProgressUpdates();
                hideControlsOverlay(true);
                setControlsOverlayAutoHideEnabled(true);
                playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE);
                playPauseAction.setIcon(playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE));
                refreshRow(playPauseAction);
            } else if (state.getState() == PlaybackState.STATE_PAUSED && playbackState != PlaybackState.STATE_PAUSED) {
                playbackState = PlaybackState.STATE_PAUSED;
                stopProgressUpdates();

                setControlsOverlayAutoHideEnabled(false);
                playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY);
                playPauseAction.setIcon(playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY));
                refreshRow(playPauseAction);
            }

            // On every state report, the controller's position, cast to int, replaces the
            // runnable's running estimate.
            int position = (int) state.getPosition();
            controlsRow.setCurrentPosition(position);
            controlsRow.setBufferedPosition(position + (10 * 1000));
        }
    }

    /**
     * Binds the controls row's item, cast to TvChannel, as the title, with a fixed subtitle
     * string.
     */
    static class ChannelDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

        @Override
        protected void onBindDescription(ViewHolder viewHolder, Object item) {
            final TvChannel channel = (TvChannel) item;
            viewHolder.getTitle().setText(channel.getChannelName());
            viewHolder.getSubtitle().setText("by Bangla Television");
        }
    }

}
