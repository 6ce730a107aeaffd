/*
 * Holds the options of a one-shot position request, built through its Builder. Only the Builder
 * constructs it, and TSGeofenceTriggerRequest extends both to change the record type.
 * TSLocationManager.getCurrentPosition reads these fields. maximumAge and desiredAccuracy act only
 * when above 0, so at their defaults of 0 neither the cache nor an early finish applies.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/**
 * A one-shot position: up to {@code samples} fixes within {@code timeout} seconds, the most
 * accurate answering (a fix within {@code desiredAccuracy} meters ends it early), or a cached fix
 * no older than {@code maximumAge} ms at once.
 */
public class TSCurrentPositionRequest {
    public final Context context;
    public final int timeout;
    public final double desiredAccuracy;
    public final long maximumAge;
    public final int samples;
    public final boolean persist;
    public final JSONObject extras;
    public final TSLocationCallback callback;

    protected TSCurrentPositionRequest(Builder builder) {
        this.context = builder.context;
        this.timeout = builder.timeout;
        this.desiredAccuracy = builder.desiredAccuracy;
        this.maximumAge = builder.maximumAge;
        // samples is clamped to at least 1, so setSamples(0) or a negative count still waits for
        // one fix before finishing early.
        this.samples = Math.max(1, builder.samples);
        this.persist = builder.persist;
        this.extras = builder.extras;
        this.callback = builder.callback;
    }

    /** The record type of the answer. */
    public int getType() { return TSLocation.TYPE_CURRENT_POSITION; }

    public static class Builder {
        /**
         * This is protected so a subclass Builder can pass it on to its own request; it holds the
         * application context taken in the constructor.
         */
        protected final Context context;
        /**
         * The default is 30 seconds, which becomes 30,000 ms when the manager schedules the
         * timeout.
         */
        private int timeout = 30;
        private double desiredAccuracy = 0.0;
        private long maximumAge = 0L;
        private int samples = 3;
        /**
         * Current-position answers are stored by default, unlike watch answers.
         */
        private boolean persist = true;
        private JSONObject extras;
        private TSLocationCallback callback;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setTimeout(int seconds) { this.timeout = seconds; return this; }
        public Builder setDesiredAccuracy(double meters) { this.desiredAccuracy = meters; return this; }
        public Builder setMaximumAge(long millis) { this.maximumAge = millis; return this; }
        public Builder setSamples(int samples) { this.samples = samples; return this; }
        public Builder setPersist(boolean persist) { this.persist = persist; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }
        public Builder setCallback(TSLocationCallback callback) { this.callback = callback; return this; }

        public TSCurrentPositionRequest build() { return new TSCurrentPositionRequest(this); }
    }
}
