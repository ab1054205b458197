/*
 * Hosts a player fragment for one channel link taken from the launching intent, under a toolbar
 * with up navigation, and keeps the screen on while visible. The base context is wrapped with
 * TvUtils.wrapWithLocale before anything else runs. onCreate obtains the remote config instance
 * that onStart later reads, so onStart relies on onCreate having run first.
 */
package com.valdator.banglatelevision.activity.phone;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.fragment.phone.ExoPlayerFragment;
import com.valdator.banglatelevision.utils.TvUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Exoplayer activity
 */
public class ExoPlayerActivity extends AppCompatActivity {

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Shows ExoPlayer fragment
     *
     * @param channelLink selected link
     */
    private void showExoPlayerFragment(String channelLink) {
        // The fragment manager restores a tagged fragment after recreation, so this check keeps a
        // second player from being added.
        if (getSupportFragmentManager().findFragmentByTag("TAG_EXO_PLAYER_FRAGMENT") == null) {
            ExoPlayerFragment exoPlayerFragment = ExoPlayerFragment.newInstance(channelLink);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.flExoPlayerFragmentHolder, exoPlayerFragment, "TAG_EXO_PLAYER_FRAGMENT");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // -1 is RESULT_OK; the launching intent is handed back as the result data before the
        // activity finishes.
        setResult(-1, getIntent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.tbExoPlayer);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.bangla_radio));
        // Without the extra no fragment is added and the holder stays empty.
        if (getIntent().hasExtra("EXTRA_CHANNEL_URL")) {
            showExoPlayerFragment(getIntent().getExtras().getString("EXTRA_CHANNEL_URL"));
        }
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LinearLayout adBannerView = findViewById(R.id.rlAdBannerExoPlayer);
        // The ad flag is read only while TvUtils.isActivityStarted is false.
        if (!TvUtils.isActivityStarted) {
            remoteConfig.getBoolean(getString(R.string.is_ad_enabled));
        }
    }
}
