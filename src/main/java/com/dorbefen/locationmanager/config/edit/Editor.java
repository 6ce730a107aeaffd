/*
 * Collects setting changes in an ordered map and hands them to a Committer in one batch. Each
 * section is an inner class, so every section's setters write into the owning editor's single map
 * and return the section for chaining. Keys are built from the section's group and the setter's
 * name. A key staged twice keeps its latest value at its first position. Nothing is applied until
 * commit, which passes a copy of the map and empties the editor so it can stage a new batch.
 */
package com.dorbefen.locationmanager.config.edit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A staged change set. The sections stage values under their dotted keys; {@link #commit()} hands
 * them all to the owner in one commit. A staged null restores the key's default.
 */
public class Editor {

    /** Applies a change set; TSConfig is the one owner. */
    public interface Committer {
        /**
         * Receives keys of the form "group.name" mapped to their new values; a null value asks for
         * the key's default.
         */
        void apply(Map<String, Object> changes);
    }

    private final Committer committer;
    /**
     * Insertion-ordered, so the committer sees changes in staging order.
     */
    private final Map<String, Object> changes = new LinkedHashMap<>();

    /**
     * Each section is created once with the editor, and all of them write into changes.
     */
    private final Geo geo = new Geo();
    private final Http http = new Http();
    private final App app = new App();
    private final Activity activity = new Activity();
    private final Auth auth = new Auth();
    private final Logger logger = new Logger();
    private final Persistence persistence = new Persistence();

    public Editor(Committer committer) {
        this.committer = committer;
    }

    public Geo geo() { return geo; }
    public Http http() { return http; }
    public App app() { return app; }
    public Activity activity() { return activity; }
    public Auth auth() { return auth; }
    public Logger logger() { return logger; }
    public Persistence persistence() { return persistence; }

    /** Stores every staged value at once; the editor is empty afterwards. */
    public void commit() {
        // The copy is taken and the editor cleared before applying, so the committer's map stays
        // fixed if this editor is reused, and the staged values are gone even if apply throws.
        Map<String, Object> staged = new LinkedHashMap<>(changes);
        changes.clear();
        committer.apply(staged);
    }

    /** One group's setters: each stages its value under group + "." + name. */
    public abstract class Section<S extends Section<S>> {
        /**
         * Dotted prefix of every key this section stages, such as "geolocation.filter".
         */
        private final String group;

        Section(String group) { this.group = group; }

        @SuppressWarnings("unchecked")
        S put(String name, Object value) {
            changes.put(group + "." + name, value);
            return (S) this;
        }
    }

    public final class Geo extends Section<Geo> {
        /**
         * Shares the editor's map, so filter and geolocation values commit in the same batch.
         */
        private final Filter filter = new Filter();

        /**
         * Keys are "geolocation." plus the setter's name, e.g. setDistanceFilter stages
         * "geolocation.distanceFilter".
         */
        Geo() { super("geolocation"); }

        public Filter filter() { return filter; }
        public Geo setDesiredAccuracy(int v) { return put("desiredAccuracy", v); }
        /**
         * Staged as a Float; TSConfig accepts any Number for numeric settings.
         */
        public Geo setDistanceFilter(float v) { return put("distanceFilter", v); }
        public Geo setLocationTimeout(int v) { return put("locationTimeout", v); }
        public Geo setLocationUpdateInterval(long v) { return put("locationUpdateInterval", v); }
        public Geo setFastestLocationUpdateInterval(long v) { return put("fastestLocationUpdateInterval", v); }
        public Geo setDeferTime(long v) { return put("deferTime", v); }
        public Geo setUseSignificantChangesOnly(boolean v) { return put("useSignificantChangesOnly", v); }
        public Geo setStopTimeout(long v) { return put("stopTimeout", v); }
        public Geo setStationaryRadius(int v) { return put("stationaryRadius", v); }
        public Geo setStopAfterElapsedMinutes(long v) { return put("stopAfterElapsedMinutes", v); }
        public Geo setDisableElasticity(boolean v) { return put("disableElasticity", v); }
        public Geo setElasticityMultiplier(float v) { return put("elasticityMultiplier", v); }
        public Geo setDisableLocationAuthorizationAlert(boolean v) { return put("disableLocationAuthorizationAlert", v); }
        public Geo setLocationAuthorizationRequest(String v) { return put("locationAuthorizationRequest", v); }
        public Geo setGeofenceProximityRadius(long v) { return put("geofenceProximityRadius", v); }
        public Geo setGeofenceInitialTriggerEntry(boolean v) { return put("geofenceInitialTriggerEntry", v); }
        public Geo setGeofenceModeHighAccuracy(boolean v) { return put("geofenceModeHighAccuracy", v); }
        public Geo setAllowIdenticalLocations(boolean v) { return put("allowIdenticalLocations", v); }
        public Geo setEnableTimestampMeta(boolean v) { return put("enableTimestampMeta", v); }
    }

    public final class Filter extends Section<Filter> {
        /**
         * A dotted group, so keys nest one level deeper: setUseKalman stages
         * "geolocation.filter.useKalman".
         */
        Filter() { super("geolocation.filter"); }

        public Filter setUseKalman(boolean v) { return put("useKalman", v); }
        public Filter setOdometerUseKalmanFilter(boolean v) { return put("odometerUseKalmanFilter", v); }
        public Filter setFilterDebug(boolean v) { return put("filterDebug", v); }
        public Filter setKalmanDebug(boolean v) { return put("kalmanDebug", v); }
        public Filter setKalmanProfile(int v) { return put("kalmanProfile", v); }
        public Filter setPolicy(int v) { return put("policy", v); }
        public Filter setOdometerPolicy(int v) { return put("odometerPolicy", v); }
        public Filter setMaxImpliedSpeed(double v) { return put("maxImpliedSpeed", v); }
        public Filter setMaxBurstDistance(double v) { return put("maxBurstDistance", v); }
        public Filter setBurstWindow(double v) { return put("burstWindow", v); }
        public Filter setOdometerAccuracyThreshold(double v) { return put("odometerAccuracyThreshold", v); }
        public Filter setTrackingAccuracyThreshold(double v) { return put("trackingAccuracyThreshold", v); }
        public Filter setRollingWindow(int v) { return put("rollingWindow", v); }
    }

    public final class Http extends Section<Http> {
        Http() { super("http"); }

        public Http setUrl(String v) { return put("url", v); }
        public Http setMethod(String v) { return put("method", v); }
        public Http setRootProperty(String v) { return put("rootProperty", v); }
        /**
         * The JSONObject is staged by reference, so changes made to it before commit are what gets
         * stored.
         */
        public Http setHeaders(JSONObject v) { return put("headers", v); }
        public Http setParams(JSONObject v) { return put("params", v); }
        public Http setTimeout(int v) { return put("timeout", v); }
        public Http setAutoSync(boolean v) { return put("autoSync", v); }
        public Http setAutoSyncThreshold(int v) { return put("autoSyncThreshold", v); }
        public Http setBatchSync(boolean v) { return put("batchSync", v); }
        public Http setMaxBatchSize(int v) { return put("maxBatchSize", v); }
        public Http setDisableAutoSyncOnCellular(boolean v) { return put("disableAutoSyncOnCellular", v); }
    }

    public final class App extends Section<App> {
        App() { super("app"); }

        public App setStopOnTerminate(boolean v) { return put("stopOnTerminate", v); }
        public App setStartOnBoot(boolean v) { return put("startOnBoot", v); }
        /**
         * The two overloads stage a Double or an Integer. Both pass the numeric checks, but
         * switching from one to the other with the same number still counts as a change, since
         * "60.0" and "60" differ.
         */
        public App setHeartbeatInterval(double v) { return put("heartbeatInterval", v); }
        public App setHeartbeatInterval(int v) { return put("heartbeatInterval", v); }
        /**
         * Wrapped in a JSONArray so the staged value is already a JSON type when TSConfig puts it
         * into the settings JSON.
         */
        public App setSchedule(List<String> v) { return put("schedule", new JSONArray(v)); }
        public App setScheduleUseAlarmManager(boolean v) { return put("scheduleUseAlarmManager", v); }
        public App setEnableHeadless(boolean v) { return put("enableHeadless", v); }
        public App setHeadlessJobService(String v) { return put("headlessJobService", v); }
        /**
         * Converted to a JSONObject, so the settings JSON holds an object rather than a Java map.
         */
        public App setBackgroundPermissionRationale(Map<String, String> v) { return put("backgroundPermissionRationale", new JSONObject(v)); }
        public App setServiceLaunchDelay(long v) { return put("serviceLaunchDelay", v); }
    }

    public final class Activity extends Section<Activity> {
        Activity() { super("activity"); }

        public Activity setActivityRecognitionInterval(double v) { return put("activityRecognitionInterval", v); }
        public Activity setMinimumActivityRecognitionConfidence(int v) { return put("minimumActivityRecognitionConfidence", v); }
        public Activity setTriggerActivities(String v) { return put("triggerActivities", v); }
        public Activity setDisableStopDetection(boolean v) { return put("disableStopDetection", v); }
        public Activity setDisableMotionActivityUpdates(boolean v) { return put("disableMotionActivityUpdates", v); }
        public Activity setStopOnStationary(boolean v) { return put("stopOnStationary", v); }
        public Activity setMotionTriggerDelay(int v) { return put("motionTriggerDelay", v); }
    }

    public final class Auth extends Section<Auth> {
        /**
         * The keys that reset restores; they mirror the setters below and must change along with
         * them.
         */
        private final String[] names = {"strategy", "accessToken", "refreshUrl", "refreshToken", "expires", "refreshPayload", "refreshHeaders"};

        Auth() { super("authorization"); }

        public Auth setStrategy(String v) { return put("strategy", v); }
        public Auth setAccessToken(String v) { return put("accessToken", v); }
        public Auth setRefreshUrl(String v) { return put("refreshUrl", v); }
        public Auth setRefreshToken(String v) { return put("refreshToken", v); }
        public Auth setExpires(long v) { return put("expires", v); }
        /**
         * Copied into a new JSONObject at staging time, so later edits to the map are not seen.
         */
        public Auth setRefreshPayload(Map<String, Object> v) { return put("refreshPayload", new JSONObject(v)); }
        public Auth setRefreshHeaders(Map<String, Object> v) { return put("refreshHeaders", new JSONObject(v)); }

        /** Stages every authorization key back to its default. */
        public Auth reset() {
            // On commit, each authorization key is removed and reads its default again. Values
            // staged earlier for these keys are overwritten by the nulls, while setters called
            // after reset win.
            for (String name : names) put(name, null);
            return this;
        }
    }

    public final class Logger extends Section<Logger> {
        Logger() { super("logger"); }

        public Logger setDebug(boolean v) { return put("debug", v); }
        public Logger setLogLevel(int v) { return put("logLevel", v); }
        public Logger setLogMaxDays(int v) { return put("logMaxDays", v); }
    }

    public final class Persistence extends Section<Persistence> {
        Persistence() { super("persistence"); }

        public Persistence setMaxDaysToPersist(int v) { return put("maxDaysToPersist", v); }
        public Persistence setMaxRecordsToPersist(int v) { return put("maxRecordsToPersist", v); }
        public Persistence setPersistMode(int v) { return put("persistMode", v); }
        public Persistence setExtras(JSONObject v) { return put("extras", v); }
        public Persistence setLocationTemplate(String v) { return put("locationTemplate", v); }
        public Persistence setGeofenceTemplate(String v) { return put("geofenceTemplate", v); }
        public Persistence setLocationsOrderDirection(String v) { return put("locationsOrderDirection", v); }
        public Persistence setDisableProviderChangeRecord(boolean v) { return put("disableProviderChangeRecord", v); }
        public Persistence setTimestampFormat(String v) { return put("timestampFormat", v); }
    }
}
