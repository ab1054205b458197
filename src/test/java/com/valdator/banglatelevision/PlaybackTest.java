/*
 * Robolectric tests cover the app's players and YouTube hand-offs. They check the phone broadcast
 * VideoView, the ExoPlayer activity's audio focus and noisy handling, the YouTube activity's
 * choice of id, VideoIdTask's id parsing, channel clicks that open YouTube links, and the TV
 * PlaybackActivity's media session and overlay. Three shadows registered in @Config record
 * Analytics event names and connect MediaSession to its controller and TransportControls by
 * posting to the main looper. They keep their state in static fields, which is why start() clears
 * the event list and a test resets Controls.mediaId. Work on background threads is waited on with
 * loop(), which mixes real sleeps with looper time.
 */
package com.valdator.banglatelevision;

import static android.media.AudioManager.*;
import static android.media.MediaMetadata.*;
import static android.media.session.PlaybackState.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.media.session.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.fragment.app.*;
import androidx.leanback.app.*;
import androidx.leanback.widget.*;
import androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import channelservice.ChannelServer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valdator.banglatelevision.activity.phone.*;
import com.valdator.banglatelevision.activity.tv.*;
import com.valdator.banglatelevision.network.VideoIdTask;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Issue 4: the players, the YouTube intents and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackTest.Events.class, PlaybackTest.Session.class, PlaybackTest.Controls.class})
public class PlaybackTest {
    // All three addresses point at a local HTTP host on port 18080. STREAM and EXO come back as
    // player paths, and GOLDEN is a homepage whose live id is gfLiveNow01.
    static final String HOST = "http://127.0.0.1:18080/", STREAM = HOST + "stream/evening-stories.mp4",
            EXO = HOST + "stream/harbor-sports.mp4", GOLDEN = HOST + "home/golden-field.html";

    @Test
    public void broadcastPlaysUrlAgainAfterAStopAndShowsOfflineViewOnError() {
        var broadcast = start(BroadcastActivity.class, new Intent()
                .putExtra("EXTRA_CHANNEL_URL", STREAM).putExtra("EXTRA_CHANNEL_NAME", "Evening Stories"));
        var a = broadcast.get();
        var video = shadowOf((VideoView) a.findViewById(R.id.surface_view));
        assertEquals(STREAM, video.getVideoPath());
        // Left for a while (screen off) and back: playing again, not closed.
        broadcast.pause().stop().restart().resume();
        assertFalse(a.isFinishing());
        // The shadow VideoView never prepares by itself, so the prepared callback is fired by hand
        // and must start playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // An error (what 1, extra 0) shows the offline view and the error toast.
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llOfflineView).getVisibility());
        assertEquals(a.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcastPlaysAnotherAppsVideoAndFinishesWithoutUrl() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(STREAM), "video/mp4");
        // The manifest's filter makes BroadcastActivity resolve ACTION_VIEW for video/mp4.
        assertEquals(BroadcastActivity.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        var a = launch(BroadcastActivity.class, view);
        assertEquals(STREAM, shadowOf((VideoView) a.findViewById(R.id.surface_view)).getVideoPath());
        // Mode 0 is MODE_PRIVATE, the same file that PhoneScreensTest reads as tvPrefs().
        var prefs = a.getSharedPreferences("PREFERENCE_BANGLA_TV", 0);
        assertEquals(STREAM, prefs.getString("PREF_BROADCAST_CHANNEL_URL", null));
        assertEquals("THIRD_PARTY_VIDEO", prefs.getString("PREF_BROADCAST_CHANNEL_NAME", null));

        // An empty URL finishes the activity with a try-again toast.
        a = launch(BroadcastActivity.class, new Intent().putExtra("EXTRA_CHANNEL_URL", "").putExtra("EXTRA_CHANNEL_NAME", "x"));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.toast_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exoPlayerTakesFocusPlaysStreamAndReleasesOnPause() throws Exception {
        var exo = exo();
        var player = player(exo);
        var focus = audio().getLastAudioFocusRequest();
        // The player asks for full focus, not a transient or ducking one.
        assertEquals(AUDIOFOCUS_GAIN, focus.durationHint);
        assertEquals(EXO, player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The stand-in's file is a bare mp4 header: buffering, then an error, never "prepared".
        loop(() -> player.getPlayerError() != null);
        // Events.logged was cleared by start(), so this shows that the failure logs channel_error
        // and nothing else.
        assertEquals(List.of("channel_error"), Events.logged);
        exo.pause();
        // Pausing abandons focus with the same listener that requested it.
        assertSame(focus.listener, audio().getLastAbandonedAudioFocusListener());
        var thread = player.getPlaybackLooper().getThread();
        // The playback thread ends within 5 s only if the player was released on pause.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void exoPlayerFollowsAudioFocusAndBecomingNoisy() {
        var player = player(exo());
        var focus = audio().getLastAudioFocusRequest().listener;
        assertTrue(player.getPlayWhenReady());
        // Losing focus with ducking allowed lowers the volume to 0.2, and regaining focus restores
        // 1.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getVolume(), 0);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0);
        // A transient loss pauses, and regaining focus resumes.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayWhenReady());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(player.getPlayWhenReady());
        app().sendBroadcast(new Intent(ACTION_AUDIO_BECOMING_NOISY));
        // idle(0) runs the noisy broadcast's receiver, which pauses playback.
        idle(0);
        assertFalse(player.getPlayWhenReady());
        player.setPlayWhenReady(true);
        // After a permanent loss, regaining focus does not resume playback.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void youtubeCuesLiveIdElseIntentIdAsWithRemoteFlagOn() throws Exception {
        // With the remote flag off, GOLDEN's live id wins over the stored id, while a page without
        // a live id falls back to the stored gfStored001.
        assertEquals("gfLiveNow01", cued(GOLDEN));
        assertEquals("gfStored001", cued(HOST + "watch/open-classroom.html"));
        try {
            remoteFlag(true);
            assertEquals("gfStored001", cued(GOLDEN));
        } finally {
            // Resetting in finally keeps the flag from leaking into later tests.
            remoteFlag(false);
        }
        // Recreated (rotation), the restored player is taken and cued again.
        var youtube = start(YoutubeActivity.class, new Intent().putExtra("EXTRA_VIDEO_ID", "rotated0001")).recreate();
        assertEquals("rotated0001", ((TextView) youtube.get().getSupportFragmentManager()
                .findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG").getView()).getText().toString());
    }

    @Test
    public void videoIdIsFirstElevenIdCharactersAfterVideoId() throws Exception {
        // The www folder is created inside a new temp directory, and the server is started on that
        // temp directory.
        Path dir = Files.createDirectories(Files.createTempDirectory("page").resolve("www")).getParent();
        Files.writeString(dir.resolve("www/p.html"),
                "<script>\"videoId\":\"short\", \"videoId\":\"has space!!\", \"videoId\":ok_Live-Id1x</script>");
        // Port 0 lets the system choose a free port, which the URL below reads back.
        var server = ChannelServer.start(0, dir);
        var ids = new ArrayList<String>();
        new VideoIdTask(ids::add).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/p.html", "q");
        loop(() -> !ids.isEmpty());
        ChannelServer.stop(server);
        // "short" is too short and "has space!!" has 11 characters but includes a space and "!",
        // so neither is taken. The unquoted ok_Live-Id1x gives its first eleven characters,
        // ok_Live-Id1, and it is the only id reported.
        assertEquals(List.of("ok_Live-Id1"), ids);
    }

    @Test
    public void phone02OpensLiveIdInBrowserWithoutYoutubeApp() throws Exception {
        // The second pager page's channel list is used, and its position 2 is the channel with
        // live id mmLiveNow01.
        ViewPager pager = StartApp.run("phone", 4).findViewById(R.id.banglaTvPager);
        var top = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // Only an http viewer is registered, so there is no YouTube app and the click falls back
        // to the browser link.
        openWith("http");
        ((RecyclerView) top.requireView().findViewById(R.id.lvChannelList)).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("http://www.youtube.com/watch?v=mmLiveNow01", started().getDataString());
    }

    @Test
    public void tv01And02PlayLiveIdInYoutubeOrToastWithoutIt() throws Exception {
        Activity tv = StartApp.run("tv", 3);
        ViewGroup cards = tv.findViewById(androidx.leanback.R.id.row_content);
        // With no viewer registered yet, card 0's intent cannot resolve, so the app shows
        // cannot_play.
        shadowOf(app()).checkActivities(true);
        ((ShadowOverlayContainer) cards.getChildAt(0)).getWrappedView().performClick();
        loop(() -> ShadowToast.getLatestToast() != null);
        assertEquals(tv.getString(R.string.cannot_play), ShadowToast.getTextOfLatestToast());
        // After an https viewer is registered, card 2 opens its live id as an https watch link.
        openWith("https");
        ((ShadowOverlayContainer) cards.getChildAt(2)).getWrappedView().performClick();
        assertEquals("https://www.youtube.com/watch?v=mmLiveNow01", started().getDataString());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvPlaybackPublishesToSessionAndOverlayFollows() throws Exception {
        var a = launch(PlaybackActivity.class, new Intent()
                .putExtra("EXTRA_CHANNEL_URL", STREAM).putExtra("EXTRA_CHANNEL_NAME", "Evening Stories"));
        var session = a.getMediaController();
        // The metadata arrives through the Session shadow's posts, so the test waits for it.
        loop(() -> session.getMetadata() != null);
        VideoView video = a.findViewById(R.id.videoView);
        assertEquals(STREAM, shadowOf(video).getVideoPath());
        assertEquals("Evening Stories", session.getMetadata().getString(METADATA_KEY_TITLE));
        // A live stream reports a duration of -1.
        assertEquals(-1, session.getMetadata().getLong(METADATA_KEY_DURATION));
        assertEquals(STATE_PLAYING, session.getPlaybackState().getState());

        var overlay = (PlaybackSupportFragment) a.getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        // The overlay holds two rows, and row 0 is the controls row.
        loop(() -> overlay.getAdapter().size() == 2);
        var controls = (PlaybackControlsRow) overlay.getAdapter().get(0);
        var playPause = (PlayPauseAction) controls.getPrimaryActionsAdapter().get(0);
        var click = ((PlaybackControlsRowPresenter) overlay.getAdapter().getPresenter(controls)).getOnActionClickedListener();
        idle(3);
        // After 3 s of simulated time, the controls row shows at least 2000 ms played.
        assertTrue(controls.getCurrentPosition() >= 2000);
        // Paused, the position is the time played, not clamped to the unknown duration (-1).
        click.onActionClicked(playPause);
        idle(0);
        assertEquals(STATE_PAUSED, session.getPlaybackState().getState());
        assertTrue(session.getPlaybackState().getPosition() > 0);
        assertEquals(PlayPauseAction.INDEX_PLAY, playPause.getIndex());
        click.onActionClicked(playPause);
        idle(0);
        assertEquals(STATE_PLAYING, session.getPlaybackState().getState());
        // Once a session tells a duration, reaching it plays the next channel (06).
        shadowOf(session).executeOnMetadataChanged(new MediaMetadata.Builder().putLong(METADATA_KEY_DURATION, 2000).build());
        idle(5);
        assertEquals("06", Controls.mediaId);

        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llTOfflineView).getVisibility());
        assertEquals(a.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        // The search key's callback (this host's window does not track that key).
        assertTrue(a.onSearchRequested());
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvPlaybackWithoutChannelsStopsAtItsEndAndResumesAfterLeaving() throws Exception {
        var started = new ArrayList<ActivityController<PlaybackActivity>>();
        // The channel service can't be reached: the overlay's channel load fails.
        ChannelListsTest.withService("http://127.0.0.1:9", () -> {
            started.add(start(PlaybackActivity.class, new Intent()
                    .putExtra("EXTRA_CHANNEL_URL", STREAM).putExtra("EXTRA_CHANNEL_NAME", "Evening Stories")));
            loop(() -> app().getString(R.string.toast_error_loading_channels).equals(ShadowToast.getTextOfLatestToast()));
        });
        var play = started.get(0);
        var a = play.get();
        var session = a.getMediaController();
        // mediaId is static and may hold a value from an earlier test, so it is reset before the
        // check.
        Controls.mediaId = null;
        // The channel load failed: reaching the duration moves on to no channel.
        shadowOf(session).executeOnMetadataChanged(new MediaMetadata.Builder().putLong(METADATA_KEY_DURATION, 2000).build());
        idle(5);
        // With no channels loaded, no playFromMediaId call is made.
        assertNull(Controls.mediaId);
        // Left and back, the video resumes and takes play requests.
        VideoView video = a.findViewById(R.id.videoView);
        play.pause().resume();
        assertEquals(ShadowVideoView.RESUME, shadowOf(video).getCurrentVideoState());
        // Calls the recorded session callback directly, as a pause request would.
        Session.callback.onPause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static ShadowAudioManager audio() { return shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)); }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        StartApp.host();
        // Clears the static event list so that each test sees only its own Analytics events.
        Events.logged.clear();
        // setClass makes the intent target this activity, whatever else it carries.
        return Robolectric.buildActivity(type, intent.setClass(app(), type)).setup();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) { return start(type, intent).get(); }

    static ActivityController<ExoPlayerActivity> exo() {
        return start(ExoPlayerActivity.class, new Intent().putExtra("EXTRA_CHANNEL_URL", EXO));
    }

    static SimpleExoPlayer player(ActivityController<ExoPlayerActivity> exo) {
        // The player is taken from the PlayerView, not from the activity.
        return (SimpleExoPlayer) ((PlayerView) exo.get().findViewById(R.id.exo_video_view)).getPlayer();
    }

    /** ChannelListFragment's intent for channel 01; the player fragment shows the cued id. */
    static String cued(String homepage) throws Exception {
        var a = launch(YoutubeActivity.class, new Intent().putExtra("EXTRA_CHANNEL_URL", homepage)
                .putExtra("EXTRA_QUERY", "Golden Field Live").putExtra("EXTRA_CHANNEL_ID", "UCgoldenfieldlive0000001")
                .putExtra("EXTRA_VIDEO_ID", "gfStored001"));
        var shown = (TextView) a.getSupportFragmentManager().findFragmentByTag("TAG_YOUTUBE_PLAYER_FRAG").getView();
        // The id may be resolved off the main thread, so the test waits until the view shows text.
        loop(() -> shown.length() > 0);
        return shown.getText().toString();
    }

    static void remoteFlag(boolean on) throws Exception {
        Path values = Files.writeString(Files.createTempFile("remote", ""), "is_firestore_enabled=" + on);
        // The property names the values file only for this fetch, and it is cleared right after.
        System.setProperty("remote.config.file", "" + values);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        System.clearProperty("remote.config.file");
    }

    /** Another app views links of this scheme; nothing else opens, as on a device. */
    static void openWith(String scheme) {
        var other = new ComponentName("other.app", "other.app.Viewer");
        var filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        var pm = shadowOf(app().getPackageManager());
        // Registers the other app's activity and its filter, so it resolves VIEW intents with the
        // given scheme.
        pm.addActivityIfNotPresent(other);
        pm.addIntentFilterForActivity(other, filter);
        shadowOf(app()).checkActivities(true);
        // Drops earlier queued intents so that started() returns the one the next click makes.
        shadowOf(app()).clearNextStartedActivities();
    }

    static Intent started() throws Exception {
        // Returns null if nothing has started by the end of loop's rounds.
        loop(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    static void loop(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds, each with 20 ms of real sleep and 100 ms of looper time. That is
        // about 5 s of wall time and 25 s of simulated time. The loop returns without failing, so
        // callers assert afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void idle(int seconds) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    // Posted work runs only when a test idles or loops the main looper.
    static void post(Runnable r) { new Handler(getMainLooper()).post(r); }

    /** The events the app logs to Analytics, recorded. */
    @Implements(FirebaseAnalytics.class)
    public static class Events {
        /**
         * Static, so start() clears it before each activity.
         */
        static final List<String> logged = new ArrayList<>();
        /**
         * Records only the event name. The parameters are dropped.
         */
        @Implementation public void logEvent(String name, Bundle params) { logged.add(name); }
    }

    /** As on a device (not in Robolectric), session state and metadata reach the activity's controller, */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Holds the last callback any session set. Controls and the last TV test call into it.
         */
        static MediaSession.Callback callback;
        @RealObject MediaSession real;
        @Implementation protected void setCallback(MediaSession.Callback c) { callback = c; }

        @Implementation protected void setPlaybackState(PlaybackState s) {
            publish(c -> { c.setPlaybackState(s); c.executeOnPlaybackStateChanged(s); });
        }

        @Implementation protected void setMetadata(MediaMetadata m) {
            publish(c -> { c.setMetadata(m); c.executeOnMetadataChanged(m); });
        }

        void publish(Consumer<ShadowMediaController> update) {
            // Reads the session's mContext field by reflection, assuming the session was created
            // with an Activity.
            var controller = ((Activity) ReflectionHelpers.getField(real, "mContext")).getMediaController();
            // Posting makes the controller update asynchronously, as it would on a device.
            post(() -> update.accept(shadowOf(controller)));
        }
    }

    /** ... and the controller's transport controls reach the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        /**
         * Holds the last id passed to playFromMediaId.
         */
        static String mediaId;
        @Implementation protected void play() { post(() -> Session.callback.onPlay()); }
        @Implementation protected void pause() { post(() -> Session.callback.onPause()); }

        @Implementation protected void playFromMediaId(String id, Bundle extras) {
            mediaId = id;
            // The id is recorded at once, while the callback runs only when the looper is idled.
            post(() -> Session.callback.onPlayFromMediaId(id, extras));
        }
    }
}
