package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * An event that no listener was there to take (the app's UI is gone): with enableHeadless it goes
 * to a new instance of the headlessJobService class, an EventManager.EventListener of this type.
 */
public class HeadlessEvent {
    public final Context context;
    public final String name;
    public final Object event;

    /**
     * When EventManager builds it, context is the application context whenever there is one.
     */
    public HeadlessEvent(Context context, String name, Object event) {
        this.context = context;
        this.name = name;
        this.event = event;
    }
}
