/*
 * Holds the options of a repeating position request, built through its Builder and read by
 * TSLocationManager.watchPosition. interval is passed to the platform as the minimum time between
 * fixes. timeout restarts with each fix, so the error repeats only after a full silent timeout. No
 * value is checked here, so a zero or negative setting reaches the platform or the timer as given.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/**
 * A fix every {@code interval} ms until stopped; {@code timeout} seconds without one reports
 * TSLocationManager.LOCATION_ERROR_TIMEOUT.
 */
public class TSWatchPositionRequest {
    public final Context context;
    public final long interval;
    public final int timeout;
    public final boolean persist;
    public final JSONObject extras;
    public final TSLocationCallback callback;

    protected TSWatchPositionRequest(Builder builder) {
        this.context = builder.context;
        this.interval = builder.interval;
        this.timeout = builder.timeout;
        this.persist = builder.persist;
        this.extras = builder.extras;
        this.callback = builder.callback;
    }

    public static class Builder {
        private final Context context;
        /**
         * The default is one fix per second at most, with no minimum distance.
         */
        private long interval = 1000L;
        /**
         * The default timeout is 60 seconds, scheduled as 60,000 ms.
         */
        private int timeout = 60;
        /**
         * Watch answers are not stored by default; each fix is still sent to the callback.
         */
        private boolean persist = false;
        private JSONObject extras;
        private TSLocationCallback callback;

        public Builder(Context context) {
            // Only the application context is kept, so a request doesn't hold on to an activity.
            this.context = context.getApplicationContext();
        }

        public Builder setInterval(long millis) { this.interval = millis; return this; }
        public Builder setTimeout(int seconds) { this.timeout = seconds; return this; }
        public Builder setPersist(boolean persist) { this.persist = persist; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }
        public Builder setCallback(TSLocationCallback callback) { this.callback = callback; return this; }

        public TSWatchPositionRequest build() { return new TSWatchPositionRequest(this); }
    }
}
