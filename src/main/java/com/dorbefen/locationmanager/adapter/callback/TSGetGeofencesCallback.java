/*
 * Delivers a list of TSGeofence objects on success, or a string error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.List;

public interface TSGetGeofencesCallback {
    void onSuccess(List<TSGeofence> geofences);
    void onFailure(String error);
}
