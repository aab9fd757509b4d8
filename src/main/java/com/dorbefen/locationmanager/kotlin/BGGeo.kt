/*
 * Exposes a callback-based background geolocation adapter to Kotlin as coroutines and lambda
 * subscriptions. BGGeo is a process-wide singleton: init stores one instance built on the
 * application context, and instance throws until init has run. The suspend methods wrap one-shot
 * adapter callbacks in suspendCancellableCoroutine. Success resumes the caller with a value, and
 * failure resumes it with a RuntimeException. The on* methods register a converting listener and
 * return an EventSubscription whose close action unregisters it. ready writes the configuration
 * and token first, then calls the adapter's ready, so configuration changes reach the adapter
 * before it starts.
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
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import org.json.JSONObject

/**
 * The constructor is private, so the only way to create an instance is through init. The context
 * the instance holds is always the application context, never the Activity that may have been
 * passed to init.
 */
class BGGeo private constructor(private val context: Context) {
    companion object {
        @Volatile private var singleton: BGGeo? = null

        fun init(context: Context) {
            // Only the application context is kept, so the singleton does not hold on to an
            // Activity or other short-lived context.
            val appContext = context.applicationContext
            singleton = BGGeo(appContext)
        }

        /**
         * Reading this before init throws IllegalStateException instead of returning null, so
         * callers never have to null-check.
         */
        val instance: BGGeo
            get() = singleton ?: throw IllegalStateException(
                "BGGeo.init(context) must be called before accessing BGGeo.instance"
            )
    }

    /**
     * The adapter is looked up through BackgroundGeolocation.getInstance on every access rather
     * than being stored in a field.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * Fetch the current configuration.
     */
    val config: Config = Config(context)

    /**
     * Access logging controls.
     */
    val logger: Logger = Logger(context)

    /**
     * Geofence APIs.
     */
    val geofences: GeofenceManager = GeofenceManager(context)

    /**
     * Like the fields above, these helpers are built once per BGGeo with the application context.
     * Calling init again builds a fresh set of them.
     */
    val sensors: Sensors = Sensors(context)

    val app: App = App(context)

    val store: DataStore = DataStore(context)

    val authorization: Authorization = Authorization(context)

    val deviceSettings = DeviceSettings(context)

    /**
     * API to manually switch between motion and stationary state.
     */
    fun changePace(isMoving: Boolean) {
        // This goes through the same getInstance lookup that the adapter getter uses.
        BackgroundGeolocation.getInstance(context).changePace(isMoving)
    }

    /**
     * Suspends until the request's callback fires. timeout, desiredAccuracy, maximumAge and
     * samples are always set on the builder. persist and extras are set only when they are
     * non-null, so the builder's own defaults apply otherwise. An error code of 1 throws
     * RuntimeException("getCurrentPosition error: 1"), and a null code gives "getCurrentPosition
     * error: null".
     */
    suspend fun getCurrentPosition(timeout: Int = 30, desiredAccuracy: Double = 0.0, maximumAge: Long = 0L, samples: Int = 3, persist: Boolean? = null, extras: Map<String, Any>? = null) : LocationEvent {
        return suspendCancellableCoroutine { cont ->
            // Build the underlying request
            val builder = TSCurrentPositionRequest.Builder(context)
                .setTimeout(timeout)
                .setDesiredAccuracy(desiredAccuracy)
                .setMaximumAge(maximumAge)
                .setSamples(samples)
            persist?.let { builder.setPersist(it) }
            // The map is converted with JSONObject(Map), so its values must be types that
            // JSONObject can wrap.
            extras?.let { builder.setExtras(JSONObject(it)) }

            val request = builder
                .setCallback(object : TSLocationCallback {
                    override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                        cont.resume(LocationEvent(event))
                    }
                    override fun onError(error: Int?) {
                        cont.resumeWithException(RuntimeException("getCurrentPosition error: $error"))
                    }
                })
                .build()

            // The request is sent only after the callback has been attached, so no result can
            // arrive with no continuation to resume. No cancellation handler is registered, so
            // cancelling the coroutine does not withdraw this request.
            adapter.getCurrentPosition(request)
        }
    }

    /**
     * Unlike getCurrentPosition, this never throws for a missing location. A failure message or
     * any exception while the result is built both resume the caller with null.
     */
    suspend fun getLastLocation(persist: Boolean = false): LocationEvent? {
        return suspendCancellableCoroutine { cont ->
            // Get the shared Java instance of TSLocationManager
            TSLocationManager.getInstance(context).getLastLocation(object : TSLocationManager.LocationCallback {
                override fun onLocation(location: Location) {
                    try {
                        // The Android Location is wrapped in a TSLocation before it can be
                        // persisted or turned into an event.
                        val tsLocation = TSLocation(context, 2, location)
                        if (persist) {
                            // Persisting happens only when the caller asked for it, and it runs
                            // before the event is built and returned.
                            com.dorbefen.locationmanager.data.DataStore.getInstance(context).tryPersist(tsLocation, true)
                        }
                        // The adapter-level event is built from the TSLocation first and then
                        // wrapped in this package's LocationEvent through its constructor
                        // reference.
                        val locationEvent = com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(tsLocation).let(::LocationEvent)
                        cont.resume(locationEvent)
                    } catch (e: Exception) {
                        cont.resume(null)
                    }
                }

                override fun onFailure(message: String) {
                    // The failure message is discarded, and the caller only gets null.
                    cont.resume(null)
                }
            })
        }
    }

    /**
     * A lightweight means to query for several commonly-used plugin params at once.
     */
    fun getState(): State {
        // Builds a snapshot by reading TSConfig fields one at a time, plus the adapter's odometer
        // converted to Double. The fields are not read atomically, so a change made between reads
        // can mix old and new values. trackingMode is mapped from its stored value through
        // TrackingMode.fromValue.
        TSConfig.getInstance(context).let {
            return State(
                enabled = it.enabled,
                isMoving = it.isMoving,
                trackingMode = TrackingMode.fromValue(it.trackingMode),
                odometer = adapter.odometer.toDouble(),
                odometerError = it.odometerError,
                schedulerEnabled = it.schedulerEnabled,
                didLaunchInBackground = it.didLaunchInBackground(),
                didDeviceReboot = it.didDeviceReboot()
            )
        }
    }

    /**
     * Subscribe to the onActivityChange event.
     */
    fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): EventSubscription {
        // The adapter returns an AutoCloseable for the listener. Each incoming adapter event is
        // wrapped in the Kotlin event type before the callback sees it, and the returned
        // subscription just closes that AutoCloseable.
        val autoCloseable = adapter.onActivityChange {
            callback(ActivityChangeEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onAuthorization(callback: (AuthorizationEvent) -> Unit): EventSubscription {
        // Unlike the other subscriptions, this one registers with EventManager under the
        // "authorization" key instead of going through the adapter.
        val manager = EventManager
            .getInstance(context)

        val listener = EventManager.EventListener<com.dorbefen.locationmanager.event.AuthorizationEvent> { event ->
            callback(AuthorizationEvent(event))
        }

        manager.addListener("authorization", listener)

        // Removal passes the same listener object that was added, which the closure captures, so
        // only this subscription's listener is detached.
        return EventSubscription {
            manager.removeListener("authorization", listener)
        }
    }

    /**
     * Uses the same AutoCloseable wrapping as onActivityChange, converting each event to
     * ConnectivityChangeEvent.
     */
    fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onConnectivityChange {
            callback(ConnectivityChangeEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onEnabledChange(callback: (enabled: EnabledChangeEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onEnabledChange {
            callback(EnabledChangeEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    /**
     * Each adapter geofence event is wrapped in GeofenceEvent. Closing the subscription closes the
     * adapter's AutoCloseable.
     */
    fun onGeofence(callback: (GeofenceEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onGeofence {
            callback(GeofenceEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onGeofencesChange {
            callback(GeofencesChangeEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    /**
     * Heartbeat events follow the same pattern, with each adapter event wrapped in HeartbeatEvent.
     */
    fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onHeartbeat {
            callback(HeartbeatEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    /**
     * HTTP events follow the same pattern, with each adapter event wrapped in HttpEvent.
     */
    fun onHttp(callback: (HttpEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onHttp {
            callback(HttpEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onLocation(callback: (LocationEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onLocation(object : TSLocationCallback {
            override fun onLocation(location: com.dorbefen.locationmanager.event.LocationEvent) {
                callback(LocationEvent(location))
            }

            // Errors are dropped here, so the callback only ever receives successful locations.
            override fun onError(error: Int?) {
            }
        })
        return EventSubscription { autoCloseable.close() }
    }

    /**
     * Location filter events follow the same pattern, with each adapter event wrapped in
     * LocationFilterEvent.
     */
    fun onLocationFilter(callback: (LocationFilterEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onLocationFilter {
            callback(LocationFilterEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onMotionChange(callback: (LocationEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(location: com.dorbefen.locationmanager.event.LocationEvent) {
                callback(LocationEvent(location))
            }

            // As in onLocation, error codes are ignored and only motion-change locations reach the
            // callback.
            override fun onError(error: Int?) {
            }
        })
        return EventSubscription { autoCloseable.close() }
    }

    fun onNotificationAction(callback: (buttonId: String) -> Unit): EventSubscription {
        val autoCloseable = adapter.onNotificationAction {
            // The button id string is passed through unchanged, with no wrapper type.
            callback(it)
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onPowerSaveChange {
            // The adapter's value is wrapped twice: first in the adapter-package
            // PowerSaveModeChangeEvent, then in the Kotlin PowerSaveChangeEvent.
            callback(PowerSaveChangeEvent(PowerSaveModeChangeEvent(it)))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): EventSubscription {
        // The adapter method is named onLocationProviderChange, and its events are wrapped in
        // ProviderChangeEvent.
        val autoCloseable = adapter.onLocationProviderChange {
            callback(ProviderChangeEvent(it))
        }
        return EventSubscription { autoCloseable.close() }
    }

    fun onSchedule(callback: (ScheduleEvent) -> Unit): EventSubscription {
        val autoCloseable = adapter.onSchedule {
            // Only the state field of the adapter's event is forwarded to ScheduleEvent.
            callback(ScheduleEvent(it.state))
        }
        return EventSubscription { autoCloseable.close() }
    }

    /**
     * Apply the configuration and wait for the plugin to become ready.
     * @param resetConfig When `true` (default), the stored configuration is reset before [configure] is applied.  When `false`, [configure] is only applied on first boot.
     * @param token Optionally supply a [TransistorToken]; its API url and JWT credentials are applied to the http and authorization configuration.
     * @param configure Specify configuration parameters using the [ConfigEditor] object.
     * @return Completes when the `ready` operation is complete.
     */
    suspend fun ready(resetConfig: Boolean = true, token: TransistorToken? = null, configure: (ConfigEditor) -> Unit) {
        // The configuration is chosen as follows. On first boot configure is always applied. On a
        // later boot with resetConfig true, the stored config is reset and then configure is
        // applied. On a later boot with resetConfig false, configure is skipped and the stored
        // config stays. For example, ready(resetConfig = false, token = t) after a restart keeps
        // the stored config but still writes t's fields.
        return suspendCancellableCoroutine { cont ->
            val tsConfig = TSConfig.getInstance(context)
            if (tsConfig.isFirstBoot) {
                config.edit(configure)
            } else if (resetConfig) {
                tsConfig.reset()
                config.edit(configure)
            }
            // The token is applied after configure in every branch, so its url and authorization
            // values override whatever configure set for the same fields.
            if (token != null) {
                config.edit {
                    http.url = token.apiUrl
                    authorization.strategy = AuthorizationStrategy.JWT
                    authorization.accessToken = token.accessToken
                    authorization.refreshToken = token.refreshToken
                    authorization.refreshUrl = token.refreshUrl
                    // The refresh payload always comes from the TransistorToken.REFRESH_PAYLOAD
                    // constant, not from the token instance.
                    authorization.refreshPayload = TransistorToken.REFRESH_PAYLOAD
                    authorization.expires = token.expires
                }
            }
            // ready is called only after every config edit above has been made, so the adapter
            // becomes ready with the final configuration. A null failure message becomes "ready
            // failed".
            adapter.ready(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(err: String?) {
                    cont.resumeWithException(RuntimeException(err ?: "ready failed"))
                }
            })
        }
    }

    /**
     * Removes all event listeners registered on the underlying adapter.
     */
    fun removeListeners() {
        // This only reaches the adapter. Listeners added by onAuthorization were registered with
        // EventManager directly, not through the adapter.
        adapter.removeListeners()
    }

    /**
     * Reset odometer to 0.  This convenience method calls `setOdometer(0)`.
     *
     * @return A suspend function which completes with a [LocationEvent] instance when the request is complete.
     */
    suspend fun resetOdometer() : LocationEvent {
        // Because it delegates to setOdometer, a reset also waits for a fresh location fix before
        // it completes.
        return setOdometer(0.0)
    }

    fun setActivity(activity: Activity) {
        // The Activity is handed to the adapter only. The context stored in BGGeo stays the
        // application context.
        adapter.setActivity(activity)
    }

    /**
     * Set the odometer to a custom value; will fetch a single location to use as the starting location of measurement.
     *
     * @param odometer The new odometer value (meters).  For example, `0` would reset the odometer.
     * @return A suspend function which completes with a [LocationEvent] instance when the request is complete.
     */
    suspend fun setOdometer(odometer: Double): LocationEvent {
        // Completes with the location fetched as the new starting point for measurement. An error
        // code is carried in the exception message, for example "setOdometer error: 2".
        return suspendCancellableCoroutine { cont ->
            adapter.setOdometer(odometer, object : TSLocationCallback {
                override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                    cont.resume(LocationEvent(event))
                }

                override fun onError(error: Int?) {
                    cont.resumeWithException(RuntimeException("setOdometer error: $error"))
                }
            })
        }
    }

    /**
     * Start tracking.
     *
     * @return A suspend function which completes when the request is complete.
     */
    suspend fun start() {
        // This follows the same success and failure bridge as ready, with "start failed" used when
        // the adapter gives no message.
        return suspendCancellableCoroutine { cont ->
            adapter.start(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(err: String?) {
                    cont.resumeWithException(RuntimeException(err ?: "start failed"))
                }
            })
        }
    }

    /**
     * Start geofencing.
     *
     * @return A suspend function which completes when the request is complete.
     */
    suspend fun startGeofences() {
        // This follows the same bridge, with "startGeofences failed" used when the adapter gives
        // no message.
        return suspendCancellableCoroutine { cont ->
            adapter.startGeofences(object : TSCallback {
                override fun onSuccess() = cont.resume(Unit)

                override fun onFailure(err: String?) {
                    cont.resumeWithException(RuntimeException(err ?: "startGeofences failed"))
                }
            })
        }
    }

    /**
     * Start the schedule.
     */
    fun startSchedule(): Boolean {
        // The adapter's Boolean result is returned unchanged.
        return adapter.startSchedule()
    }

    /**
     * Stop tracking.
     *
     * @return A suspend function which completes when the request is complete.
     */
    suspend fun stop() {
        // This follows the same bridge, with "stop failed" used when the adapter gives no message.
        return suspendCancellableCoroutine { cont ->
            adapter.stop(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(err: String?) {
                    cont.resumeWithException(RuntimeException(err ?: "stop failed"))
                }
            })
        }
    }

    /**
     * Stop the schedule.
     */
    fun stopSchedule() {
        adapter.stopSchedule()
    }

    /**
     * Repeatedly fetch the current position.
     *
     * @param interval The interval (milliseconds) to repeatedly fetch the current position. Default 1000 (1s).
     * @param timeout The request timeout. Default 60.
     * @param persist Whether to persist the fetched location. Default `null` (not set on the request).
     * @param extras  Arbitrary meta-data attached to each fetched location.
     * @param success The success callback
     * @param failure The failure callback, invoked with the error code (`-1` when none is given).
     *
     * @return An [EventSubscription]; unsubscribing it stops watching the position.
     */
    fun watchPosition(interval: Long = 1000L, timeout: Int = 60, persist: Boolean? = null, extras: Map<String, Any>? = null, success: (event: LocationEvent) -> Unit, failure: (errorCode: Int) -> Unit): EventSubscription {
        // Build the underlying request
        val builder = TSWatchPositionRequest.Builder(context)
            .setInterval(interval)
            .setTimeout(timeout)
        // As in getCurrentPosition, persist and extras are set on the builder only when they are
        // non-null.
        persist?.let { builder.setPersist(it) }
        extras?.let { builder.setExtras(JSONObject(it)) }

        val request = builder
            .setCallback(object : TSLocationCallback {
                override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                    success(LocationEvent(event))
                }
                override fun onError(error: Int?) {
                    // A null error code is passed to failure as -1, so failure always receives an
                    // Int.
                    failure(error ?: -1)
                }
            })
            .build()

        // Watching starts immediately, and the callbacks may fire many times until the
        // subscription is closed.
        adapter.watchPosition(request)
        // Unsubscribing calls stopWatchPosition with callbacks that do nothing, so its outcome is
        // not reported to the caller. The call carries no reference to this particular request.
        return EventSubscription { adapter.stopWatchPosition(object : TSCallback {
            override fun onSuccess() {
            }

            override fun onFailure(error: String?) {
            }

        }) }
    }
}
