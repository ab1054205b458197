// Stand-in for Firebase Remote Config: not served at a version the code fits; its server cannot be had, so fetchAndActivate reads the file named by -Dremote.config.file.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps bundled defaults and an activated map, which getString and getBoolean read activated
 * first; fetchAndActivate fills that map from the properties file named by remote.config.file
 * instead of a server and fails when none is named.
 */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /**
     * Settings are ignored here, so no minimum fetch interval applies, unlike Firebase.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return complete(null, null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return complete(null, new FirebaseRemoteConfigException("Could not read the defaults xml", e));
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return complete(null, null);
    }

    public Task<Boolean> fetchAndActivate() {
        String file = System.getProperty("remote.config.file");
        if (file == null || file.isEmpty()) {
            return complete(null, new FirebaseRemoteConfigException("Fetch failed: no remote.config.file named"));
        }
        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException e) {
            return complete(null, new FirebaseRemoteConfigException("Fetch failed: " + file, e));
        }
        synchronized (this) {
            activated.clear();
            for (String name : values.stringPropertyNames()) {
                activated.put(name, values.getProperty(name));
            }
        }
        // Always true on success, unlike Firebase, which gives false when the fetched values were
        // already active.
        return complete(true, null);
    }

    public synchronized String getString(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public synchronized boolean getBoolean(String key) {
        Boolean value = toBoolean(activated.get(key));
        if (value == null) {
            value = toBoolean(defaults.get(key));
        }
        return value != null && value;
    }

    private static Boolean toBoolean(String value) {
        if (value != null && TRUE_REGEX.matcher(value).matches()) {
            return true;
        }
        if (value != null && FALSE_REGEX.matcher(value).matches()) {
            return false;
        }
        return null;
    }

    /**
     * Tasks come back already finished on the caller's thread, whereas Firebase completes them
     * later.
     */
    private static <T> Task<T> complete(T result, Exception exception) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (exception != null) {
            source.setException(exception);
        } else {
            source.setResult(result);
        }
        return source.getTask();
    }
}
