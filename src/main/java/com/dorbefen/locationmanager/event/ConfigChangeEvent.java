package com.dorbefen.locationmanager.event;

import java.util.Collections;
import java.util.Set;

/** The dotted config keys that one commit changed. */
public class ConfigChangeEvent {
    private final Set<String> dirtyKeys;

    public ConfigChangeEvent(Set<String> dirtyKeys) {
        // This is a read-only view, so later changes to the caller's set still show through it.
        this.dirtyKeys = Collections.unmodifiableSet(dirtyKeys);
    }

    /** True when the key, or a key under it ("geolocation" covers "geolocation.distanceFilter"), changed. */
    public boolean isDirty(String key) {
        if (dirtyKeys.contains(key)) return true;
        for (String dirty : dirtyKeys) {
            // The dot keeps "geo" from matching "geolocation.x".
            if (dirty.startsWith(key + ".")) return true;
        }
        return false;
    }
}
