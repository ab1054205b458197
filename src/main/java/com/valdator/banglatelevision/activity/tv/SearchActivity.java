package com.valdator.banglatelevision.activity.tv;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.valdator.banglatelevision.fragment.tv.SearchFragment;
import com.valdator.banglatelevision.utils.TvUtils;

/**
 * TV search screen: hosts SearchFragment, added in code as the whole content view.
 */
public class SearchActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TvUtils.wrapWithLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SearchFragment())
                    .commit();
        }
    }
}
