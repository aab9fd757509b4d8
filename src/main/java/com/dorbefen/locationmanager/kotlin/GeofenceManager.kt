/*
 * Turns the callback-based geofence calls of BackgroundGeolocation into suspend functions. Each
 * method fetches the adapter, hands it an anonymous callback, and suspends until that callback
 * resumes the continuation with a result or with a RuntimeException. Geofence objects are
 * unwrapped to their tsGeofence on the way in, and TSGeofence results are wrapped back into
 * Geofence on the way out. No state is kept beyond the Context.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback
import com.dorbefen.locationmanager.geofence.TSGeofence
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class GeofenceManager(private val context: Context) {

    /**
     * Being a getter, the adapter is looked up from the context on every call rather than stored
     * in a field.
     */
    private val adapter get() = BackgroundGeolocation.getInstance(context)

    /** Add a single geofence. Suspends until added or throws on failure. */
    suspend fun add(geofence: Geofence) = suspendCancellableCoroutine<Unit> { cont ->
        adapter.addGeofence(geofence.tsGeofence, object : TSCallback {
            // No invokeOnCancellation handler is registered, so cancelling the waiting coroutine
            // does not reach the adapter; a later resume on the cancelled continuation is ignored.
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                // A null error falls back to a fixed message naming the adapter call, so the
                // thrown exception always carries text.
                cont.resumeWithException(RuntimeException(error ?: "addGeofence failed"))
            }
        })
    }

    /** Add multiple geofences. Suspends until all added or throws. */
    suspend fun addAll(geofences: List<Geofence>) = suspendCancellableCoroutine<Unit> { cont ->
        adapter.addGeofences(ArrayList(geofences.map { it.tsGeofence }), object : TSCallback {
            // One callback covers the whole batch, so success or failure is reported once for all
            // the geofences together.
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "addGeofences failed"))
            }
        })
    }

    /** Check if a geofence with the given identifier exists. */
    suspend fun exists(identifier: String?) = suspendCancellableCoroutine<Boolean> { cont ->
        adapter.geofenceExists(identifier, object : TSGeofenceExistsCallback {
            // There is no failure branch; the caller stays suspended until the adapter calls
            // onResult.
            override fun onResult(exists: Boolean) { cont.resume(exists) }
        })
    }

    /** Look up a geofence by identifier. Throws RuntimeException on failure. */
    suspend fun get(identifier: String?) = suspendCancellableCoroutine<Geofence> { cont ->
        adapter.getGeofence(identifier, object : TSGetGeofenceCallback {
            override fun onSuccess(geofence: TSGeofence) { cont.resume(Geofence(geofence)) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "getGeofence failed"))
            }
        })
    }

    /** Get all registered geofences. */
    suspend fun getAll() = suspendCancellableCoroutine<List<Geofence>> { cont ->
        adapter.getGeofences(object : TSGetGeofencesCallback {
            // Each TSGeofence is wrapped in its own Geofence, and an empty adapter list yields an
            // empty list.
            override fun onSuccess(geofences: List<TSGeofence>) { cont.resume(geofences.map { Geofence(it) }) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "getGeofences failed"))
            }
        })
    }

    /** Remove a geofence by identifier. */
    suspend fun remove(identifier: String?) = suspendCancellableCoroutine<Unit> { cont ->
        adapter.removeGeofence(identifier, object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "removeGeofence failed"))
            }
        })
    }

    /**
     * Remove all geofences, or a subset by identifiers.
     *
     * @param identifiers If non-null, remove only these; otherwise remove all.
     */
    suspend fun removeAll(identifiers: List<String>? = null) = suspendCancellableCoroutine<Unit> { cont ->
        val callback = object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "removeGeofences failed"))
            }
        }
        // Only null selects the remove-everything overload; an empty list, as in
        // removeAll(emptyList()), goes to the identifier overload instead.
        if (identifiers != null) {
            adapter.removeGeofences(identifiers, callback)
        } else {
            adapter.removeGeofences(callback)
        }
    }
}
