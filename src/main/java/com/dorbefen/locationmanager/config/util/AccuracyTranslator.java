package com.dorbefen.locationmanager.config.util;

import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Conversion between iOS-style CLLocationAccuracy values and
 * Android location priority codes.
 *
 * Stateless; safe to call from any thread.
 */
public final class AccuracyTranslator {

    private AccuracyTranslator() {}

    /** Translates a CLLocationAccuracy value to an Android priority. */
    public static int toAndroid(int clValue) {
        // Values outside the CL set pass through unchanged, so 102 stays 102. 100 is in the CL
        // set, so it is read as CL 100 and becomes 104, not 100.
        if (!isCLValue(clValue)) return clValue;
        switch (clValue) {
            case -2: case -1: case 0: return Priority.PRIORITY_HIGH_ACCURACY;
            case 10:                  return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            case 100:                 return Priority.PRIORITY_LOW_POWER;
            case 1000: case 3000:     return Priority.PRIORITY_PASSIVE;
            default:                  return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /** Defensive — returns value unchanged if already an Android priority. */
    public static int toAndroidSafe(int value) {
        // Android priorities are checked first so that 100 stays high accuracy. Plain toAndroid
        // would read it as CL 100 and return 104.
        if (isAndroidPriority(value)) return value;
        return toAndroid(value);
    }

    /** Translates an Android priority to a CL value; CL values are returned unchanged. */
    public static int toCL(int clValue) {
        // Every CL value comes back unchanged, 100 included. Others map as 104→100 and 105→1000,
        // and anything else, such as 102, becomes 10.
        if (isCLValue(clValue)) return clValue;
        switch (clValue) {
            case Priority.PRIORITY_HIGH_ACCURACY: return 0;
            case Priority.PRIORITY_LOW_POWER:     return 100;
            case Priority.PRIORITY_PASSIVE:       return 1000;
            default:  return 10;
        }
    }

    /** Conditional translation to an Android priority; any value not mapped becomes 102. */
    public static int translateIfNeeded(int clAccuracyOrPriority, boolean useCL) {
        TSLog.logger.debug("*** Translate: " + clAccuracyOrPriority + ", useCL: " + useCL);
        // With useCL false the input is returned as is, even if it is not an Android priority.
        if (!useCL) return clAccuracyOrPriority;
        // There is no isCLValue gate here, unlike toAndroid. Every unlisted input becomes 102,
        // including 10, 102 and 104.
        switch (clAccuracyOrPriority) {
            case -2: case -1: case 0: return Priority.PRIORITY_HIGH_ACCURACY;
            case 100:                 return Priority.PRIORITY_LOW_POWER;
            case 1000: case 3000:     return Priority.PRIORITY_PASSIVE;
            default:                  return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * This set overlaps the Android priorities only at 100.
     */
    public static boolean isCLValue(int value) {
        switch (value) {
            case 0: case -1: case -2: case 10: case 100: case 1000: case 3000:
                return true;
        }
        return false;
    }

    public static boolean isAndroidPriority(int value) {
        return (value == Priority.PRIORITY_HIGH_ACCURACY)
                || (value == Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                || (value == Priority.PRIORITY_LOW_POWER)
                || (value == Priority.PRIORITY_PASSIVE)
                ;
    }

    /** Inverse translation: Android priority back to CLLocationAccuracy. */
    public static int toCLFromAndroid(int priority) {
        // Unlike toCL, high accuracy maps to -1 here, not 0. Unknown priorities also map to -1.
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY:           return -1;   // kCLLocationAccuracyBest
            case Priority.PRIORITY_BALANCED_POWER_ACCURACY: return 10;   // kCLLocationAccuracyNearestTenMeters
            case Priority.PRIORITY_LOW_POWER:               return 100;  // kCLLocationAccuracyHundredMeters
            case Priority.PRIORITY_PASSIVE:                 return 1000; // kCLLocationAccuracyKilometer
            default:  return -1;   // kCLLocationAccuracyBest
        }
    }
}
