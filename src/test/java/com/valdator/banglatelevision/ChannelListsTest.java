/*
 * Checks the phone tabs, the TV browse, search and playback screens by driving activities with
 * Robolectric and reading the views they show and the intents they start. The helpers wait by
 * alternating real sleeps, which let network threads answer, with main-looper time. They also walk
 * the view tree for text views, logos and cards, and click rows by their text. Tests that need a
 * different service start a JDK HttpServer on a free port and pass its address to withService,
 * which rebuilds ApiClient for it and puts the old address and client back afterwards.
 */
package com.valdator.banglatelevision;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;
import com.sun.net.httpserver.HttpServer;
import com.valdator.banglatelevision.activity.phone.BanglaTvViewPagerActivity;
import com.valdator.banglatelevision.activity.phone.BroadcastActivity;
import com.valdator.banglatelevision.activity.phone.ExoPlayerActivity;
import com.valdator.banglatelevision.activity.phone.YoutubeActivity;
import com.valdator.banglatelevision.activity.tv.PlaybackActivity;
import com.valdator.banglatelevision.activity.tv.SearchActivity;
import com.valdator.banglatelevision.fragment.phone.ViewPagerFragment;
import com.valdator.banglatelevision.fragment.tv.PlaybackOverlayFragment;
import com.valdator.banglatelevision.fragment.tv.SearchFragment;
import com.valdator.banglatelevision.model.TvChannel;
import com.valdator.banglatelevision.network.ApiClient;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: the channel lists of both programs, loaded from the channel service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest {

    /**
     * The real sleep lets background threads such as network calls progress; then millis of looper
     * time runs the main-thread work they posted.
     */
    private static void idle(int millis) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 250 rounds of idle(100), about 5 s of real sleep and 25 s of looper time; the closing
     * assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first with each view before its children, so matches come in tree order; the view
     * itself is included when it matches.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Names in tree order; with the pager as root this spans both pages.
     */
    private static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        for (TextView text : views(root, TextView.class, new ArrayList<>())) {
            if (text.getId() == R.id.tvChannelName) {
                names.add(text.getText().toString());
            }
        }
        return names;
    }

    /**
     * First card with exactly that title; none found fails the test instead of returning null.
     */
    private static View card(View root, String title) {
        for (ImageCardView card : views(root, ImageCardView.class, new ArrayList<>())) {
            if (title.equals(card.getTitleText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** The phone main screen as SplashActivity opens it; returns its tab pager once both pages are built. */
    private static ViewPager phoneTabs() throws Exception {
        StartApp.host();
        Activity activity = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.banglaTvPager);
        // The adapter is set only after the channel list loads, as the load-error test shows by
        // expecting it null; the half second that follows lets both pages build their views.
        waitFor(() -> pager.getAdapter() != null);
        idle(500);
        return pager;
    }

    private static View page(ViewPager pager, int position) {
        // requireView throws while the page has no view, so callers reach it through phoneTabs,
        // which waits first.
        return ((ViewPagerFragment.ViewPagerAdapter) pager.getAdapter()).getItem(position).requireView();
    }

    private static Intent started() {
        // Peeks without consuming, so waitFor can test it repeatedly and the caller still reads
        // the same intent afterwards.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static Intent clickRow(View page, String name) throws Exception {
        // Cleared first, so a null result means the click started nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (TextView text : views(page, TextView.class, new ArrayList<>())) {
            // The parent of every text view showing name is clicked; the first intent started is
            // returned.
            if (name.equals(text.getText().toString())) {
                ((View) text.getParent()).performClick();
            }
        }
        idle(100);
        return started();
    }

    @Test
    public void phoneTabsSplitLoadedChannelsByIdAndRowsShowNameAndLogo() throws Exception {
        ViewPager pager = phoneTabs();

        // Seven channels split four on the first tab and three on the second, each tab in service
        // order.
        assertEquals(List.of("Open Classroom", "Harbor Sports", "Evening Stories", "Little Learners"),
                names(page(pager, 0)));
        assertEquals(List.of("Golden Field Live", "Riverside Talk", "Monsoon Music"), names(page(pager, 1)));
        List<ImageView> logos = new ArrayList<>();
        for (int position = 0; position < 2; position++) {
            for (ImageView logo : views(page(pager, position), ImageView.class, new ArrayList<>())) {
                if (logo.getId() == R.id.imvTvChannelLogo) {
                    logos.add(logo);
                }
            }
        }
        // One logo per row, 4 + 3; their drawables load asynchronously, hence the wait.
        assertEquals(7, logos.size());
        waitFor(() -> logos.stream().allMatch(logo -> logo.getDrawable() != null));
    }

    @Test
    public void phoneRowClickRoutesById() throws Exception {
        ViewPager pager = phoneTabs();
        View others = page(pager, 0);
        View top = page(pager, 1);

        // The five rows below reach five targets: a YouTube screen with the stored id, a
        // vnd.youtube link, a browser view, ExoPlayerActivity with the stream URL and
        // BroadcastActivity.
        Intent youtube = clickRow(top, "Golden Field Live");
        assertEquals(YoutubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("gfStored001", youtube.getStringExtra("EXTRA_VIDEO_ID"));
        // 02: the live id is read from the channel's home page on the stand-in.
        clickRow(top, "Monsoon Music");
        // The live id is known only after a network read, so nothing is started when clickRow
        // returns and the test waits.
        waitFor(() -> started() != null);
        assertEquals("vnd.youtube:mmLiveNow01", started().getDataString());
        Intent browser = clickRow(others, "Open Classroom");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/watch/open-classroom.html", browser.getDataString());
        Intent exo = clickRow(others, "Harbor Sports");
        assertEquals(ExoPlayerActivity.class.getName(), exo.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/stream/harbor-sports.mp4", exo.getStringExtra("EXTRA_CHANNEL_URL"));
        assertEquals(BroadcastActivity.class.getName(),
                clickRow(others, "Evening Stories").getComponent().getClassName());

        // A record without URL is ignored.
        Fragment othersFragment = ((ViewPagerFragment.ViewPagerAdapter) pager.getAdapter()).getItem(0);
        ((List<TvChannel>) othersFragment.requireArguments().getSerializable("ARG_CHANNEL_LIST")).get(3).setChannelUrl("");
        // Little Learners is index 3 of the first tab's argument list, fourth in the order
        // asserted above; with its URL blank the click starts nothing.
        assertNull(clickRow(others, "Little Learners"));

        // Offline: the data-connection dialog instead of a player.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the click starts nothing, and the dialog is found on the
        // activity's fragment manager by its tag.
        assertNull(clickRow(others, "Harbor Sports"));
        assertNotNull(othersFragment.requireActivity().getSupportFragmentManager()
                .findFragmentByTag("TAG_CONNECTION_ALERT_DIALOG"));
    }

    @Test
    public void phoneTabsLoadedWhileAnotherPageIsOpenShowOnReturn() throws Exception {
        // The channel service answers (through this gate to the stand-in) once settings are open over the tabs.
        CountDownLatch opened = new CountDownLatch(1), answered = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back through getAddress for withService.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", exchange -> {
            try {
                // Blocks the server thread until settings are open; the handler may throw only
                // IOException, so an interrupt is wrapped in one.
                opened.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // setDoOutput makes this a POST carrying the app's request body; the service's bytes
            // are relayed unchanged, so the app gets its usual answer.
            HttpURLConnection standIn = (HttpURLConnection) new URL("http://127.0.0.1:18080/banglatelevision").openConnection();
            standIn.setDoOutput(true);
            standIn.getOutputStream().write(exchange.getRequestBody().readAllBytes());
            byte[] body = standIn.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted down only after the answer is written, so the app already has it when the
            // test stops waiting.
            answered.countDown();
        });
        gate.start();
        try {
            withService("http://127.0.0.1:" + gate.getAddress().getPort(), () -> {
                StartApp.host();
                BanglaTvViewPagerActivity activity = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();
                NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                host.getNavController().navigate(R.id.nav_settings);
                // Runs the navigation at once, so settings cover the tabs before the gate opens.
                host.getChildFragmentManager().executePendingTransactions();
                opened.countDown();
                waitFor(() -> answered.getCount() == 0);
                idle(500);
                // Back returns to the tabs, which must show the list that arrived while settings
                // were open.
                activity.onBackPressed();
                idle(100);
                ViewPager pager = activity.findViewById(R.id.banglaTvPager);
                waitFor(() -> pager.getAdapter() != null);
                idle(500);
                // Over the whole pager, names lists the first tab's four channels, then the second
                // tab's three.
                assertEquals(List.of("Open Classroom", "Harbor Sports", "Evening Stories", "Little Learners",
                        "Golden Field Live", "Riverside Talk", "Monsoon Music"), names(pager));
            });
        } finally {
            // stop(0) closes the server without waiting for exchanges still open.
            gate.stop(0);
        }
    }

    /** Runs the steps with ApiClient built for the service at url, as in a fresh process, then for the stand-in again. */
    static void withService(String url, Steps steps) throws Exception {
        // The client is kept in ApiClient's static field instance; nulling it after the property
        // is set lets the next getInstance build a new client for url.
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        String standIn = System.getProperty("channel.service.url");
        System.setProperty("channel.service.url", url);
        instance.set(null, null);
        try {
            steps.run();
        } finally {
            // Runs even when a step fails: restores the old address and nulls the client, so later
            // tests build one for the usual service.
            System.setProperty("channel.service.url", standIn);
            instance.set(null, null);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which the steps' sleeps and HTTP
     * calls need.
     */
    interface Steps {
        void run() throws Exception;
    }

    @Test
    public void appClientDecryptsTheServiceAnswer() throws Exception {
        StartApp.host();

        // execute runs the call synchronously on the test thread; the body comes back already
        // turned into TvChannel objects.
        List<TvChannel> channels = ApiClient.getInstance().getService().fetchChannels("secret").execute().body();

        assertEquals(7, channels.size());
        // Index 2 is the channel with id 02, whose homepage the click test reads for its live id.
        TvChannel monsoon = channels.get(2);
        assertEquals("02|Monsoon Music|mmStored001|http://127.0.0.1:18080/home/monsoon-music.html",
                String.join("|", monsoon.getId(), monsoon.getChannelName(), monsoon.getChannelUrl(),
                        monsoon.getChannelHomepage()));
    }

    @Test
    public void undecryptableAnswerToastsLoadError() throws Exception {
        // A service answering plain, unencrypted JSON; ApiClient is rebuilt for it as in a fresh process.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            // Plain JSON the client cannot decrypt: the load fails, a toast shows the loading
            // error, and the pager never gets an adapter.
            byte[] body = "[{\"id\":\"05\"}]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            withService("http://127.0.0.1:" + plain.getAddress().getPort(), () -> {
                StartApp.host();
                Activity activity = Robolectric.buildActivity(BanglaTvViewPagerActivity.class).setup().get();
                String error = activity.getString(R.string.toast_error_loading_channels);
                waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
                assertNull(((ViewPager) activity.findViewById(R.id.banglaTvPager)).getAdapter());
            });
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void tvBrowseShowsChannelCardsUnderIconHeader() throws Exception {
        Activity activity = StartApp.run("tv", 3);
        View root = activity.getWindow().getDecorView();

        TextView label = root.findViewById(R.id.header_label);
        assertEquals(activity.getString(R.string.bangla_channels), label.getText().toString());
        assertNotNull(((ImageView) root.findViewById(R.id.header_icon)).getDrawable());
        assertNotNull(card(root, "Golden Field Live"));
        assertNotNull(card(root, "Monsoon Music"));
        // The selected card's background comes from the art host (the stand-in's image here).
        card(root, "Monsoon Music").requestFocus();
        // The background is set asynchronously after focus moves, so the test waits for the
        // drawable.
        waitFor(() -> BackgroundManager.getInstance(activity).getDrawable() != null);
    }

    @Test
    public void tvSearchFiltersTypedQueryAfterDebounceAndCardOpensPlayback() throws Exception {
        StartApp.host();
        // TV qualifiers are set before the activity is built, so it inflates the TV layouts with
        // the leanback search editor.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditText box = activity.findViewById(R.id.lb_search_text_editor);
        ObjectAdapter rows = search.getResultsAdapter();
        // The mic's recognizer (request 16) starts first: its spoken query is searched.
        idle(500);
        // Consumes the recognizer request and answers it as if speech returned golden; only Golden
        // Field Live contains that word.
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("golden"))));
        waitFor(() -> rows.size() == 1);
        assertEquals("Golden Field Live", ((TvChannel) ((ListRow) rows.get(0)).getAdapter().get(0)).getChannelName());

        // x matches no name. Of the seven names only Harbor Sports and Evening Stories contain or
        // when case is ignored, the two cards expected below.
        box.setText("x");
        idle(500);
        box.setText("OR");
        // No search (for "x" or "OR") has answered before 1 s without typing.
        idle(990);
        // 990 ms of looper time after the last edit stays under 1 s. The real 300 ms and idle(0)
        // give any search that did start time to land, and the spoken row must still hold one
        // card.
        Thread.sleep(300);
        idle(0);
        assertEquals(1, ((ListRow) rows.get(0)).getAdapter().size());
        // The typed search's row replaces the spoken one.
        waitFor(() -> ((ListRow) rows.get(0)).getAdapter().size() == 2);
        // More looper time after the two cards appear checks that no second row is added.
        idle(1500);

        assertEquals(1, rows.size());
        ObjectAdapter found = ((ListRow) rows.get(0)).getAdapter();
        assertEquals(2, found.size());
        assertEquals("Harbor Sports", ((TvChannel) found.get(0)).getChannelName());
        assertEquals("Evening Stories", ((TvChannel) found.get(1)).getChannelName());
        waitFor(() -> views(activity.getWindow().getDecorView(), ImageCardView.class, new ArrayList<>()).size() == 2);
        // A result card opens PlaybackActivity for that channel, named in its extras.
        card(activity.getWindow().getDecorView(), "Evening Stories").performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Evening Stories", play.getStringExtra("EXTRA_CHANNEL_NAME"));
        // A cancelled recognizer with no rows leaves the screen.
        SearchActivity cancelled = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle(500);
        // A cancelled result with null data, before any row exists, finishes the activity.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void playbackOverlayRowHoldsLoadedChannelsAndClickOpensOne() throws Exception {
        StartApp.host();
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        // The extras name the channel and stream to play.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("EXTRA_CHANNEL_URL", "http://127.0.0.1:18080/stream/evening-stories.mp4")
                .putExtra("EXTRA_CHANNEL_NAME", "Evening Stories");
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        PlaybackOverlayFragment overlay = (PlaybackOverlayFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        ObjectAdapter rows = overlay.getAdapter();

        // The overlay ends with two rows; the second holds all seven channels from the service.
        waitFor(() -> rows.size() == 2);
        assertEquals(7, ((ListRow) rows.get(1)).getAdapter().size());
        waitFor(() -> views(activity.getWindow().getDecorView(), ImageCardView.class, new ArrayList<>()).size() > 0);
        card(activity.getWindow().getDecorView(), "Golden Field Live").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Golden Field Live", next.getStringExtra("EXTRA_CHANNEL_NAME"));
        // Opening another channel starts a new PlaybackActivity and finishes this one.
        assertTrue(activity.isFinishing());
    }
}
