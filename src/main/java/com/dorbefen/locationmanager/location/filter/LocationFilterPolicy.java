package com.dorbefen.locationmanager.location.filter;

/**
 * How {@link LocationFilter} treats outliers: PassThrough only labels them, Adjust caps them,
 * Conservative rejects extreme ones and caps mild ones. Stored in config by id.
 */
public enum LocationFilterPolicy {
    /**
     * Ids are stored in config; renumbering would change what saved settings mean.
     */
    PassThrough(0),
    Adjust(1),
    Conservative(2);

    public final int id;

    LocationFilterPolicy(int id) { this.id = id; }

    public int getId() { return id; }

    /** Unknown ids give {@link #Adjust}, the filter's default. */
    public static LocationFilterPolicy fromId(int id) {
        for (LocationFilterPolicy policy : values()) {
            if (policy.id == id) return policy;
        }
        return Adjust;
    }
}
