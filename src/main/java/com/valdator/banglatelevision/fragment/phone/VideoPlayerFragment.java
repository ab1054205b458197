package com.valdator.banglatelevision.fragment.phone;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.valdator.banglatelevision.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Plays a station URL in a VideoView, swaps to an offline view on error, and logs analytics events
 * for both outcomes.
 */
public class VideoPlayerFragment extends Fragment {

    private VideoView videoView;
    private LinearLayout offlineView;
    private boolean retainVideo;

    @SuppressWarnings("WeakerAccess")
    public VideoPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Station URL.
     * @param param2 Station name.
     * @return A new instance of fragment VideoPlayerFragment.
     */
    public static VideoPlayerFragment newInstance(String param1, String param2) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        // These keys are read back by onStart, onActivityCreated and both playback listeners.
        args.putString("ARG_STATION_URL", param1);
        args.putString("ARG_STATION_NAME", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * Loads the given URL into the video view and starts playback once it is prepared.
     * Closes the activity when there is no URL or no video view.
     */
    private void startPlayback(String url) {
        // A null or empty URL, or a view that was never inflated or already released, closes the
        // host activity instead.
        if (!TextUtils.isEmpty(url) && null != videoView) {
            Toast.makeText(getActivity(), getString(R.string.toast_loading), Toast.LENGTH_LONG).show();
            g.a.a_2.a("Setting video path: " + url);
            videoView.setVideoPath(url);
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The offline view stays visible until the stream is actually prepared.
                    offlineView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.requestFocus();
                    videoView.start();

                    // The "TEST_CHANNEL" name switches logging to separate test events keyed by
                    // URL instead of channel name.
                    if (TextUtils.equals(getArguments().getString("ARG_STATION_NAME"), "TEST_CHANNEL")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("channel_url", getArguments().getString("ARG_STATION_URL"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("test_stream_success", bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("channel_name", getArguments().getString("ARG_STATION_NAME"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("channel_prepared", bundle);
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    videoView.setVisibility(View.GONE);
                    offlineView.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                    Bundle bundle = new Bundle();
                    if (TextUtils.equals(getArguments().getString("ARG_STATION_NAME"), "TEST_CHANNEL")) {
                        bundle.putString("channel_url", getArguments().getString("ARG_STATION_URL"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("test_stream_error", bundle);
                    } else {
                        bundle.putString("channel_name", getArguments().getString("ARG_STATION_NAME"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("video_player_error", bundle);
                    }
                    // Returning true marks the error as handled, so the VideoView does not also
                    // call its completion listener.
                    return true;
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_try_again), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Detaches both listeners and drops the view reference, once the view itself is destroyed.
     */
    private void releasePlayer() {
        if (null != videoView) {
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
    public void onStart() {
        super.onStart();
        String url = getArguments().getString("ARG_STATION_URL");
        startPlayback(url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view, not at a stop, so onStart plays the kept view again.
        // The player is kept only when retainVideo is true.
        if (!retainVideo)
            releasePlayer();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the host window's screen on during playback; nothing in this class clears the
        // flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only the log line is skipped when arguments are missing or empty.
        if (getArguments() != null && !getArguments().isEmpty()) {
            g.a.a_2.a("Loading URL: " + getArguments().getString("ARG_STATION_URL"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's XML layout parameters are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_broadcast, null);

        offlineView = view.findViewById(R.id.llOfflineView);
        videoView = view.findViewById(R.id.surface_view);

        return view;
    }
}
