/*
 * Each test calls StartApp.run, which starts the launcher that the manifest names, runs the main
 * looper in 100 ms steps and returns the activity it launched last, and then checks the views of
 * that activity. The phone test checks the main screen's toolbar, action bar and drawer, and the
 * tv test checks the rows of the browse fragment.
 */
package com.valdator.banglatelevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import com.valdator.banglatelevision.activity.phone.BanglaTvViewPagerActivity;
import com.valdator.banglatelevision.activity.tv.BanglaTvActivity;
import com.valdator.banglatelevision.fragment.tv.TvChannelFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both programs start from the launcher that the manifest names and reach their first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneSplashOpensMainScreenWithToolbarAndDrawer() throws Exception {
        // The check below holds only if the splash has started the main screen within four seconds
        // of looper time, because run returns the activity it launched last.
        Activity activity = StartApp.run("phone", 4);

        assertTrue(activity instanceof BanglaTvViewPagerActivity);
        // The class name must be exactly Toolbar, so a subclass of Toolbar would fail this check.
        assertEquals(activity.findViewById(ViewIdConstants.viewId).getClass().getSimpleName(), "Toolbar");
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.nav_view));
    }

    @Test
    public void tvShowsOneRowOfChannelCards() throws Exception {
        Activity activity = StartApp.run("tv", 3);

        assertTrue(activity instanceof BanglaTvActivity);
        // The fragment is looked up through the framework getFragmentManager, not the support one,
        // so the browse fragment has to be added there for this lookup to find it.
        TvChannelFragment browse = (TvChannelFragment)
                activity.getFragmentManager().findFragmentById(R.id.flBrowseFragmentHolder);
        ObjectAdapter rows = browse.getAdapter();
        assertEquals(1, rows.size());
        assertEquals(7, ((ListRow) rows.get(0)).getAdapter().size());
    }
}
