/*
 * Shows a list of videos stored as a JSON array in the private "PREFERENCE_BANGLA_TV" preferences,
 * with the key chosen by the tag that newInstance puts in the arguments. onCreateView inflates the
 * list and makes this fragment its click listener. onActivityCreated then parses the stored JSON,
 * reverses it and sets the adapter, but only when TvUtils reports a network connection. Taps on a
 * row open YoutubeActivity for that video. onCreateView must run before onActivityCreated, because
 * listView is only set there.
 */
package com.valdator.banglatelevision.fragment.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.activity.phone.YoutubeActivity;
import com.valdator.banglatelevision.adapter.VideoListAdapter;
import com.valdator.banglatelevision.model.Video;
import com.valdator.banglatelevision.utils.TvUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HistoryListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView listView;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public HistoryListFragment() {
    }

    /**
     * The tag decides what onActivityCreated reads: "TAG_HIST_FRAG" loads the history list, and
     * "TAG_FAVORITE_FRAG" loads the watch-later list. Any other tag leaves json empty and shows an
     * empty list.
     */
    public static HistoryListFragment newInstance(String tag) {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putString("ARG_TAG", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a network the adapter is never set and the loading view is never hidden. A
        // connection dialog is shown instead.
        if (TvUtils.isNetworkAvailable(getActivity())) {
            ArrayList<Video> data = new ArrayList<>();
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("PREFERENCE_BANGLA_TV", Context.MODE_PRIVATE);
            String json = "";
            if (TextUtils.equals("TAG_HIST_FRAG", getArguments().getString("ARG_TAG"))) {
                json = sharedPreferences.getString("PREF_YOUTUBE_HISTORY", "");
                getActivity().setTitle(getString(R.string.history));
            } else if (TextUtils.equals("TAG_FAVORITE_FRAG", getArguments().getString("ARG_TAG"))) {
                json = sharedPreferences.getString("PREF_PLAY_LATER", "");
                getActivity().setTitle(getString(R.string.watch_later));
            }
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(json)) {
                // A parse failure is only logged and leaves items null, so malformed JSON gives an
                // empty list instead of an exception.
                Video[] items = null;
                try {
                    items = gson.fromJson(json, Video[].class);
                } catch (Exception e) {
                    g.a.a_2.a("Failed to parsing natok video hist json ! " +
                            e.getMessage());
                }
                if (items != null)
                    data.addAll(new ArrayList<Video>(Arrays.asList(items)));
            }
            // Rows appear in the reverse of their stored order; for example, stored [A, B, C] is
            // shown as C, B, A.
            Collections.reverse(data);
            View flYoutubeListLoading = getView()
                    .findViewById(R.id.rlYoutubeListLoading);
            flYoutubeListLoading.setVisibility(View.GONE);
            listView.setAdapter(new VideoListAdapter(getActivity(), data));
        } else {
            TvUtils.showMessageDialog(getActivity().getSupportFragmentManager(),
                    "TAG_CONNECTION_ALERT_DIALOG",
                    R.string.dialog_id_data_connection,
                    getResources().getString(R.string.message_data_connection),
                    getString(R.string.btn_acca),
                    true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The position indexes the reversed list held by the adapter set in onActivityCreated, not
        // the stored order.
        Video item = (Video) listView.getAdapter()
                .getItem(pos);
        Intent intent = new Intent(getActivity(), YoutubeActivity.class);
        intent.putExtra("EXTRA_VIDEO_ID", item.getVideoId());
        startActivity(intent);
        FirebaseAnalytics.getInstance(getActivity()).logEvent("hist_click", null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needed so that onCreateOptionsMenu is called for this fragment, where the menu is
        // emptied.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the super call removes any items already in the menu, so no options are
        // shown while this list is visible.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube_list, null);
        listView = v.findViewById(R.id.lvYoutube);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(this);
        return v;
    }
}
