package com.valdator.banglatelevision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import channelservice.ChannelServer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamUriLoader;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): `-Dprogram=phone` or `tv`. Starts the launcher activity that the manifest names
 * for that program, follows the activities it opens while the main looper runs, then prints the texts on
 * screen and saves a PNG of the window as target/<program>.png, with the channel service stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String program = System.getProperty("program", "phone");
        Activity activity = run(program, 8);
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + program + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * What the host gives the app before it starts: the channel service stand-in on 127.0.0.1:18080
     * (the build's channel.service.url) unless it runs, Firebase's provider from the manifest,
     * which Robolectric does not install (it starts FirebaseApp), and Glide's loads from the art host
     * (media.example), which can't be reached, routed to the stand-in's images/background.png.
     */
    public static void host() {
        try {
            ChannelServer.start(18080);
        } catch (IOException alreadyRunning) {
            // Started by an earlier test in this JVM, or by hand.
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // A fresh Glide, as in a new process: loads of an earlier run can't hold this run's.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        Glide.get(app).register(Uri.class, InputStream.class, new ModelLoaderFactory<Uri, InputStream>() {
            public ModelLoader<Uri, InputStream> build(Context c, GenericLoaderFactory f) {
                return (uri, w, h) -> new StreamUriLoader(c).getResourceFetcher("media.example".equals(uri.getHost())
                        ? Uri.parse("http://127.0.0.1:18080/images/background.png") : uri, w, h);
            }

            public void teardown() {}
        });
    }

    /** Starts the program's launcher and runs the looper for the given seconds, following started activities. */
    public static Activity run(String program, int seconds) throws Exception {
        host();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        if ("tv".equals(program)) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
        }
        Intent intent = "tv".equals(program)
                ? pm.getLeanbackLaunchIntentForPackage(app.getPackageName())
                : pm.getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                activity = launch(next);
            }
        }
        return activity;
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
