package com.dorbefen.locationmanager.event;

import java.util.Map;

/** The schedule started or stopped tracking; the state is TSConfig's, runtime state included. */
public class ScheduleEvent {
    private final Map<String, Object> state;

    /**
     * The map is kept as given, without copying.
     */
    public ScheduleEvent(Map<String, Object> state) {
        this.state = state;
    }

    public Map<String, Object> getState() { return state; }
}
