package com.halib.haad;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad service's settings (the ad service is not rebuilt here): it only keeps the
 * values the app puts.
 */
public class HaadConfig {
    private static HaadConfig instance;

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized HaadConfig getInstance() {
        if (instance == null) {
            instance = new HaadConfig();
        }
        return instance;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
