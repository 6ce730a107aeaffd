/*
 * Success-or-failure result with no value and a string error, shaped like TSCallback.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSEmailLogCallback {
    void onSuccess();
    void onFailure(String error);
}
