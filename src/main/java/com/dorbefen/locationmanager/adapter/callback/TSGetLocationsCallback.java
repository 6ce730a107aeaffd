/*
 * Delivers LocationModel records on success; failure carries an Integer code rather than a
 * message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSGetLocationsCallback {
    void onSuccess(List<LocationModel> records);
    void onFailure(Integer error);
}
