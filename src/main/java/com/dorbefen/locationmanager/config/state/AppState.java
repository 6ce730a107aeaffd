/*
 * Holds the "app" group as one immutable value. Each public final field carries its flat key,
 * group and default in annotations, and the constructor fills all nine fields from arguments in
 * the order that CtorOrder names. Nothing here reads, checks or converts a value; the caller
 * resolves the values and passes them in.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import java.util.List;
import java.util.Map;

/**
 * The names below match the constructor's parameters one for one and in the same order. A field
 * that is added, removed or moved must change in both places so the two stay aligned.
 */
@ConfigGroup("app")
@CtorOrder({
        "stopOnTerminate",
        "startOnBoot",
        "heartbeatInterval",
        "schedule",
        "scheduleUseAlarmManager",
        "enableHeadless",
        "headlessJobService",
        "backgroundPermissionRationale",
        "serviceLaunchDelay"
})
public final class AppState {
    // Defaults to true, the only boolean in this group whose default is true.
    @ConfigProp(flat = "stopOnTerminate", group = "app")
    @ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true)
    public final boolean stopOnTerminate;

    @ConfigProp(flat = "startOnBoot", group = "app")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean startOnBoot;

    // Seconds; -1 disables the heartbeat.
    @ConfigProp(flat = "heartbeatInterval", group = "app")
    @ConfigSpec(defaultInt = -1, hasDefaultInt = true, minLong = -1)
    public final double heartbeatInterval;

    // Defaults to an empty JSON array, held as a list of strings; the field refers to the same
    // list the caller passed in.
    @ConfigProp(flat = "schedule", group = "app")
    @ConfigSpec(defaultJson = "[]", hasDefaultJson = true)
    public final List<String> schedule;

    @ConfigProp(flat = "scheduleUseAlarmManager", group = "app")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean scheduleUseAlarmManager;

    @ConfigProp(flat = "enableHeadless", group = "app")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean enableHeadless;

    @ConfigProp(flat = "headlessJobService", group = "app")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String headlessJobService;

    // Defaults to an empty JSON object, held as a map from string to string.
    @ConfigProp(flat = "backgroundPermissionRationale", group = "app")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final Map<String, String> backgroundPermissionRationale;

    // Milliseconds.
    @ConfigProp(flat = "serviceLaunchDelay", group = "app")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0)
    public final long serviceLaunchDelay;

    // Assigns each argument unchanged, so the bounds and defaults declared on the fields hold only
    // if the caller has already applied them.
    public AppState(
            boolean stopOnTerminate,
            boolean startOnBoot,
            double heartbeatInterval,
            List<String> schedule,
            boolean scheduleUseAlarmManager,
            boolean enableHeadless,
            String headlessJobService,
            Map<String, String> backgroundPermissionRationale,
            long serviceLaunchDelay) {
        this.stopOnTerminate = stopOnTerminate;
        this.startOnBoot = startOnBoot;
        this.heartbeatInterval = heartbeatInterval;
        this.schedule = schedule;
        this.scheduleUseAlarmManager = scheduleUseAlarmManager;
        this.enableHeadless = enableHeadless;
        this.headlessJobService = headlessJobService;
        this.backgroundPermissionRationale = backgroundPermissionRationale;
        this.serviceLaunchDelay = serviceLaunchDelay;
    }
}
