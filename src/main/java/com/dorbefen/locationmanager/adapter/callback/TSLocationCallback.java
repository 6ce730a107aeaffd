package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/**
 * Receives each location event, or an Integer error code.
 */
public interface TSLocationCallback {
    void onLocation(LocationEvent event);
    /** A location error code, such as TSLocationManager.LOCATION_ERROR_TIMEOUT. */
    void onError(Integer code);
}
