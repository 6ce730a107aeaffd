package com.dorbefen.locationmanager.location.filter;

/** Kalman tuning profile, stored in config by id. */
public enum KalmanProfile {
    /**
     * Ids are stored in config, so an existing id must not change.
     */
    Default(0);

    public final int id;

    KalmanProfile(int id) { this.id = id; }

    public int getId() { return id; }

    /** Unknown ids give {@link #Default}. */
    public static KalmanProfile fromId(int id) {
        for (KalmanProfile profile : values()) {
            if (profile.id == id) return profile;
        }
        return Default;
    }
}
