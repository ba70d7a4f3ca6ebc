// Stand-in for Google Analytics (service not served): records each hit in memory, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    /** Hits sent so far, oldest first; each carries the tracker's fields. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
