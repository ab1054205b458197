/*
 * Runs the app under Robolectric and checks ad, remote-config and Firestore behaviour through the
 * Timber messages it logs and the rows and banners the channel screens show. setUp resets the
 * static activity flag and the remote values, then plants a tree that records each message.
 * tearDown uproots the tree and clears the values and properties again, so no test sees another's
 * state. Remote values and Firestore documents come from files named in system properties, and ad
 * fill comes from AppOpenAd's test hooks.
 */
package com.valdator.banglatelevision;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valdator.banglatelevision.activity.phone.BanglaTvViewPagerActivity;
import com.valdator.banglatelevision.activity.phone.SplashActivity;
import com.valdator.banglatelevision.fragment.phone.ChannelListFragment;
import com.valdator.banglatelevision.utils.TvUtils;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import timber.log.Timber;

/** Job 19 and the remote-config, Firestore and ad parts of jobs 3, 4, 5 and 14, seen through the app's Timber lines and views. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndConfigTest {
    /**
     * The first tab's four channel-service names, in display order; expected whenever Firestore is
     * off, empty or missing.
     */
    private static final List<String> SERVICE_OTHER =
            Arrays.asList("Open Classroom", "Harbor Sports", "Evening Stories", "Little Learners");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write, so a message added from another thread while count or a stream walks the list
     * raises no ConcurrentModificationException.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        // A static flag that would otherwise carry one test's value into the next.
        TvUtils.isActivityStarted = false;
        resetRemoteValues();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // Only the formatted message is kept; priority, tag and throwable are ignored by
                // every assertion.
                logs.add(message);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        Timber.uprootAll();
        resetRemoteValues();
        System.clearProperty("firestore.file");
    }

    @Test
    public void appOpenAdLoadsOnceShowsOnceReloadsAndShowsOnReturnToForeground() {
        // lifecycle-process's provider, installed on a device from the library's manifest (not by Robolectric).
        // The 4-hour expiry reads java.util.Date, which Robolectric's clock does not move: not reached here.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        BanglaTelevision app = (BanglaTelevision) RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Activity activity = splash.get();
        shadowOf(getMainLooper()).idle();
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("Adapter name: com.google.android.gms.ads.MobileAds, Description: No ad service")));
        // Cleared so the counts below see only messages from the ad calls.
        logs.clear();
        int[] completed = {0};
        BanglaTelevision.OnShowAdCompleteListener listener = () -> completed[0]++;

        AppOpenAd.fillNextLoadForTest(true);
        // Before any ad has loaded, both calls complete at once (count 2), and the idle that
        // follows logs exactly one onAdLoaded, so the second call starts no second load.
        app.showAppOpenAd(activity, listener);
        app.showAppOpenAd(activity, listener);
        assertEquals(2, completed[0]);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, count("onAdLoaded."));
        assertEquals(0, count("onAdFailedToLoad: No fill."));

        // The first call shows the loaded ad; the second, made while it is on screen, neither
        // shows nor completes, so the count stays 2 with one show logged.
        app.showAppOpenAd(activity, listener);
        app.showAppOpenAd(activity, listener);
        assertEquals(2, completed[0]);
        assertEquals(1, count("onAdShowedFullScreenContent."));
        // Dismissal completes the shown call (3); the reload that follows gets no fill, because
        // the test fill covered one load only.
        AppOpenAd.dismissShownAdForTest();
        assertEquals(3, completed[0]);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, count("onAdFailedToLoad: No fill."));

        // Back from the background, the foreground observer shows the loaded ad on the recorded activity.
        AppOpenAd.fillNextLoadForTest(true);
        // Nothing is loaded, so this call completes at once (4) and starts a filled load; the
        // later restart shows that ad without calling the listener again.
        app.showAppOpenAd(activity, listener);
        shadowOf(getMainLooper()).idle();
        splash.pause().stop();
        // lifecycle-process reports the app as stopped only after a short delay, so looper time
        // must pass before the restart counts as a return.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.restart();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, count("onAdShowedFullScreenContent."));
        assertEquals(4, completed[0]);
        AppOpenAd.dismissShownAdForTest();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void phoneWithoutFetchedValuesUsesDefaultsChannelServiceAndBannerAfterNativeAdError() throws Exception {
        // setUp left no fetched values, so the screen runs on defaults and the fetch logs a
        // failure.
        BanglaTvViewPagerActivity activity = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();

        assertEquals(SERVICE_OTHER, waitRows(activity, 0));
        assertEquals(Arrays.asList("Golden Field Live", "Riverside Talk", "Monsoon Music"), waitRows(activity, 1));
        assertTrue(logs.contains("Firebase remote config onComplete failed"));
        // The first tab's frame keeps an AdView but stays GONE after the native ad error; the
        // second tab's frame never gets an ad.
        FrameLayout banner = page(activity, 0).requireView().findViewById(R.id.llChannelListAdBanner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, ((FrameLayout) page(activity, 1).requireView().findViewById(R.id.llChannelListAdBanner)).getChildCount());
    }

    /**
     * A 1600dp-tall screen lets the RecyclerView lay out every row, which rows() needs because it
     * reads only laid-out children.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void phoneFirestoreOnFillsTabsByPositionWithAdSlotsAndFallsBackToChannelService() throws Exception {
        // Each pair is {position, type}; title and video id use the type, so Ch5 is type 5. Sorted
        // by position the types read 1, 5, 4, 6, 7, 9, 2, 3; types 1 and 2 are expected on the
        // second tab and the rest, in that order, on the first.
        int[][] docs = {{7, 3}, {0, 1}, {5, 9}, {2, 4}, {1, 5}, {6, 2}, {3, 6}, {4, 7}};
        StringBuilder json = new StringBuilder("[");
        for (int[] d : docs) {
            json.append(String.format("{\"position\":%d,\"type\":%d,\"title\":\"Ch%d\",\"videoId\":\"v%d\","
                    + "\"logo\":\"http://127.0.0.1:18080/logos/x.png\",\"channelId\":\"c\"},", d[0], d[1], d[1], d[1]));
        }
        // Turns the comma after the last object into the closing bracket.
        json.setCharAt(json.length() - 1, ']');
        System.setProperty("firestore.file", write("docs.json", json.toString()));
        System.setProperty("remote.config.file", write("on.properties", "is_firestore_enabled=true\nis_ad_enabled=true\n"));
        BanglaTvViewPagerActivity activity = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();

        assertEquals(Arrays.asList("Ch5", "Ch4", "Ch6", "Ch7", "Ch9", "Ch3"), waitRows(activity, 0));
        assertEquals(Arrays.asList("Ch1", "Ch2"), waitRows(activity, 1));
        assertTrue(logs.contains("Remote config firestore_enabled: true"));
        ((ChannelListFragment) page(activity, 0)).onAdsLoaded();
        shadowOf(getMainLooper()).idle();
        // Every fourth row is an ad slot, filled or not, and a click opens the channel shown.
        assertEquals(Arrays.asList("AD", "Ch5", "Ch4", "Ch6", "AD", "Ch7", "Ch9", "Ch3"), rows(page(activity, 0)));
        ((RecyclerView) page(activity, 0).requireView().findViewById(R.id.lvChannelList)).getChildAt(1).performClick();
        // Child 1 is the first channel after the leading ad slot, so its intent carries Ch5.
        assertEquals("Ch5", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("EXTRA_CHANNEL_NAME"));

        // With ads off, an empty document list and a path to no file each fall back to the channel
        // service and leave the banner frame empty.
        System.setProperty("remote.config.file", write("noads.properties", "is_firestore_enabled=true\nis_ad_enabled=false\n"));
        for (String file : new String[] {write("empty.json", "[]"), new File(tmp.getRoot(), "missing.json").getPath()}) {
            System.setProperty("firestore.file", file);
            activity = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();
            assertEquals(SERVICE_OTHER, waitRows(activity, 0));
            assertEquals(0, ((FrameLayout) page(activity, 0).requireView().findViewById(R.id.llChannelListAdBanner)).getChildCount());
        }
        // A screen left before Firestore fails (its answer comes on the main looper) falls back to nothing.
        Robolectric.buildActivity(BanglaTvViewPagerActivity.class).create().start().resume().pause().stop().destroy();
        // The test has no assertion here and passes as long as running the late answer throws
        // nothing.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tvRemoteConfigFetchReachesSuccessWithFileValuesAndFailureWithout() throws Exception {
        // Only the banner id is in the file; the logged id shows the fetched value was activated.
        System.setProperty("remote.config.file", write("tv.properties", "id_admob_banner=tv-banner-from-file\n"));
        StartApp.run("tv", 1);
        assertTrue(logs.contains("Firebase remote config onComplete successful"));
        assertTrue(logs.contains("Admob banner id: tv-banner-from-file"));

        System.clearProperty("remote.config.file");
        logs.clear();
        StartApp.run("tv", 1);
        assertTrue(logs.contains("Firebase remote config onComplete failed"));
    }

    /**
     * Exact matches only, so a message that merely starts with line is not counted.
     */
    private int count(String line) {
        int n = 0;
        for (String log : logs) {
            n += log.equals(line) ? 1 : 0;
        }
        return n;
    }

    /**
     * Writes into the rule's folder, which is removed after each test, and returns the path for a
     * system property.
     */
    private String write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    /** Remote values persist in the process: a fetch of an empty file activates none, then the fetch fails again. */
    private void resetRemoteValues() throws Exception {
        // Made by createTempFile outside the rule's folder, hence the delete by hand below.
        File empty = File.createTempFile("remote", ".properties");
        System.setProperty("remote.config.file", empty.getPath());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        System.clearProperty("remote.config.file");
        empty.delete();
    }

    private static Fragment page(Activity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.banglaTvPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /**
     * Tries up to 150 times, each with 20 ms of real sleep for background work and 100 ms of
     * looper time, about 3 s real and 15 s looper in all. On timeout it returns an empty list, so
     * the caller's assertEquals fails against it.
     */
    private static List<String> waitRows(Activity activity, int index) throws Exception {
        for (int i = 0; i < 150; i++) {
            ViewPager pager = activity.findViewById(R.id.banglaTvPager);
            if (pager != null && pager.getAdapter() != null && page(activity, index).getView() != null
                    && !rows(page(activity, index)).isEmpty()) {
                return rows(page(activity, index));
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return new ArrayList<>();
    }

    /** The rows on screen: channel names, "AD" for a native-ad slot. */
    private static List<String> rows(Fragment page) {
        RecyclerView list = page.requireView().findViewById(R.id.lvChannelList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvChannelName);
            // A child without a tvChannelName view counts as an ad slot.
            names.add(name == null ? "AD" : name.getText().toString());
        }
        return names;
    }
}
