package com.dorbefen.locationmanager.event;

/** The device gained or lost its network connection. */
public class ConnectivityChangeEvent {
    private final boolean connected;

    public ConnectivityChangeEvent(boolean connected) {
        this.connected = connected;
    }

    /**
     * True when the device has a connection after the change.
     */
    public boolean hasConnection() { return connected; }
}
