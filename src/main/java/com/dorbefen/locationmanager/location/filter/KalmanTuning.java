package com.dorbefen.locationmanager.location.filter;

/** Initial estimate (m), covariance (m²), process noise Q and measurement noise R (m²). */
public final class KalmanTuning {
    public final double x0;
    public final double p0;
    public final double q;
    public final double r;

    public KalmanTuning(double x0, double p0, double q, double r) {
        this.x0 = x0;
        this.p0 = p0;
        this.q = q;
        this.r = r;
    }

    /**
     * A profile without its own case also gets the default tuning.
     */
    public static KalmanTuning forProfile(KalmanProfile profile) {
        switch (profile) {
            case Default:
            default:
                // Start at 0 m with a 10 m σ, 1 m² of process noise and a 5 m σ fix.
                return new KalmanTuning(0.0, 100.0, 1.0, 25.0);
        }
    }
}
