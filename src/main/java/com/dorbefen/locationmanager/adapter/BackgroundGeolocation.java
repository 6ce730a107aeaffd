/*
 * Forms one adapter per application context. Each public call becomes work on the library's
 * managers, and its callback is posted to one shared main-thread Handler. Listeners go into the
 * context's EventManager, and each is kept as a Subscription handle, so removeListeners can drop
 * them all. ready should come first: only it registers the receiver and the network callback that
 * turn provider, power-save, notification and connectivity changes into events, and it resumes
 * tracking when the stored enabled flag is set. A permission request waits in permissionWaiters
 * until PermissionActivity reports back through onPermissionResult, which then reads the state
 * again.
 */
package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.GeofenceStore;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.event.EventName;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.ScheduleEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.SlcLocationProvider;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import com.dorbefen.locationmanager.location.TrackingManager;
import com.dorbefen.locationmanager.location.TrackingService;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's Java API: each call does its work and answers its callback on the main thread.
 */
public class BackgroundGeolocation {
    /** getLocations' failure code: the store could not be read. */
    public static final int ERROR_STORE = 500;
    /**
     * The key of the heartbeat's one-shot alarm: scheduleHeartbeat sets it and stop cancels it.
     */
    public static final String ACTION_HEARTBEAT = "HEARTBEAT";
    /** The broadcast of a notification's button; its extra "action" names the button. */
    public static final String ACTION_NOTIFICATION = "com.dorbefen.locationmanager.NOTIFICATION_ACTION";

    /**
     * Rebuilt whenever getInstance gets a different application context; the comparison is by
     * identity.
     */
    private static BackgroundGeolocation instance;
    private static Handler uiHandler;
    /**
     * Created and registered on the default EventBus by the first getInstance call, and then
     * shared by every instance after it.
     */
    private static GeofenceRelay relay;

    /**
     * Keeps the application context when there is one, so the singleton does not hold on to an
     * activity. Synchronized, so callers racing on the first call get one instance and one relay.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new BackgroundGeolocation(app);
        if (relay == null) {
            relay = new GeofenceRelay();
            EventBus.getDefault().register(relay);
        }
        return instance;
    }

    /** Hands the geofence events that GeofencingProcessor posts on EventBus to onGeofence's listeners. */
    public static final class GeofenceRelay {
        @Subscribe
        public void onGeofenceEvent(GeofenceEvent event) {
            // Reads the instance current when the event arrives, so events reach whichever adapter
            // is current; with no instance the event is dropped.
            BackgroundGeolocation current = instance;
            if (current != null) EventManager.getInstance(current.context).post(EventName.GEOFENCE, event);
        }
    }

    /** Runs callbacks on the main thread. */
    public static synchronized Handler getUiHandler() {
        // Created lazily and shared by all instances, so every callback in this class runs on the
        // main looper.
        if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
        return uiHandler;
    }

    /** What an onX method answers: close() removes just that listener. */
    public final class Subscription {
        private final String event;
        private final EventManager.EventListener<?> listener;

        Subscription(String event, EventManager.EventListener<?> listener) {
            this.event = event;
            this.listener = listener;
        }

        /**
         * Undoes both halves of subscribe: the EventManager registration and this adapter's record
         * of the handle.
         */
        public void close() {
            EventManager.getInstance(context).removeListener(event, listener);
            subscriptions.remove(this);
        }
    }

    private final Context context;
    /**
     * Copy-on-write, so removeListeners can iterate while each close removes its own entry,
     * without ConcurrentModificationException.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * A weak reference, so a finished activity is not kept alive; getActivity answers null until
     * setActivity is called.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Non-null once ready has registered its receivers; a later ready skips registration, so
     * nothing is registered twice.
     */
    private BroadcastReceiver providerReceiver;
    /**
     * The last provider state seen; onProviderChange compares against it so that an unchanged
     * state posts nothing.
     */
    private LocationProviderChangeEvent providerState;
    /**
     * Callbacks waiting for PermissionActivity; each is removed when it runs, so it is answered
     * once.
     */
    private final List<Runnable> permissionWaiters = new CopyOnWriteArrayList<>();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /**
     * Watches the location providers, power-save mode, connectivity and notification actions, and
     * resumes tracking that was enabled before.
     */
    public void ready(TSCallback callback) {
        if (providerReceiver == null) {
            // The state at registration is the baseline, so a first broadcast that changes nothing
            // posts no event.
            providerState = new LocationProviderChangeEvent(context);
            EventManager events = EventManager.getInstance(context);
            providerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String action = intent.getAction();
                    // Routes by action: power-save posts the current mode, a notification posts
                    // its "action" extra (null when it is missing), and the remaining action in
                    // the filter, PROVIDERS_CHANGED, checks the provider state again.
                    if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                        events.post(EventName.POWERSAVECHANGE, isPowerSaveMode());
                    } else if (ACTION_NOTIFICATION.equals(action)) {
                        events.post(EventName.NOTIFICATIONACTION, intent.getStringExtra("action"));
                    } else {
                        onProviderChange();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(ACTION_NOTIFICATION);
            // RECEIVER_NOT_EXPORTED lets in system broadcasts and the app's own, so
            // ACTION_NOTIFICATION has to be sent from within the app.
            context.registerReceiver(providerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Follows the default network: onAvailable posts connected true and onLost posts
            // false, each as a ConnectivityChangeEvent.
            connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    events.post(EventName.CONNECTIVITYCHANGE, new ConnectivityChangeEvent(true));
                }

                @Override
                public void onLost(Network network) {
                    events.post(EventName.CONNECTIVITYCHANGE, new ConnectivityChangeEvent(false));
                }
            });
        }
        TSConfig config = TSConfig.getInstance(context);
        // Resumes from the stored flag without calling setEnabled, so resuming posts no
        // enabledchange.
        if (config.getEnabled()) startTracking();
        // Success is posted whether or not tracking resumed; a null callback is allowed here.
        if (callback != null) getUiHandler().post(callback::onSuccess);
    }

    /**
     * Starts tracking locations (trackingMode 1), first asking for location permission when the app
     * has none, unless disableLocationAuthorizationAlert.
     */
    public void start(TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Permission is asked for only when the state is denied and the alert is not disabled;
        // with the alert disabled, tracking starts even without permission.
        if (getProviderState().status == LocationProviderChangeEvent.STATUS_DENIED && !config.geo().disableLocationAuthorizationAlert) {
            // start's callback is answered only after the permission round ends: success starts
            // tracking, and failure passes a fixed message.
            requestPermission(new TSRequestPermissionCallback() {
                @Override
                public void onSuccess(int status) { startTrackingMode(callback); }

                @Override
                public void onFailure(int status) {
                    if (callback != null) callback.onFailure("Location permission denied");
                }
            });
            return;
        }
        startTrackingMode(callback);
    }

    private void startTrackingMode(TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // The mode is set first because startTracking reads it to decide whether to start the
        // location sources.
        config.setTrackingMode(1);
        // Posts enabledchange only when the flag actually changes; start while already started
        // posts nothing but still runs startTracking again.
        setEnabled(true);
        startTracking();
        if (callback != null) getUiHandler().post(callback::onSuccess);
    }

    /** Monitors geofences only (trackingMode 0). */
    public void startGeofences(TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Location sources are stopped here because startTracking in mode 0 returns before it
        // would start or stop them, and only the geofence manager keeps running.
        if (SlcLocationProvider.INSTANCE != null) SlcLocationProvider.INSTANCE.stop();
        TrackingManager.getInstance(context).stop();
        config.setTrackingMode(0);
        setEnabled(true);
        startTracking();
        if (callback != null) getUiHandler().post(callback::onSuccess);
    }

    public void stop(TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Shuts down the geofences, both location sources, the heartbeat alarm and the service,
        // then clears isMoving and enabled; setEnabled posts enabledchange if tracking was on.
        TSGeofenceManager.getInstance(context).stop();
        if (SlcLocationProvider.INSTANCE != null) SlcLocationProvider.INSTANCE.stop();
        TrackingManager.getInstance(context).stop();
        TSScheduleManager.getInstance(context).cancelOneShot(ACTION_HEARTBEAT);
        TrackingService.stop(context);
        config.setIsMoving(false);
        setEnabled(false);
        if (callback != null) getUiHandler().post(callback::onSuccess);
    }

    /** Forces a motion change, when tracking. */
    public void changePace(boolean isMoving) {
        TSConfig config = TSConfig.getInstance(context);
        // Without tracking it only logs a warning; in significant-changes mode the change goes
        // through SlcLocationProvider with no callback, and otherwise through TrackingManager.
        if (!config.getEnabled()) {
            TSLog.logger.warn(TSLog.warn("changePace ignored: tracking is not started"));
        } else if (config.geo().useSignificantChangesOnly) {
            SlcLocationProvider.getInstance(context).requestMotionChange(isMoving, null);
        } else {
            TrackingManager.getInstance(context).changePace(isMoving);
        }
    }

    private void startTracking() {
        TSConfig config = TSConfig.getInstance(context);
        // The heartbeat alarm and the service start in both modes, before the mode check.
        scheduleHeartbeat();
        TrackingService.start(context);
        TSGeofenceManager.getInstance(context).start();
        // Mode 0 stops here, with geofence monitoring and the service running but no location
        // source started.
        if (config.getTrackingMode() != 1) return;
        if (config.geo().useSignificantChangesOnly) {
            SlcLocationProvider provider = SlcLocationProvider.getInstance(context);
            // The provider takes the current geolocation settings before it starts, so a config
            // change made since the last start is applied.
            provider.configureFromGeoState(config.geo());
            provider.start();
            provider.resumeMotionState(true);
        } else {
            TrackingManager.getInstance(context).start();
        }
    }

    private void setEnabled(boolean enabled) {
        TSConfig config = TSConfig.getInstance(context);
        // Neither stores nor posts when the flag is unchanged, so listeners see only real
        // transitions.
        if (config.getEnabled() == enabled) return;
        config.setEnabled(enabled);
        EventManager.getInstance(context).post(EventName.ENABLEDCHANGE, enabled);
    }

    // ── Geofences ───────────────────────────────────────────────────────────

    public void addGeofence(TSGeofence geofence, TSCallback callback) {
        addGeofences(Collections.singletonList(geofence), callback);
    }

    /**
     * Saves each geofence, then tells the manager of all identifiers in one call. The callback
     * must not be null: building callback::onSuccess from null throws NullPointerException, after
     * the geofences are already saved.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        List<String> ids = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            GeofenceStore.getInstance(context).save(geofence);
            ids.add(geofence.getIdentifier());
        }
        TSGeofenceManager.getInstance(context).onGeofencesChanged(ids);
        getUiHandler().post(callback::onSuccess);
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // Each identifier is deleted from the store first, then the manager is told of the whole
        // list; the callback must not be null.
        for (String identifier : identifiers) GeofenceStore.getInstance(context).delete(identifier);
        TSGeofenceManager.getInstance(context).onGeofencesChanged(identifiers);
        getUiHandler().post(callback::onSuccess);
    }

    /** Removes every geofence. */
    public void removeGeofences(TSCallback callback) {
        // Collects the identifiers before deleting any, so the store is not changed while all()'s
        // result is walked.
        List<String> ids = new ArrayList<>();
        for (TSGeofence geofence : GeofenceStore.getInstance(context).all()) ids.add(geofence.getIdentifier());
        removeGeofences(ids, callback);
    }

    public void getGeofences(TSGetGeofencesCallback callback) {
        // Read on the caller's thread; only the answer is posted to the main thread.
        List<TSGeofence> geofences = GeofenceStore.getInstance(context).all();
        getUiHandler().post(() -> callback.onSuccess(geofences));
    }

    public void getGeofence(String identifier, TSGetGeofenceCallback callback) {
        TSGeofence geofence = GeofenceStore.getInstance(context).find(identifier);
        getUiHandler().post(() -> {
            if (geofence != null) callback.onSuccess(geofence);
            else callback.onFailure("Geofence not found: " + identifier);
        });
    }

    public void geofenceExists(String identifier, TSGeofenceExistsCallback callback) {
        // The lookup happens now; its result reaches the callback later, on the main thread.
        boolean exists = GeofenceStore.getInstance(context).find(identifier) != null;
        getUiHandler().post(() -> callback.onResult(exists));
    }

    // ── Heartbeat, schedule, power ──────────────────────────────────────────

    private void scheduleHeartbeat() {
        // heartbeatInterval is in seconds and oneShot takes milliseconds: 60 becomes 60000 and 0.5
        // becomes 500, while the cast truncates 1.0005 to 1000. Zero or a negative interval
        // schedules nothing.
        double seconds = TSConfig.getInstance(context).app().heartbeatInterval;
        if (seconds > 0) TSScheduleManager.getInstance(context).oneShot(ACTION_HEARTBEAT, (long) (seconds * 1000), true);
    }

    /** Fires the heartbeat with the last known location, then waits heartbeatInterval again. */
    public void onHeartbeat() {
        // A heartbeat that arrives after stop does nothing and does not reschedule, so the chain
        // ends with tracking.
        if (!TSConfig.getInstance(context).getEnabled()) return;
        Location last = TSLocationManager.getInstance(context).getLastGoodLocationNow();
        EventManager.getInstance(context).post(EventName.HEARTBEAT,
                new HeartbeatEvent(last == null ? null : new TSLocation(context, TSLocation.TYPE_HEARTBEAT, last)));
        // Each heartbeat sets the next one-shot, which keeps the heartbeat repeating while
        // enabled.
        scheduleHeartbeat();
    }

    public boolean startSchedule() {
        return TSScheduleManager.getInstance(context).startSchedule();
    }

    public void stopSchedule() {
        TSScheduleManager.getInstance(context).stopSchedule();
    }

    /** Plays a ToneGenerator tone (one of its TONE_ constants) for a second. */
    public void startTone(int soundId) {
        // A new generator on each call, played for 1000 ms and released 1500 ms later, after the
        // tone has finished.
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(soundId, 1000);
        getUiHandler().postDelayed(tone::release, 1500);
    }

    public boolean isPowerSaveMode() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    // ── Permission ──────────────────────────────────────────────────────────

    /**
     * Asks for the location permissions that locationAuthorizationRequest names (Always: background
     * location after the foreground ones), through the library's PermissionActivity.
     */
    public void requestPermission(TSRequestPermissionCallback callback) {
        // Only the exact, case-sensitive string "Always" asks for background location; any other
        // value asks for foreground only.
        boolean always = "Always".equals(TSConfig.getInstance(context).geo().locationAuthorizationRequest);
        askPermissions(always, () -> {
            int status = getProviderState().status;
            // Read after PermissionActivity has finished. "Always" needs STATUS_ALWAYS, while any
            // other value accepts any status but denied.
            boolean enough = always ? status == LocationProviderChangeEvent.STATUS_ALWAYS : status != LocationProviderChangeEvent.STATUS_DENIED;
            if (enough) callback.onSuccess(status);
            else callback.onFailure(status);
        });
    }

    /** Asks for precise location; answers the accuracy authorization (0 full, 1 reduced). */
    public void requestTemporaryFullAccuracy(String purpose, TSRequestPermissionCallback callback) {
        TSLog.logger.info(TSLog.notice("Full accuracy asked for: " + purpose));
        askPermissions(false, () -> {
            // Only full accuracy counts as success; a reduced result goes to onFailure with its
            // value.
            int accuracy = getProviderState().accuracyAuthorization;
            if (accuracy == LocationProviderChangeEvent.ACCURACY_FULL) callback.onSuccess(accuracy);
            else callback.onFailure(accuracy);
        });
    }

    private void askPermissions(boolean background, Runnable then) {
        LocationProviderChangeEvent state = getProviderState();
        // Skips the activity when the goal is met already: background needs STATUS_ALWAYS, while
        // foreground needs full accuracy, so a coarse-only grant still opens the activity.
        boolean done = background ? state.status == LocationProviderChangeEvent.STATUS_ALWAYS
                : state.accuracyAuthorization == LocationProviderChangeEvent.ACCURACY_FULL;
        if (done) {
            // Posted, not run inline, so the callback always runs later on the main thread.
            getUiHandler().post(then);
            return;
        }
        // Queued before the activity starts, so its result cannot come back before the waiter is
        // in the list.
        permissionWaiters.add(then);
        // Fine and coarse are always asked for together; the background flag tells the activity
        // whether a background round follows.
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PermissionActivity.EXTRA_BACKGROUND, background);
        Activity current = getActivity();
        if (current != null) {
            current.startActivity(intent);
        } else {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** PermissionActivity is done: each waiting request reads the state now. */
    void onPermissionResult() {
        // The copy-on-write list iterates over a snapshot, so removing each waiter inside the loop
        // is allowed; a waiter added during the loop waits for the next result.
        for (Runnable waiter : permissionWaiters) {
            permissionWaiters.remove(waiter);
            getUiHandler().post(waiter);
        }
        // A granted or revoked permission changes the provider state, so this check may post a
        // providerchange.
        onProviderChange();
    }

    // ── Providers ───────────────────────────────────────────────────────────

    public LocationProviderChangeEvent getProviderState() {
        // A new state built on each call, never the cached providerState.
        return new LocationProviderChangeEvent(context);
    }

    private void onProviderChange() {
        LocationProviderChangeEvent state = new LocationProviderChangeEvent(context);
        if (state.equals(providerState)) return;
        providerState = state;
        TSConfig config = TSConfig.getInstance(context);
        Location last = TSLocationManager.getInstance(context).getLastGoodLocationNow();
        // The record is stored only while tracking is enabled, a good location is known and the
        // record is not disabled; it reuses the last location with the providerchange type.
        if (config.getEnabled() && last != null && !config.persistence().disableProviderChangeRecord) {
            try {
                LocationStore.getInstance(context).persist(new TSLocation(context, TSLocation.TYPE_PROVIDERCHANGE, last), true);
            } catch (JSONException e) {
                // A failure to store is logged, and the event below is still posted.
                TSLog.logger.error(TSLog.error("providerchange record: " + e.getMessage()), e);
            }
        }
        EventManager.getInstance(context).post(EventName.PROVIDERCHANGE, state);
    }

    // ── Listeners ───────────────────────────────────────────────────────────

    private <T> Subscription subscribe(String event, EventManager.EventListener<T> listener) {
        // Registers with EventManager before it records the handle, so close undoes the
        // registration and drops the handle.
        EventManager.getInstance(context).addListener(event, listener);
        Subscription subscription = new Subscription(event, listener);
        subscriptions.add(subscription);
        return subscription;
    }

    /**
     * Adapts the location callback to an EventManager listener; onLocation and onMotionChange both
     * use it, so both hand over LocationEvent.
     */
    private static EventManager.EventListener<LocationEvent> toListener(TSLocationCallback callback) {
        return callback::onLocation;
    }

    public Subscription onLocation(TSLocationCallback callback) {
        return subscribe(EventName.LOCATION, toListener(callback));
    }

    public Subscription onMotionChange(TSLocationCallback callback) {
        return subscribe(EventName.MOTIONCHANGE, toListener(callback));
    }

    public Subscription onLocationFilter(EventManager.EventListener<LocationFilterEvent> listener) {
        return subscribe(EventName.LOCATIONFILTER, listener);
    }

    public Subscription onLocationProviderChange(EventManager.EventListener<LocationProviderChangeEvent> listener) {
        return subscribe(EventName.PROVIDERCHANGE, listener);
    }

    public Subscription onEnabledChange(EventManager.EventListener<Boolean> listener) {
        return subscribe(EventName.ENABLEDCHANGE, listener);
    }

    public Subscription onGeofence(EventManager.EventListener<GeofenceEvent> listener) {
        return subscribe(EventName.GEOFENCE, listener);
    }

    public Subscription onGeofencesChange(EventManager.EventListener<GeofencesChangeEvent> listener) {
        return subscribe(EventName.GEOFENCESCHANGE, listener);
    }

    public Subscription onHttp(EventManager.EventListener<HttpResponse> listener) {
        return subscribe(EventName.HTTP, listener);
    }

    public Subscription onActivityChange(EventManager.EventListener<ActivityChangeEvent> listener) {
        return subscribe(EventName.ACTIVITYCHANGE, listener);
    }

    public Subscription onHeartbeat(EventManager.EventListener<HeartbeatEvent> listener) {
        return subscribe(EventName.HEARTBEAT, listener);
    }

    public Subscription onSchedule(EventManager.EventListener<ScheduleEvent> listener) {
        return subscribe(EventName.SCHEDULE, listener);
    }

    public Subscription onPowerSaveChange(EventManager.EventListener<Boolean> listener) {
        return subscribe(EventName.POWERSAVECHANGE, listener);
    }

    public Subscription onConnectivityChange(EventManager.EventListener<ConnectivityChangeEvent> listener) {
        return subscribe(EventName.CONNECTIVITYCHANGE, listener);
    }

    public Subscription onNotificationAction(EventManager.EventListener<String> listener) {
        return subscribe(EventName.NOTIFICATIONACTION, listener);
    }

    /** Removes every listener added through this adapter. */
    public void removeListeners() {
        // Iterates over a snapshot while each close removes its own entry, so every Subscription
        // that exists when this starts is closed.
        for (Subscription subscription : subscriptions) subscription.close();
    }

    // ── Positions ───────────────────────────────────────────────────────────

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        // Nothing is posted here; the request carries its own callback.
        TSLocationManager.getInstance(context).getCurrentPosition(request);
    }

    public void watchPosition(TSWatchPositionRequest request) {
        TSLocationManager.getInstance(context).watchPosition(request);
    }

    public void stopWatchPosition(TSCallback callback) {
        TSLocationManager.getInstance(context).stopWatchPosition();
        // The callback must not be null, because callback::onSuccess throws NullPointerException
        // when built from null.
        getUiHandler().post(callback::onSuccess);
    }

    // ── Odometer ────────────────────────────────────────────────────────────

    public double getOdometer() {
        return TSConfig.getInstance(context).getOdometer();
    }

    /** Sets the odometer (its error back to 0) and answers a position that carries it. */
    public void setOdometer(double meters, TSLocationCallback callback) {
        // Sets the odometer and clears its error before one sample that is not persisted, so the
        // position the callback gets reflects the new value.
        TSConfig config = TSConfig.getInstance(context);
        config.setOdometer(meters);
        config.setOdometerError(0.0);
        getCurrentPosition(new TSCurrentPositionRequest.Builder(context)
                .setSamples(1)
                .setPersist(false)
                .setCallback(callback)
                .build());
    }

    // ── The location store ──────────────────────────────────────────────────

    public void getLocations(TSGetLocationsCallback callback) {
        try {
            // Read synchronously; when reading fails, the callback gets ERROR_STORE, 500, on the
            // main thread.
            List<LocationModel> records = LocationStore.getInstance(context).all();
            getUiHandler().post(() -> callback.onSuccess(records));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("getLocations: " + e.getMessage()), e);
            getUiHandler().post(() -> callback.onFailure(ERROR_STORE));
        }
    }

    public void insertLocation(JSONObject params, TSInsertLocationCallback callback) {
        try {
            // The insert's uuid goes to onSuccess; a JSON failure passes its message to onFailure.
            String uuid = LocationStore.getInstance(context).insert(params);
            getUiHandler().post(() -> callback.onSuccess(uuid));
        } catch (JSONException e) {
            getUiHandler().post(() -> callback.onFailure(e.getMessage()));
        }
    }

    public int getCount() {
        return LocationStore.getInstance(context).count();
    }

    public void destroyLocation(String uuid) {
        LocationStore.getInstance(context).destroy(uuid);
    }

    public void destroyLocations() {
        LocationStore.getInstance(context).destroyAll();
    }

    /** Sends the stored records to the configured url; those taken leave the store. */
    public void sync(TSSyncCallback callback) {
        HttpService.getInstance(context).sync(callback);
    }

    public void destroyLocations(TSCallback callback) {
        // The callback runs after the records are destroyed, on the main thread; it must not be
        // null.
        destroyLocations();
        getUiHandler().post(callback::onSuccess);
    }
}
