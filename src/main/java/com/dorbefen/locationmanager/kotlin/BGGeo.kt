/*
 * Wraps the callback-based Java BackgroundGeolocation adapter in a Kotlin singleton that is
 * created by init and read through instance. One-shot adapter operations become suspend functions:
 * each builds a callback that resumes a suspendCancellableCoroutine on success or resumes it with
 * a RuntimeException on failure. Each listener registration returns an EventSubscription whose
 * removal closes the token the adapter handed back. Configuration is applied before the adapter
 * becomes ready, so ready should run before start or other calls that depend on settings. State is
 * read from the TSConfig singleton, and the odometer is read from the adapter.
 */
package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import android.location.Location
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent
import com.dorbefen.locationmanager.kotlin.config.AuthorizationStrategy
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.ConnectivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.EnabledChangeEvent
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.LocationFilterEvent
import com.dorbefen.locationmanager.kotlin.events.PowerSaveChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.location.TSWatchPositionRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Main entry point for the BackgroundGeolocation Kotlin SDK.
 *
 * Initialize once, typically in `Application.onCreate()`:
 * ```kotlin
 * class MyApp : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         BGGeo.init(this)
 *     }
 * }
 * ```
 *
 * Wraps the Java adapter [BackgroundGeolocation] and delegates lifecycle
 * to [TSConfig] directly.
 */
class BGGeo private constructor(private val context: Context) {

    /**
     * Each helper is built once per BGGeo, and all of them share the application context that init
     * passed in. A later call to init therefore creates a fresh set alongside the new instance.
     */
    val config: Config = Config(context)
    val logger: Logger = Logger(context)
    val geofences: GeofenceManager = GeofenceManager(context)
    val sensors: Sensors = Sensors(context)
    val app: App = App(context)
    val store: DataStore = DataStore(context)
    val authorization: Authorization = Authorization(context)
    val deviceSettings: DeviceSettings = DeviceSettings(context)

    /** The underlying Java adapter. */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    // ──────────────────── Activity ────────────────────

    /**
     * Set the currently active [Activity].
     */
    fun setActivity(activity: Activity) {
        // The adapter property runs BackgroundGeolocation.getInstance(context) on every access, so
        // this call and every other method use whatever instance that lookup returns at that
        // moment.
        adapter.setActivity(activity)
    }

    // ──────────────────── Lifecycle ────────────────────

    /**
     * Configure and prepare the plugin.
     */
    suspend fun ready(
        reset: Boolean = true,
        transistorAuthorizationToken: TransistorToken? = null,
        configure: (ConfigEditor.() -> Unit)
    ) = suspendCancellableCoroutine<Unit> { cont ->
        val tsConfig = TSConfig.getInstance(context)

        // The configure lambda runs on first boot whatever reset says. After that it runs only
        // when reset is true. For example, a second launch with reset = false skips configure
        // entirely and keeps the settings that were stored before.
        if (tsConfig.isFirstBoot) {
            // First boot: apply the initial config
            config.edit(configure)
        } else if (reset) {
            // Hard reset: clear all stored state, then apply fresh config
            tsConfig.reset()
            // The reset runs before the edit so that the new settings start from cleared state
            // rather than merging with values stored earlier.
            config.edit(configure)
        }

        // Apply the authorization token, if given.
        if (transistorAuthorizationToken != null) {
            // This edit comes after the configure branch, so the token's URL and authorization
            // fields override anything configure set. It is applied even when configure was
            // skipped, for example on a later boot with reset = false.
            config.edit {
                http.url = transistorAuthorizationToken.apiUrl
                authorization.strategy = AuthorizationStrategy.JWT
                authorization.accessToken = transistorAuthorizationToken.accessToken
                authorization.refreshToken = transistorAuthorizationToken.refreshToken
                authorization.refreshUrl = transistorAuthorizationToken.refreshUrl
                // The refresh payload is the fixed TransistorToken.REFRESH_PAYLOAD, not a value
                // carried by the token passed in.
                authorization.refreshPayload = TransistorToken.REFRESH_PAYLOAD
                authorization.expires = transistorAuthorizationToken.expires
            }
        }

        // ready is called only after all edits, so the adapter starts with the final config. The
        // coroutine stays suspended until one of these two callbacks fires.
        adapter.ready(object : TSCallback {
            override fun onSuccess() {
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                // A null error string is replaced with "ready failed", so the exception always has
                // a message.
                cont.resumeWithException(RuntimeException(error ?: "ready failed"))
            }
        })
    }

    /**
     * Start location and motion-change monitoring.
     */
    suspend fun start() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.start(object : TSCallback {
            // No cancellation handler is registered, so cancelling the caller does not tell the
            // adapter. Start keeps running and only this suspension ends.
            override fun onSuccess() {
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                // A null adapter error becomes "start failed".
                cont.resumeWithException(RuntimeException(error ?: "start failed"))
            }
        })
    }

    /**
     * Stop location and motion-change monitoring.
     */
    suspend fun stop() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.stop(object : TSCallback {
            // This follows the same pattern as start: the caller resumes only when the adapter
            // reports success or failure for the stop request.
            override fun onSuccess() {
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                // A null adapter error becomes "stop failed".
                cont.resumeWithException(RuntimeException(error ?: "stop failed"))
            }
        })
    }

    /**
     * Start the schedule.
     */
    fun startSchedule(): Boolean = adapter.startSchedule()

    /**
     * Stop the schedule.
     */
    fun stopSchedule() = adapter.stopSchedule()

    /**
     * Start monitoring geofences.
     */
    suspend fun startGeofences() = suspendCancellableCoroutine<Unit> { cont ->
        adapter.startGeofences(object : TSCallback {
            // The caller suspends until the adapter confirms that geofence monitoring began.
            override fun onSuccess() {
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                // A null adapter error becomes "startGeofences failed".
                cont.resumeWithException(RuntimeException(error ?: "startGeofences failed"))
            }
        })
    }

    /**
     * Change pace to moving or stationary.
     */
    fun changePace(isMoving: Boolean) = adapter.changePace(isMoving)

    // ──────────────────── State ────────────────────

    /**
     * Returns the current plugin state as an immutable [State] struct.
     */
    fun getState(): State {
        // Each field is read separately from TSConfig, so the State is a snapshot assembled field
        // by field, not one atomic read.
        val tsConfig = TSConfig.getInstance(context)
        // trackingMode is stored as a raw value and converted through TrackingMode.fromValue. The
        // odometer is the only field taken from the adapter.
        return State(
            enabled = tsConfig.enabled,
            isMoving = tsConfig.isMoving,
            trackingMode = TrackingMode.fromValue(tsConfig.trackingMode),
            odometer = adapter.odometer,
            odometerError = tsConfig.odometerError,
            schedulerEnabled = tsConfig.schedulerEnabled,
            didDeviceReboot = tsConfig.didDeviceReboot(),
            isFirstBoot = tsConfig.isFirstBoot
        )
    }

    // ──────────────────── Location ────────────────────

    /**
     * Get the current device position as a single suspend result.
     */
    suspend fun getCurrentPosition(
        timeout: Int = 30,
        desiredAccuracy: Double = 0.0,
        maximumAge: Long = 0,
        samples: Int = 3,
        persist: Boolean? = null,
        extras: Map<String, Any>? = null
    ) = suspendCancellableCoroutine<LocationEvent> { cont ->
        val builder = TSCurrentPositionRequest.Builder(context)
            .setTimeout(timeout)
            .setDesiredAccuracy(desiredAccuracy)
            .setMaximumAge(maximumAge)
            .setSamples(samples)
        // setPersist is called only when persist is non-null, so with null the builder keeps its
        // own default.
        persist?.let { builder.setPersist(it) }
        // The extras map is converted to a JSONObject before it reaches the builder.
        extras?.let { builder.setExtras(JSONObject(it)) }

        // The adapter's LocationEvent is wrapped in the Kotlin LocationEvent before the caller is
        // resumed.
        builder.setCallback(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                cont.resume(LocationEvent(event))
            }

            override fun onError(code: Int?) {
                // The code may be null, in which case the message reads "getCurrentPosition error:
                // null".
                cont.resumeWithException(RuntimeException("getCurrentPosition error: $code"))
            }
        })
        // The request is built after the callback is attached, so the built request carries it.
        adapter.getCurrentPosition(builder.build())
    }

    /**
     * Get the most recently recorded location, if any.
     *
     * Unlike [onLocation] and [getCurrentPosition], this does not trigger active
     * location tracking. It checks if a location has been recorded recently
     * (e.g. by background tracking) and returns it if available; otherwise returns null.
     */
    suspend fun getLastLocation(persist: Boolean = false): LocationEvent? {
        // This never throws for a missing location. Both a failure report and any exception while
        // wrapping the location resume with null.
        return suspendCancellableCoroutine { cont ->
            TSLocationManager.getInstance(context).getLastLocation(object : TSLocationManager.LocationCallback {
                override fun onLocation(location: Location) {
                    try {
                        // The raw Android Location is wrapped as a TSLocation of type
                        // TYPE_CURRENT_POSITION, whether or not it is persisted.
                        val tsl = TSLocation(context, TSLocation.TYPE_CURRENT_POSITION, location)
                        if (persist) {
                            // The location is stored only when persist is true. The default of
                            // false leaves the data store untouched.
                            com.dorbefen.locationmanager.data.DataStore.getInstance(context).tryPersist(tsl, true)
                        }
                        // The Java event is built from the TSLocation and then wrapped in the
                        // Kotlin LocationEvent.
                        val event = com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(tsl)
                        cont.resume(LocationEvent(event))
                    } catch (e: Exception) {
                        // An exception from wrapping, persisting or event building is swallowed,
                        // and the caller gets null.
                        cont.resume(null)
                    }
                }

                override fun onFailure(error: String) {
                    // The failure text is discarded, so callers cannot tell a failure apart from
                    // having no location.
                    cont.resume(null)
                }
            })
        }
    }

    // ──────────────────── Odometer ────────────────────

    /**
     * Set the current odometer value.
     */
    suspend fun setOdometer(value: Double) = suspendCancellableCoroutine<LocationEvent> { cont ->
        adapter.setOdometer(value, object : TSLocationCallback {
            // The adapter answers a new odometer value with a location event, which is returned to
            // the caller. resetOdometer relies on this by passing 0.0.
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                cont.resume(LocationEvent(event))
            }

            override fun onError(code: Int?) {
                // A null code reads as "setOdometer error: null".
                cont.resumeWithException(RuntimeException("setOdometer error: $code"))
            }
        })
    }

    /**
     * Reset the odometer to zero.
     */
    suspend fun resetOdometer(): LocationEvent = setOdometer(0.0)

    // ──────────────────── Watch Position ────────────────────

    /**
     * Watch for location updates at the specified interval.
     */
    fun watchPosition(
        interval: Long = 1000L,
        timeout: Int = 60,
        persist: Boolean? = null,
        extras: Map<String, Any>? = null,
        success: (LocationEvent) -> Unit,
        failure: (Int) -> Unit
    ): EventSubscription {
        // Unlike getCurrentPosition, this does not suspend. success may fire many times until the
        // returned handle is removed.
        val builder = TSWatchPositionRequest.Builder(context)
            .setInterval(interval)
            .setTimeout(timeout)
        // As in getCurrentPosition, persist and extras are set on the builder only when supplied.
        persist?.let { builder.setPersist(it) }
        extras?.let { builder.setExtras(JSONObject(it)) }

        builder.setCallback(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                success(LocationEvent(event))
            }

            override fun onError(code: Int?) {
                // A null error code is passed on as -1, so failure always receives an Int.
                failure(code ?: -1)
            }
        })
        // Watching begins right away, before the subscription handle is returned.
        adapter.watchPosition(builder.build())
        return EventSubscription {
            // Removing the handle calls stopWatchPosition without passing this request. Success
            // and failure of the stop are both ignored.
            adapter.stopWatchPosition(object : TSCallback {
                override fun onSuccess() {}
                override fun onFailure(error: String?) {}
            })
        }
    }

    // ──────────────────── Event Subscriptions ────────────────────

    /**
     * Subscribe to location events.
     * @return An [EventSubscription] handle — call [EventSubscription.remove] to unsubscribe.
     */
    fun onLocation(callback: (LocationEvent) -> Unit): EventSubscription {
        // Errors from the adapter are dropped here, so a subscriber sees only successful location
        // events.
        val token = adapter.onLocation(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                callback(LocationEvent(event))
            }

            override fun onError(code: Int?) {}
        })
        // Removing the handle closes the token the adapter returned for this registration.
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to motion-change events.
     */
    fun onMotionChange(callback: (LocationEvent) -> Unit): EventSubscription {
        // This uses the same wrapping as onLocation: motion-change locations arrive as Kotlin
        // LocationEvent, and errors are ignored.
        val token = adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                callback(LocationEvent(event))
            }

            override fun onError(code: Int?) {}
        })
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to HTTP response events.
     */
    fun onHttp(callback: (HttpEvent) -> Unit): EventSubscription {
        // Each adapter HTTP response is wrapped in HttpEvent before the callback runs.
        val token = adapter.onHttp { response -> callback(HttpEvent(response)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to geofence events.
     */
    fun onGeofence(callback: (GeofenceEvent) -> Unit): EventSubscription {
        // Geofence events are wrapped in the Kotlin GeofenceEvent.
        val token = adapter.onGeofence { event -> callback(GeofenceEvent(event)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to heartbeat events.
     */
    fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): EventSubscription {
        // Heartbeat events are wrapped in HeartbeatEvent.
        val token = adapter.onHeartbeat { event -> callback(HeartbeatEvent(event)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to activity-change events.
     */
    fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): EventSubscription {
        // Activity-change events are wrapped in ActivityChangeEvent.
        val token = adapter.onActivityChange { event -> callback(ActivityChangeEvent(event)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to location-filter events.
     */
    fun onLocationFilter(callback: (LocationFilterEvent) -> Unit): EventSubscription {
        // Location-filter events are wrapped in LocationFilterEvent.
        val token = adapter.onLocationFilter { event -> callback(LocationFilterEvent(event)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to location-provider-change events.
     */
    fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): EventSubscription {
        // This registers through onLocationProviderChange and wraps each event in
        // ProviderChangeEvent.
        val token = adapter.onLocationProviderChange { event -> callback(ProviderChangeEvent(event)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to geofence add/remove events.
     */
    fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): EventSubscription {
        // Geofence add and remove events are wrapped in GeofencesChangeEvent.
        val token = adapter.onGeofencesChange { event -> callback(GeofencesChangeEvent(event)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to schedule events.
     */
    fun onSchedule(callback: (ScheduleEvent) -> Unit): EventSubscription {
        // Only event.state is passed on, so ScheduleEvent does not receive the rest of the
        // adapter's event.
        val token = adapter.onSchedule { event -> callback(ScheduleEvent(event.state)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to power-save mode change events.
     */
    fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): EventSubscription {
        // The adapter delivers a plain boolean. It is first wrapped in the Java
        // PowerSaveModeChangeEvent, then in the Kotlin PowerSaveChangeEvent.
        val token = adapter.onPowerSaveChange { isPowerSaveMode ->
            callback(PowerSaveChangeEvent(PowerSaveModeChangeEvent(isPowerSaveMode)))
        }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to connectivity-change events (network connect/disconnect).
     */
    fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): EventSubscription {
        // Connectivity events are wrapped in ConnectivityChangeEvent.
        val token = adapter.onConnectivityChange { event ->
            callback(ConnectivityChangeEvent(event))
        }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to enabled-change events (plugin enabled/disabled).
     */
    fun onEnabledChange(callback: (EnabledChangeEvent) -> Unit): EventSubscription {
        // The adapter passes a boolean, which is wrapped in EnabledChangeEvent.
        val token = adapter.onEnabledChange { enabled -> callback(EnabledChangeEvent(enabled)) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to notification-action events.
     */
    fun onNotificationAction(callback: (String) -> Unit): EventSubscription {
        // The action string reaches the callback unchanged, with no wrapper type.
        val token = adapter.onNotificationAction { action -> callback(action) }
        return EventSubscription { token.close() }
    }

    /**
     * Subscribe to authorization events.
     */
    fun onAuthorization(callback: (AuthorizationEvent) -> Unit): EventSubscription {
        // Register directly with EventManager
        val em = EventManager.getInstance(context)
        // This listener goes straight to EventManager instead of through the adapter. The same
        // listener object is kept so that removal can find it.
        val listener = EventManager.EventListener<com.dorbefen.locationmanager.event.AuthorizationEvent> { event ->
            callback(AuthorizationEvent(event))
        }
        // The key "authorization" must match the key in the removal call below, or the listener
        // would never be removed.
        em.addListener("authorization", listener)
        // Unlike the other subscriptions, removal calls removeListener with the same key and
        // listener instead of closing an adapter token.
        return EventSubscription { em.removeListener("authorization", listener) }
    }

    /**
     * Remove all event listeners.
     */
    fun removeListeners() {
        // This hands off to the adapter in one call instead of removing each EventSubscription one
        // by one.
        adapter.removeListeners()
    }

    companion object {
        @Volatile
        private var _instance: BGGeo? = null

        /**
         * Initialize the BGGeo singleton. Must be called once before
         * accessing the `instance` property, typically in `Application.onCreate()`.
         *
         * @param context Application context (the `applicationContext` is used).
         */
        fun init(context: Context) {
            // Every call replaces any earlier instance. Storing applicationContext means the
            // singleton keeps no Activity reachable.
            _instance = BGGeo(context.applicationContext)
        }

        /**
         * The global [BGGeo] singleton instance.
         *
         * @throws IllegalStateException if [init] has not been called.
         */
        val instance: BGGeo
            get() {
                // Returns the stored instance, or throws IllegalStateException with this message
                // when init has not run.
                return _instance ?: throw IllegalStateException(
                    "BGGeo.init(context) must be called before accessing BGGeo.instance"
                )
            }
    }
}
