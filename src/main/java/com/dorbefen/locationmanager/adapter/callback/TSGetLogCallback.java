/*
 * Delivers the log as one String on success, or a string error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSGetLogCallback {
    void onSuccess(String log);
    void onFailure(String error);
}
