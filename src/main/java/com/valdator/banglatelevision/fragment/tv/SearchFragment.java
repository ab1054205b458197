/*
 * Searches channels by name on a Leanback search screen. queueSearch debounces typed or submitted
 * text by one second. The runnable then fetches the full channel list and keeps names that contain
 * the query, ignoring case, replacing the results row. Voice input runs the recognizer with
 * request code 16 and passes its result back through setSearchQuery, while a cancel with no
 * results leaves the screen. Clicking a result starts PlaybackActivity when the network is
 * available.
 */
package com.valdator.banglatelevision.fragment.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.activity.tv.PlaybackActivity;
import com.valdator.banglatelevision.model.TvChannel;
import com.valdator.banglatelevision.network.ApiClient;
import com.valdator.banglatelevision.utils.ChannelPresenter;
import com.valdator.banglatelevision.utils.TvUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class SearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Last non-empty query queued; onResponse reads it for filtering and for the header text.
     */
    private String query;
    private final Handler handler = new Handler();
    /**
     * A single shared instance, so queueSearch and onPause can cancel a pending search by
     * reference.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            performSearch();
        }
    };

    /**
     * Fetches the whole list on every search and filters it on the device. Example: the query "TV"
     * matches a name like "my tv one", since both sides are lower-cased with the English locale.
     */
    private void loadAndSearchChannels() {
        ApiClient.getInstance().getService().fetchChannels("API_SECRET_PLACEHOLDER").enqueue(new retrofit2.Callback<List<TvChannel>>() {


            @Override
            public void onFailure(Call<List<TvChannel>> call, Throwable t) {
                if (getActivity() == null) return;
                g.a.a_2.d(t, "getTVChannelList");
                Toast.makeText(getActivity(), getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<List<TvChannel>> call, retrofit2.Response<List<TvChannel>> response) {
                if (getActivity() == null) return;
                if (response.body() != null) {
                    List<TvChannel> filteredChannels = new ArrayList<>();
                    for (TvChannel channel : response.body()) {
                        // Reads the query field when the response arrives, so it filters by the
                        // latest queued query.
                        if (channel.getChannelName().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
                            filteredChannels.add(channel);
                        }
                    }

                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new ChannelPresenter());
                    // The row is built even when nothing matches, leaving an empty result row.
                    listRowAdapter.addAll(0, filteredChannels);
                    HeaderItem header = new HeaderItem(getString(R.string.search_results, query));
                    // The new row replaces the previous search's row.
                    rowsAdapter.clear();
                    rowsAdapter.add(new ListRow(header, listRowAdapter));

                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * True once any row has been added, even a row with no matching channels.
     */
    private boolean hasResults() {
        return rowsAdapter.size() > 0;
    }

    /**
     * Cancels any pending search first, so each change restarts the one-second wait. Empty text
     * and the literal "nil" return after that cancel, leaving old results in place. Example:
     * typing "a", "ab", "abc" within a second sends one request, for "abc".
     */
    private void queueSearch(String query) {
        handler.removeCallbacks(searchRunnable);
        if (TextUtils.isEmpty(query))
            return;
        if (query.equals("nil"))
            return;
        this.query = query;
        handler.postDelayed(searchRunnable, 1000L);
    }

    private void performSearch() {


        loadAndSearchChannels();


    }

    @Override
    public void onPause() {
        // Drops every pending callback, including a queued search, so no request starts while
        // paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }


    @Override
    public boolean onQueryTextChange(String newQuery) {
        Log.i(SearchFragment.class.getSimpleName(), String.format("Search Query Text Change %s", newQuery));
        queueSearch(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(SearchFragment.class.getSimpleName(), String.format("Search Query Text Submit %s", query));
        queueSearch(query);
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 16 is the request code used in recognizeSpeech.
        if (requestCode == 16) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Passing true submits the recognized text as a query, as well as showing it.
                    setSearchQuery(data, true);
                    break;
                case Activity.RESULT_CANCELED:
                    // A cancelled voice search with no rows leaves the screen through back
                    // navigation.
                    if (!hasResults()) {
                        getActivity().onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before this fragment registers as the result provider, so getResultsAdapter
        // never returns null afterwards.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setSearchResultProvider(this);
        setOnItemViewClickedListener(new SearchChannelClickListener());
        setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
            @Override
            public void recognizeSpeech() {
                startActivityForResult(getRecognizerIntent(), 16);
            }
        });
    }

    /**
     * Opens the tapped channel in PlaybackActivity; unlike the overlay's listener, it logs no
     * event and does not finish the search activity.
     */
    private final class SearchChannelClickListener implements OnItemViewClickedListener {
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
                }
            }
        }
    }

}
