package com.dorbefen.locationmanager.location;

import android.content.Context;

/** The position that confirms a deferred geofence transition; its answer is a geofence record. */
public class TSGeofenceTriggerRequest extends TSCurrentPositionRequest {

    protected TSGeofenceTriggerRequest(Builder builder) {
        super(builder);
    }

    /**
     * TSLocationManager delivers with getType(), so the answer is recorded with the geofence
     * event.
     */
    @Override
    public int getType() { return TSLocation.TYPE_GEOFENCE; }

    public static class Builder extends TSCurrentPositionRequest.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public TSGeofenceTriggerRequest build() { return new TSGeofenceTriggerRequest(this); }
    }
}
