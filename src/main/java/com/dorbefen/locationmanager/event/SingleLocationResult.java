/*
 * Immutable holder bundling an int action code, a Location and a WorkManager Data object, each set
 * once by the constructor and exposed as a public final field.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import androidx.work.Data;

public final class SingleLocationResult {
    public final int action;
    public final Location location;
    public final Data inputData;

    public SingleLocationResult(final int action, final Location location, final Data inputData) {
        this.action = action;
        this.location = location;
        this.inputData = inputData;
    }
}
