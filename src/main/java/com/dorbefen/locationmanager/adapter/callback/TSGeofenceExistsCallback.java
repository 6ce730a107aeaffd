/*
 * Receives a single boolean telling whether a geofence exists.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSGeofenceExistsCallback {
    void onResult(boolean exists);
}
