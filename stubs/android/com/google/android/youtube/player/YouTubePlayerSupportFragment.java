// Stand-in for the YouTube Android Player API: never published to a registry; a renderer and another app, so the player only records and shows the cued id.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;
    private Player player;
    private boolean restored;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        deliverPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated from saved state hands its next player on as restored.
        restored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPlayer();
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }

    private void deliverPlayer() {
        if (listener == null || getView() == null) {
            return;
        }
        if (player != null) {
            player.release();
        }
        player = new Player((TextView) getView());
        YouTubePlayer.OnInitializedListener initializedListener = listener;
        listener = null;
        // Initialization always succeeds in this stub, while the library can report
        // onInitializationFailure, for example with SERVICE_MISSING.
        initializedListener.onInitializationSuccess(this, player, restored);
    }

    private static final class Player implements YouTubePlayer {
        private final TextView view;
        private boolean released;

        Player(TextView view) {
            this.view = view;
        }

        @Override
        public void cueVideo(String videoId) {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
            // Cueing only writes the id as text here, where the library loads the video into its
            // player view.
            view.setText(videoId);
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
