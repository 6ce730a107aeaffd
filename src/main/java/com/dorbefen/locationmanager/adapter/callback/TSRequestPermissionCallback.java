package com.dorbefen.locationmanager.adapter.callback;

/**
 * Success and failure both carry an int status code.
 */
public interface TSRequestPermissionCallback {
    /** The resulting status (or accuracy authorization). */
    void onSuccess(int status);
    void onFailure(int status);
}
