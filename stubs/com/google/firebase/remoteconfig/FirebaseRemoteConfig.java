// Stand-in for Firebase Remote Config (not served here): its server is the JSON object file named by the JVM property remote.config.file (none set: no values).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Reads the file and activates its values; the result is true when they changed. A file that
     * can't be read fails the task and keeps the active values. Listeners run on the main thread.
     */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        try {
            Map<String, String> fetched = fetch(System.getProperty("remote.config.file"));
            boolean changed = !fetched.equals(active);
            active = fetched;
            source.setResult(changed);
        } catch (IOException | RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** The active value, "" when unset. */
    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> fetch(String path) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (path == null || path.isEmpty()) return values;
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            JsonObject json = new Gson().fromJson(reader, JsonObject.class);
            if (json == null) return values;
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonNull()) continue;
                values.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return values;
    }
}
