/* Stand-in for Google Play services' com.google.android.gms.location.CurrentLocationRequest. */
package com.google.android.gms.location;

public class CurrentLocationRequest {
    final int priority;
    final long maxUpdateAgeMillis;
    final long durationMillis;

    CurrentLocationRequest(int priority, long maxUpdateAgeMillis, long durationMillis) {
        this.priority = priority;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.durationMillis = durationMillis;
    }

    public static final class Builder {
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        private long maxUpdateAgeMillis = 60_000L;
        private long durationMillis = Long.MAX_VALUE;

        public Builder setPriority(int priority) { this.priority = priority; return this; }

        /** Every platform fix here is fine-grained. */
        public Builder setGranularity(int granularity) { return this; }

        /**
         * Unlike Play services, which throws for a negative age or a non-positive duration,
         * neither setter here checks its value.
         */
        public Builder setMaxUpdateAgeMillis(long millis) { this.maxUpdateAgeMillis = millis; return this; }

        public Builder setDurationMillis(long millis) { this.durationMillis = millis; return this; }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(priority, maxUpdateAgeMillis, durationMillis);
        }
    }
}
