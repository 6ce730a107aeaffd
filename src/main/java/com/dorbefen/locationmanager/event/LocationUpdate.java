package com.dorbefen.locationmanager.event;

import android.location.Location;

/** A new fix, as TSEventBus's "locationUpdate" channel carries it. */
public final class LocationUpdate {
    public final Location location;
    public final boolean isMoving;

    /**
     * The Location is kept as given, not copied.
     */
    public LocationUpdate(Location location, boolean isMoving) {
        this.location = location;
        this.isMoving = isMoving;
    }
}
