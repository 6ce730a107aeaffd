/*
 * Immutable snapshot of the "activity" settings, built by TSConfig through the public constructor
 * with arguments in the order its CtorOrder lists them. Each field's ConfigProp gives its
 * "activity.name" key, and its ConfigSpec gives the default and, for the numbers, a minimum of 0.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

/**
 * Names must follow the constructor's parameter order exactly, since TSConfig passes values by
 * position and picks the constructor only by parameter count; swapping two booleans here would
 * silently swap their values.
 */
@ConfigGroup("activity")
@CtorOrder({
        "activityRecognitionInterval",
        "minimumActivityRecognitionConfidence",
        "triggerActivities",
        "disableStopDetection",
        "disableMotionActivityUpdates",
        "stopOnStationary",
        "motionTriggerDelay"
})
public final class ActivityState {
    // Milliseconds.
    @ConfigProp(flat = "activityRecognitionInterval", group = "activity")
    @ConfigSpec(defaultInt = 10000, hasDefaultInt = true, minLong = 0)
    public final double activityRecognitionInterval;

    // Percent.
    @ConfigProp(flat = "minimumActivityRecognitionConfidence", group = "activity")
    @ConfigSpec(defaultInt = 75, hasDefaultInt = true, minLong = 0)
    public final int minimumActivityRecognitionConfidence;

    // Comma-separated activity names.
    @ConfigProp(flat = "triggerActivities", group = "activity")
    @ConfigSpec(defaultString = "in_vehicle, on_bicycle, on_foot, running, walking", hasDefaultString = true)
    public final String triggerActivities;

    // The three boolean settings default to false and carry no checks, so any Boolean is accepted.
    @ConfigProp(flat = "disableStopDetection", group = "activity")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableStopDetection;

    @ConfigProp(flat = "disableMotionActivityUpdates", group = "activity")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableMotionActivityUpdates;

    @ConfigProp(flat = "stopOnStationary", group = "activity")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean stopOnStationary;

    // Milliseconds.
    @ConfigProp(flat = "motionTriggerDelay", group = "activity")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0)
    public final int motionTriggerDelay;

    // Takes already coerced values; the interval's integer default 10000 arrives as 10000.0.
    public ActivityState(
            double activityRecognitionInterval,
            int minimumActivityRecognitionConfidence,
            String triggerActivities,
            boolean disableStopDetection,
            boolean disableMotionActivityUpdates,
            boolean stopOnStationary,
            int motionTriggerDelay) {
        this.activityRecognitionInterval = activityRecognitionInterval;
        // A minimum of 0 is the only bound, so a confidence of 150 is not refused.
        this.minimumActivityRecognitionConfidence = minimumActivityRecognitionConfidence;
        this.triggerActivities = triggerActivities;
        this.disableStopDetection = disableStopDetection;
        this.disableMotionActivityUpdates = disableMotionActivityUpdates;
        this.stopOnStationary = stopOnStationary;
        this.motionTriggerDelay = motionTriggerDelay;
    }
}
