/*
 * Delivers the uuid string of an inserted location on success, or a string error.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSInsertLocationCallback {
    void onSuccess(String uuid);
    void onFailure(String error);
}
