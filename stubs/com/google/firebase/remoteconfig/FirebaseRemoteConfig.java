// Stand-in for Firebase Remote Config (service not served): fetch() serves the values of the system property
// standin.remoteConfig ("key=value,key=value") in place of the service; activated values win over the defaults XML.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase, each fetch() here completes at once and replaces the fetched values, with no
 * cache expiry or throttling. activate() also answers true whenever any value was fetched, even
 * when the same values are already active, where Firebase answers false.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Fetches are served locally, so developer mode changes nothing here. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Reads {@code <defaultsMap><entry><key/><value/></entry>...</defaultsMap>} from an XML resource. */
    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) key = parser.nextText();
                else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) value = parser.nextText();
                else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) defaults.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    public synchronized Task<Void> fetch() {
        fetched.clear();
        for (String pair : System.getProperty("standin.remoteConfig", "").split(",")) {
            int equals = pair.indexOf('=');
            if (equals > 0) fetched.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public synchronized Task<Boolean> activate() {
        active.clear();
        active.putAll(fetched);
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.setResult(!fetched.isEmpty());
        return source.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        fetch();
        return activate();
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
