/*
 * Delivers one TSGeofence on success, or a string error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.geofence.TSGeofence;

public interface TSGetGeofenceCallback {
    void onSuccess(TSGeofence geofence);
    void onFailure(String error);
}
