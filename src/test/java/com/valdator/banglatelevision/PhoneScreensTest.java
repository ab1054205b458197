/*
 * Robolectric tests drive the phone screens through what a user sees: splash timing and the
 * app-open ad, the offline dialog, drawer destinations, the terms and rating dialogs, menu sharing
 * and the sleep timer, the stream link dialog, settings, the about buttons, the history lists and
 * the chosen language. Each test seeds the default preferences or the PREFERENCE_BANGLA_TV file,
 * builds activities, and then advances the paused main looper with idle so that posted and delayed
 * work runs. The helpers that build screens call StartApp.host() before the activity is created.
 * Started activities are read in order through next(), which removes each intent it returns.
 */
package com.valdator.banglatelevision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.internal.list.DialogAdapter;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.material.navigation.NavigationView;
import com.valdator.banglatelevision.activity.phone.BanglaTvViewPagerActivity;
import com.valdator.banglatelevision.activity.phone.BroadcastActivity;
import com.valdator.banglatelevision.activity.phone.SplashActivity;
import com.valdator.banglatelevision.activity.phone.YoutubeActivity;
import com.valdator.banglatelevision.activity.phone.YoutubeListActivity;
import com.valdator.banglatelevision.dialog.StreamInputDialog;
import com.valdator.banglatelevision.fragment.phone.AboutFragment;
import com.valdator.banglatelevision.fragment.phone.SettingsFragment;
import com.valdator.banglatelevision.fragment.phone.TermsFragment;
import com.valdator.banglatelevision.fragment.phone.ViewPagerFragment;
import com.valdator.banglatelevision.utils.TvUtils;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone screens (issue 5): splash, main screen, drawer, dialogs, menu, stream input, settings, pages, history, language. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {
    /**
     * The Robolectric application that every helper uses, both for preferences and for the queue
     * of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashShowsLoadingTextThenMainScreenAndFromEleventhLaunchAsksAppOpenAdFirst() {
        // Runs before any activity is built, as main() and the other helpers also do.
        StartApp.host();
        // Makes the next app-open ad load succeed, so the third splash below has a loaded ad it
        // can show.
        AppOpenAd.fillNextLoadForTest(true);
        assertMain(splash(11)); // count > 10: no ad yet, so completion at once; an ad loads
        assertMain(splash(10)); // count 10: the loaded ad is not asked for
        // splash() returns the next started intent, so null means the splash opened nothing by the
        // 2.2 s mark while the ad was on screen.
        assertNull(splash(11)); // the ad shows; the main screen waits for its completion
        // Dismissing the ad lets the splash complete, and only then is the main screen started.
        AppOpenAd.dismissShownAdForTest();
        assertMain(next());
    }

    @Test
    public void offlineMainScreenShowsDataDialogWhoseButtonFinishesIt() {
        // Set before the activity is created, so the main screen finds no active network when it
        // starts.
        offline();
        BanglaTvViewPagerActivity a = main();
        AlertDialog d = message(a, "TAG_CONNECTION_ALERT_DIALOG");
        assertEquals(a.getString(R.string.message_data_connection), shadowOf(d).getMessage());
        // The positive button of this launch-time dialog finishes the whole activity. The stream
        // test shows the same dialog leaving the activity open.
        press(d);
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerButtonOpensDrawerWhichOpensEachDestination() {
        BanglaTvViewPagerActivity a = main();
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local. It holds the latest drawer state.
        int[] drawer = {0};
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawer[0] = state;
            }
        });
        shadowOf(a).clickMenuItem(android.R.id.home); // the drawer button: the closed drawer starts opening
        // SETTLING means the open animation has started. The looper has not been idled, so the
        // drawer is not yet open.
        assertEquals(DrawerLayout.STATE_SETTLING, drawer[0]);
        // open() returns the topmost child of the nav host. For the stream entry that child is a
        // dialog fragment, not a page.
        assertTrue(open(a, R.id.nav_stream) instanceof StreamInputDialog);
        assertTrue(open(a, R.id.nav_settings) instanceof SettingsFragment);
        // Opening Settings also changes the action bar title.
        assertEquals(a.getString(R.string.settings), a.getSupportActionBar().getTitle().toString());
        assertTrue(open(a, R.id.nav_terms) instanceof TermsFragment);
        assertTrue(open(a, R.id.nav_about) instanceof AboutFragment);
        assertTrue(open(a, R.id.nav_viewpager) instanceof ViewPagerFragment);
    }

    @Test
    public void termsDialogUntilAgreedAndLaunchCounterSetsBanglaOnceAndAsksRatingOnThe21st() {
        // The language lives in the default preferences, while the launch count lives in
        // tvPrefs().
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // The first launch with no language stored writes "bn".
        main();
        assertEquals("bn", settings.getString("pref_key_language", null));
        // Cancelling without agreeing leaves the terms unaccepted, so the dialog appears again on
        // the next launch.
        termsDialog().cancel();
        // commit() writes synchronously, so the next activity reads "en".
        settings.edit().putString("pref_key_language", "en").commit();
        main();
        // A stored choice survives a launch, so Bangla is only set while nothing is stored.
        assertEquals("en", settings.getString("pref_key_language", null));
        // The positive action of the terms dialog records the acceptance that isCopyRightAccepted
        // reads.
        DialogActionExtKt.getActionButton(termsDialog(), WhichButton.POSITIVE).performClick();
        assertTrue(TvUtils.INSTANCE.isCopyRightAccepted(app));

        // With the count seeded at 20, this launch raises it to 21, as checked below, and that is
        // the launch that asks for a rating.
        tvPrefs().edit().putInt("PREF_LAUNCH_COUNT", 20).commit();
        BanglaTvViewPagerActivity a = main();
        // Once the terms are accepted, no terms dialog is shown.
        assertNull(termsDialog());
        AlertDialog rating = message(a, "TAG_REQUEST_RATING_DIALOG");
        assertEquals(a.getString(R.string.request_rating), shadowOf(rating).getMessage());
        // The rating dialog's positive button opens app_url.
        press(rating);
        assertEquals(a.getString(R.string.app_url), next().getDataString());
        assertEquals(21, tvPrefs().getInt("PREF_LAUNCH_COUNT", 0));
        // The launch after the 21st shows no rating dialog.
        assertNull(main().getSupportFragmentManager().findFragmentByTag("TAG_REQUEST_RATING_DIALOG"));
    }

    @Test
    public void optionsMenuSharesPromoAndTimerDialogSetsStoresAndCancels() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        StartApp.host();
        // The controller is kept so that the same activity can be recreated further down.
        ActivityController<BanglaTvViewPagerActivity> main = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup();
        idle(300);
        BanglaTvViewPagerActivity a = main.get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menuShare, 0);
        // Share starts a chooser that wraps the actual share intent in EXTRA_INTENT.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.app_promo), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://valdator.example", share.getStringExtra(Intent.EXTRA_TEXT));

        // Option index 3 is checked while nothing is stored, and index 0 stores 15.
        pickTimer(toolbar, 3, 0); // nothing stored: "cancel" preselected; pick 15 minutes
        assertEquals(15, settings.getInt("pref_key_timer", 0));
        assertEquals(a.getString(R.string.toast_set_timer, 15), ShadowToast.getTextOfLatestToast());
        // After recreation the old reference a is still used, but only for getString.
        toolbar = main.recreate().get().findViewById(R.id.toolbar); // rotated: the timer stays cancellable
        idle(300);
        // After the rotation, index 0 (15 minutes) is checked, and picking index 3 stores -1 and
        // shows the cancel toast.
        pickTimer(toolbar, 0, 3); // the stored 15 is preselected; cancel it
        assertEquals(-1, settings.getInt("pref_key_timer", 0));
        assertEquals(a.getString(R.string.toast_cancel_timer), ShadowToast.getTextOfLatestToast());
        // Stored minutes map to option indexes: 30 maps to 1 and 60 maps to 2. 45 gives 3, the
        // same index that is checked when nothing is stored.
        for (int[] minutesOption : new int[][] {{30, 1}, {60, 2}, {45, 3}}) {
            settings.edit().putInt("pref_key_timer", minutesOption[0]).commit();
            assertEquals(minutesOption[1], TvUtils.INSTANCE.getSleepTimerOption(app));
        }
    }

    @Test
    public void streamDialogKeepsLinkPlaysFifteenCharactersAsTestChannelAndNeedsNetwork() {
        BanglaTvViewPagerActivity a = main();
        // getPreferences uses a file owned by this activity, and that file supplies the dialog's
        // prefilled link.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("PREF_TEST_STREAM", "http://kept.example/live").commit();
        // A 14-character link is rejected with a toast and nothing starts. It still replaces the
        // stored link, because it comes back as the prefill in the next call.
        assertEquals("http://kept.example/live", play(a, "http://a.b/c.m")); // 14 characters
        assertEquals(a.getString(R.string.toast_enter_valid_stream), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        // Fifteen characters is enough to start BroadcastActivity, with TEST_CHANNEL as the
        // channel name.
        assertEquals("http://a.b/c.m", play(a, "http://a.b/c.m3")); // kept on pause; 15 characters
        Intent broadcast = next();
        assertEquals(BroadcastActivity.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("http://a.b/c.m3", broadcast.getStringExtra("EXTRA_CHANNEL_URL"));
        assertEquals("TEST_CHANNEL", broadcast.getStringExtra("EXTRA_CHANNEL_NAME"));
        offline();
        // A valid link with no network starts nothing and shows the connection dialog instead.
        play(a, "http://a.b/c.m3");
        assertNull(next());
        press(message(a, "TAG_CONNECTION_ALERT_DIALOG"));
        // Here the dialog's button only closes it. At launch the same button finishes the
        // activity.
        assertFalse(a.isFinishing());
    }

    @Test
    public void settingsShowLanguageSummaryAndSwitchesAndALanguageChangeRestartsTheApp() {
        BanglaTvViewPagerActivity a = main();
        SettingsFragment s = (SettingsFragment) open(a, R.id.nav_settings);
        ListPreference lang = s.findPreference("pref_key_language");
        assertArrayEquals(new CharSequence[] {"bn", "en"}, lang.getEntryValues());
        // The summary is selected_lang formatted with the entry of the current value. Entry 0 is
        // bn, the value stored by the first launch.
        assertEquals(a.getString(R.string.selected_lang, lang.getEntries()[0]), lang.getSummary());
        assertFalse(((SwitchPreferenceCompat) s.findPreference("pref_screen_orientation")).isChecked());
        SwitchPreferenceCompat record = s.findPreference("pref_record");
        // Recording is on by default.
        assertTrue(record.isChecked());
        // Broadcast started with the channel extras: no up arrow while recording is on; one after the
        // switch is turned off, and it leads to the main screen.
        Intent channel = new Intent().putExtra("EXTRA_CHANNEL_URL", "http://a.b/c.m3").putExtra("EXTRA_CHANNEL_NAME", "x");
        // BroadcastActivity reads the record setting when it is created, so it is rebuilt after
        // the switch is clicked.
        BroadcastActivity b = Robolectric.buildActivity(BroadcastActivity.class, channel).setup().get();
        assertEquals(0, b.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The click turns the switch off and persists the new value.
        record.performClick();
        b = Robolectric.buildActivity(BroadcastActivity.class, channel).setup().get();
        assertTrue((b.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With recording off, the up arrow's parent is the main screen.
        assertEquals(BanglaTvViewPagerActivity.class.getName(), b.getSupportParentActivityIntent().getComponent().getClassName());
        lang.performClick();
        idle(100);
        // androidx preference shows the list dialog under this fixed fragment tag.
        DialogFragment list = (DialogFragment) s.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        // Item 1 is "en", the second entry value.
        shadowOf(((androidx.appcompat.app.AlertDialog) list.getDialog()).getListView()).performItemClick(1);
        idle(100);
        assertEquals(a.getString(R.string.selected_lang, lang.getEntries()[1]), lang.getSummary());
        Intent restart = next();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK makes the restart through the splash replace the existing task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void termsPageAndAboutButtonsStartTheirIntentsOrToast() {
        BanglaTvViewPagerActivity a = main();
        // The first child of the terms page is the DMCA compliance text.
        ViewGroup terms = (ViewGroup) open(a, R.id.nav_terms).getView();
        assertEquals(a.getString(R.string.dmca_compliance), ((TextView) terms.getChildAt(0)).getText().toString());
        View about = open(a, R.id.nav_about).getView();
        about.findViewById(R.id.btn_send_us_an_email).performClick();
        // The email button starts a chooser, and the mail intent sits in its EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@valdator.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body includes the device name taken from Build.DEVICE.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device Name: " + Build.DEVICE));
        about.findViewById(R.id.btn_be_our_fan).performClick();
        assertEquals(a.getString(R.string.bangla_tv_fb_page), next().getDataString());
        about.findViewById(R.id.btn_rate_us).performClick();
        assertEquals("market://details?id=com.examplesoft.banglatelevision", next().getDataString());
        // From here on, an intent that no activity resolves fails as it would on a device, which
        // makes the next button fall back to its toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.application_title_mhealth).performClick();
        assertEquals(a.getString(R.string.toast_enable_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsStoredVideosNewestFirstOpensOneAndBadJsonGivesEmptyList() {
        StartApp.host();
        // The history is stored oldest first. The play-later value is not valid JSON.
        tvPrefs().edit().putString("PREF_YOUTUBE_HISTORY", "[{\"videoId\":\"oldVideo001\"},{\"videoId\":\"newVideo002\"}]")
                .putString("PREF_PLAY_LATER", "{broken").commit();
        ListView history = history("TAG_HIST_FRAG").findViewById(R.id.lvYoutube);
        // Each of the two stored entries becomes a row.
        assertEquals(2, history.getChildCount());
        // Row 0 holds newVideo002, the last stored entry, so the list is shown newest first.
        shadowOf(history).performItemClick(0);
        Intent youtube = next();
        assertEquals(YoutubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("newVideo002", youtube.getStringExtra("EXTRA_VIDEO_ID"));
        // Opened by id alone, under the default remote config, the player cues that id.
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, youtube).setup().get();
        idle(300);
        assertEquals("newVideo002", ((TextView) player.getSupportFragmentManager()
                .findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG").getView()).getText().toString());
        Activity later = history("TAG_FAVORITE_FRAG");
        // The broken play-later JSON gives an empty list rather than an error.
        assertEquals(0, ((ListView) later.findViewById(R.id.lvYoutube)).getAdapter().getCount());
        // Its up arrow returns to the main screen.
        assertEquals(BanglaTvViewPagerActivity.class.getName(),
                ((AppCompatActivity) later).getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void eachActivityShowsTheChosenLanguageBanglaUnlessEnglishIsChosen() {
        StartApp.host();
        // Each row holds the stored language, then the expected splash text, drawer Settings title
        // and History title. putString with null removes the key, so the first row is the unset
        // default, which shows Bangla.
        for (String[] c : new String[][] {{null, "চ্যানেল লোড হচ্ছে…", "সেটিংস", "ইতিহাস"},
                {"en", "Loading channels…", "Settings", "History"}}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_language", c[0]).commit();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle(100);
            // The splash text is read after 100 ms, before the splash moves on.
            assertEquals(c[1], ((TextView) splash.findViewById(R.id.timer)).getText().toString());
            NavigationView drawer = main().findViewById(R.id.nav_view);
            assertEquals(c[2], drawer.getMenu().findItem(R.id.nav_settings).getTitle().toString());
            assertEquals(c[3], history("TAG_HIST_FRAG").getTitle().toString());
        }
    }

    /**
     * Advances the paused main looper's clock by ms, running every task that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Removes and returns the oldest intent the application started, or null when none is queued.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The app's own preference file, which holds the launch count, the history and the play-later
     * list.
     */
    private SharedPreferences tvPrefs() {
        return app.getSharedPreferences("PREFERENCE_BANGLA_TV", Context.MODE_PRIVATE);
    }

    private void offline() {
        // A null active network is what the app treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void assertMain(Intent intent) {
        assertEquals(BanglaTvViewPagerActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Runs the splash for a counted launch: loading text, nothing at 1.5 s, and what it opened at 2 s. */
    private Intent splash(int launches) {
        // The count is written before creation, because the splash reads it at launch.
        tvPrefs().edit().putInt("PREF_LAUNCH_COUNT", launches).commit();
        Activity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(100);
        assertEquals(s.getString(R.string.loading_stations), ((TextView) s.findViewById(R.id.timer)).getText().toString());
        // The checkpoints add up to 100 + 1400 = 1500 ms, by which point nothing has started, and
        // then 2200 ms, by which point the next screen has started.
        idle(1400);
        assertNull(next());
        idle(700);
        return next();
    }

    private BanglaTvViewPagerActivity main() {
        StartApp.host();
        BanglaTvViewPagerActivity a = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();
        // 300 ms lets the launch-time posts, such as dialogs and the language write, run before
        // the test inspects the screen.
        idle(300);
        return a;
    }

    /** Picks the destination in the drawer and returns the fragment the nav host shows. */
    private Fragment open(BanglaTvViewPagerActivity a, int destination) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(destination, 0);
        // Gives navigation time to commit the new destination.
        idle(500);
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        List<Fragment> shown = host.getChildFragmentManager().getFragments();
        // The last child fragment is the destination most recently navigated to.
        return shown.get(shown.size() - 1);
    }

    private AlertDialog message(BanglaTvViewPagerActivity a, String tag) {
        // Fails with a NullPointerException if no fragment carries the tag, which makes the test
        // fail.
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    private static void press(AlertDialog d) {
        // Clicks the positive button, then idles so that its effects, such as dialogs or started
        // activities, are in place.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    private MaterialDialog termsDialog() {
        // Returns the first MaterialDialog still showing, or null. In these tests that dialog is
        // the terms dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    private void pickTimer(Toolbar toolbar, int preselected, int pick) {
        toolbar.getMenu().performIdentifierAction(R.id.menuTimer, 0);
        idle(100);
        // The timer menu opens a MaterialDialog, which is the latest dialog shown.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogAdapter<?, ?> options = (DialogAdapter<?, ?>) DialogListExtKt.getListAdapter(d);
        // Checks which option the dialog marks as current before picking one.
        assertTrue(options.isItemChecked(preselected));
        // Clicks the row's item view at the given adapter position, the way a tap would.
        DialogListExtKt.getRecyclerView(d).findViewHolderForAdapterPosition(pick).itemView.performClick();
        idle(100);
    }

    /** Opens the stream dialog from the drawer, returns its prefilled link, types the given one and plays it. */
    private String play(BanglaTvViewPagerActivity a, String link) {
        // The stream fragment's dialog is the AlertDialog that holds the link field.
        AlertDialog d = (AlertDialog) ((StreamInputDialog) open(a, R.id.nav_stream)).getDialog();
        EditText input = d.findViewById(R.id.etStreamLink);
        String prefilled = input.getText().toString();
        input.setText(link);
        press(d);
        // Returns the text shown before typing, which is the stored link at the time the dialog
        // opened.
        return prefilled;
    }

    private Activity history(String tag) {
        // EXTRA_FRAG_TAG selects which list is shown, for example TAG_HIST_FRAG or
        // TAG_FAVORITE_FRAG.
        Activity a = Robolectric.buildActivity(YoutubeListActivity.class,
                new Intent(app, YoutubeListActivity.class).putExtra("EXTRA_FRAG_TAG", tag)).setup().get();
        idle(300);
        return a;
    }
}
