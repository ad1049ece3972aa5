// Stand-in for the host's API: settings held in memory.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {
    private final Map<String, Object> settings = new ConcurrentHashMap<>();

    public Object get(String key) {
        return settings.get(key);
    }

    public Object put(String key, Object value) {
        return settings.put(key, value);
    }
}
