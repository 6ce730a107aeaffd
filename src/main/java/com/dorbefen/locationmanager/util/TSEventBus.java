/*
 * Keeps one process-wide bus in which each channel name maps to its own concurrent map of
 * listeners, keyed by a random UUID string. `on` stores a listener under a new key and returns
 * that key, `off` needs both the channel and the key, and `emit` calls each listener registered on
 * that channel at the moment it is called.
 */
package com.dorbefen.locationmanager.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** An in-process bus of named channels; listeners run on the emitting thread. */
public final class TSEventBus {

    public interface Listener {
        void onEvent(Object event);
    }

    private static final TSEventBus instance = new TSEventBus();

    public static TSEventBus get() { return instance; }

    private final Map<String, Map<String, Listener>> channels = new ConcurrentHashMap<>();

    /** Subscribes; the answer is the id that {@link #off} takes. */
    public String on(String channel, Listener listener) {
        String id = UUID.randomUUID().toString();
        // `computeIfAbsent` creates a channel's map atomically, so two first subscribers racing on
        // one channel still land in the same map. The map stays in place after its last listener
        // is removed.
        channels.computeIfAbsent(channel, c -> new ConcurrentHashMap<>()).put(id, listener);
        return id;
    }

    public void off(String channel, String id) {
        Map<String, Listener> listeners = channels.get(channel);
        if (listeners != null) listeners.remove(id);
    }

    public void emit(String channel, Object event) {
        Map<String, Listener> listeners = channels.get(channel);
        // Emitting on a channel that nobody ever subscribed to does nothing.
        if (listeners == null) return;
        for (Listener listener : listeners.values()) listener.onEvent(event);
    }
}
