/*
 * Hosts a HistoryListFragment that receives the EXTRA_FRAG_TAG string from the launching intent,
 * and titles the screen from that same string; the base context is wrapped with
 * TvUtils.wrapWithLocale.
 */
package com.valdator.banglatelevision.activity.phone;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.fragment.phone.HistoryListFragment;
import com.valdator.banglatelevision.utils.TvUtils;

public class YoutubeListActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the activity returns before setting any content view, so it shows an
        // empty window.
        if (!getIntent().hasExtra("EXTRA_FRAG_TAG")) {
            return;
        }

        setContentView(R.layout.activity_youtube_list);
        Toolbar toolbar = findViewById(R.id.tbYoutubeList);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // TextUtils.equals accepts null; TAG_HIST_FRAG gives the history title, TAG_FAVORITE_FRAG
        // the watch-later title, and any other value keeps the default title.
        if (TextUtils.equals(getIntent().getStringExtra("EXTRA_FRAG_TAG"), "TAG_HIST_FRAG"))
            setTitle(getString(R.string.history));
        else if (TextUtils.equals(getIntent().getStringExtra("EXTRA_FRAG_TAG"), "TAG_FAVORITE_FRAG"))
            setTitle(getString(R.string.watch_later));

        // The class's simple name is the fragment tag, so after recreation the restored fragment
        // is found and no duplicate is added.
        if (getSupportFragmentManager().findFragmentByTag(YoutubeListActivity.class.getSimpleName()) == null) {
            HistoryListFragment historyListFragment = HistoryListFragment.newInstance(getIntent().getStringExtra("EXTRA_FRAG_TAG"));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.flYoutubeListFragmentHolder, historyListFragment, YoutubeListActivity.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }
}
