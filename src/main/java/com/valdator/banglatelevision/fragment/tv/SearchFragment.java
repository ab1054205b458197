package com.valdator.banglatelevision.fragment.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.leanback.app.q;
import androidx.leanback.widget.c1;
import androidx.leanback.widget.e0;
import androidx.leanback.widget.f0;
import androidx.leanback.widget.f1;
import androidx.leanback.widget.i0;
import androidx.leanback.widget.n0;
import androidx.leanback.widget.u;
import androidx.leanback.widget.x0;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.activity.tv.PlaybackActivity;
import com.valdator.banglatelevision.model.TvChannel;
import com.valdator.banglatelevision.network.ApiClient;
import com.valdator.banglatelevision.utils.ChannelPresenter;
import com.valdator.banglatelevision.utils.TvUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.b_2;

public class SearchFragment extends q implements q.i {
    private androidx.leanback.widget.c_2 rowsAdapter;
    private String query;
    private final Handler handler = new Handler();
    /**
     * Single instance, so removeCallbacks in queueSearch can cancel the pending search.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            performSearch();
        }
    };

    private void loadAndSearchChannels() {
        ApiClient.getInstance().getService().getChannels("API_SECRET_PLACEHOLDER").W(new retrofit2.d_2<List<TvChannel>>() {


            @Override
            public void a(b_2<List<TvChannel>> call, Throwable t) {
                if (t() == null) return;
                g.a.a_2.d(t, "getTVChannelList");
                Toast.makeText(t(), U(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
            }

            @Override
            public void b(b_2<List<TvChannel>> call, retrofit2.q<List<TvChannel>> response) {
                if (t() == null) return;
                if (response.a() != null) {
                    List<TvChannel> filteredChannels = new ArrayList<>();
                    for (TvChannel channel : response.a()) {
                        // Case-insensitive match with a fixed locale, so results don't vary with
                        // the device language.
                        if (channel.getChannelName().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
                            filteredChannels.add(channel);
                        }
                    }

                    androidx.leanback.widget.c_2 listRowAdapter = new androidx.leanback.widget.c_2(new ChannelPresenter());
                    // An empty match list still adds a row with a header.
                    listRowAdapter.r(0, filteredChannels);
                    u header = new u(V(R.string.search_results, query));
                    rowsAdapter.q(new e0(header, listRowAdapter));

                } else {
                    Toast.makeText(t(), U(R.string.toast_error_loading_channels), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Counts rows, so a finished search with zero matches still counts as having results.
     */
    private boolean hasResults() {
        return rowsAdapter.n() > 0;
    }

    private void queueSearch(String query) {
        // Cancelled first, so an empty or "nil" query also drops any search already waiting.
        handler.removeCallbacks(searchRunnable);
        if (TextUtils.isEmpty(query))
            return;
        if (query.equals("nil"))
            return;
        // Read again when the response arrives, so a newer query typed meanwhile is the one used
        // for filtering and the header.
        this.query = query;
        // Debounce: only a query left unchanged for 1000 ms triggers a network load.
        handler.postDelayed(searchRunnable, 1000L);
    }

    private void performSearch() {


        loadAndSearchChannels();


    }

    @Override
    public void I0() {
        // Drops a queued search so none runs after this point.
        handler.removeCallbacksAndMessages(null);
        super.I0();
    }


    @Override
    public boolean a(String newQuery) {
        Log.i(SearchFragment.class.getSimpleName(), String.format("Search Query Text Change %s", newQuery));
        queueSearch(newQuery);
        return true;
    }

    @Override
    public boolean b(String query) {
        Log.i(SearchFragment.class.getSimpleName(), String.format("Search Query Text Submit %s", query));
        queueSearch(query);
        return true;
    }


    @Override
    public void n0(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Z1(data, true);
                    break;
                case Activity.RESULT_CANCELED:
                    if (!hasResults()) {
                        // Leaves the screen only when cancelled before any row was added.
                        t().onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public i0 o() {
        return rowsAdapter;
    }

    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        rowsAdapter = new androidx.leanback.widget.c_2(new f0());

        c2(this);
        Y1(new SearchChannelClickListener());
    }

    private final class SearchChannelClickListener implements n0 {
        @Override
        public void a(x0.a_2 itemViewHolder, Object item,
                      f1.b_2 rowViewHolder, c1 row) {
            if (item instanceof TvChannel) {
                if (TvUtils.isNetworkAvailable(t())) {
                    Intent intent = new Intent(t(), PlaybackActivity.class);
                    TvChannel channel = (TvChannel) item;
                    intent.putExtra("EXTRA_CHANNEL_URL", channel.getChannelUrl());
                    intent.putExtra("EXTRA_CHANNEL_NAME", channel.getChannelName());
                    // Unlike the overlay listener, this one does not finish the current screen.
                    t().startActivity(intent);
                }
            }
        }
    }

}
