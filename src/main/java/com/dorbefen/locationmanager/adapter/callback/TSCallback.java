/*
 * Reports completion of an operation that returns no value, or a string error.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
