/*
 * Keeps listeners per event name and delivers each posted payload by posting a task per listener
 * to BackgroundGeolocation's UI handler, so delivery happens later on that handler, not on the
 * poster's thread. When an event has no listeners and the app state enables headless mode with a
 * class name set, the payload is wrapped in a HeadlessEvent and handed to a new instance of that
 * class made by reflection. The single instance is bound to the application context.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.logger.TSLog;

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
        // Falls back to the given context when it has no application context, so the manager
        // always holds one.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different context replaces the instance, and every listener registered on the old one
        // is dropped with it.
        if (instance == null || instance.context != app) instance = new EventManager(app);
        return instance;
    }

    private final Context context;
    private final Map<String, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    private EventManager(Context context) {
        this.context = context;
    }

    public <T> void addListener(String event, EventListener<T> listener) {
        // computeIfAbsent creates each list once even under concurrent adds, and
        // CopyOnWriteArrayList lets post iterate while other threads add or remove. Adding the
        // same listener twice keeps both entries, so it would be called twice.
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public <T> void removeListener(String event, EventListener<T> listener) {
        List<EventListener<?>> list = listeners.get(event);
        // Removes one occurrence; an unknown event or an unregistered listener is ignored.
        if (list != null) list.remove(listener);
    }

    /** To each listener of the event; with none and enableHeadless, to the headlessJobService. */
    @SuppressWarnings("unchecked")
    public void post(String event, Object payload) {
        List<EventListener<?>> list = listeners.get(event);
        if (list == null || list.isEmpty()) {
            // The config is read at post time, so a change to enableHeadless applies to the next
            // event that has no listener.
            AppState app = TSConfig.getInstance(context).app();
            if (app.enableHeadless && !app.headlessJobService.isEmpty()) {
                BackgroundGeolocation.getUiHandler().post(() -> {
                    // A new instance is made for each event with its no-arg constructor. A missing
                    // class, a missing constructor, or a class that is not an EventListener is
                    // logged, and the event is dropped.
                    try {
                        ((EventListener<HeadlessEvent>) Class.forName(app.headlessJobService).getDeclaredConstructor().newInstance())
                                .onEvent(new HeadlessEvent(context, event, payload));
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        TSLog.logger.error(TSLog.error("headlessJobService " + app.headlessJobService + ": " + e), e);
                    }
                });
            }
            return;
        }
        // Each listener gets its own posted task, in list order. The iteration works on a
        // snapshot, so a listener added during the loop is not reached for this event.
        for (EventListener<?> listener : list) {
            BackgroundGeolocation.getUiHandler().post(() -> {
                // A listener removed after the post is not called.
                if (list.contains(listener)) ((EventListener<Object>) listener).onEvent(payload);
            });
        }
    }
}
