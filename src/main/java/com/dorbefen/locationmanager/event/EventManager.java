package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners by event name (EventName); each event reaches them on the main thread. */
public class EventManager {

    public interface EventListener<T> {
        void onEvent(T event);
    }

    private static EventManager instance;

    public static synchronized EventManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new EventManager(app);
        return instance;
    }

    private final Context context;
    private final Map<String, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    private EventManager(Context context) {
        this.context = context;
    }

    public <T> void addListener(String event, EventListener<T> listener) {
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public <T> void removeListener(String event, EventListener<T> listener) {
        List<EventListener<?>> list = listeners.get(event);
        if (list != null) list.remove(listener);
    }

    public boolean hasListeners(String event) {
        List<EventListener<?>> list = listeners.get(event);
        return list != null && !list.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public void post(String event, Object payload) {
        List<EventListener<?>> list = listeners.get(event);
        if (list == null) return;
        for (EventListener<?> listener : list) {
            BackgroundGeolocation.getUiHandler().post(() -> {
                // A listener removed after the post is not called.
                if (list.contains(listener)) ((EventListener<Object>) listener).onEvent(payload);
            });
        }
    }
}
