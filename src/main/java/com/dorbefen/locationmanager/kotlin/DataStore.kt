/*
 * Wraps the callback-based location store of BackgroundGeolocation in Kotlin calls to query,
 * count, insert, delete and sync records. Each suspend method starts one adapter call inside
 * suspendCancellableCoroutine, then resumes with the callback's result or throws a
 * RuntimeException carrying the reported error. Records from queries and sync come back as maps
 * keyed by their JSON fields. No state is kept here; the adapter is fetched from the context on
 * each use.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback
import com.dorbefen.locationmanager.data.LocationModel
import com.dorbefen.locationmanager.data.LocationQuery
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class DataStore(private val context: Context) {
    companion object {
        const val ORDER_ASC: Int = 1
        const val ORDER_DESC: Int = -1
    }
    /**
     * A getter, so getInstance(context) runs again on every access instead of being stored in a
     * field.
     */
    private val adapter: BackgroundGeolocation get() {
        return BackgroundGeolocation.getInstance(context)
    }
    /**
     * Zero means "not set" for every argument. A positive offset wins over page: offset=20 with
     * page=3 sets only the offset.
     */
    suspend fun all(limit: Int = 0, offset: Int = 0, page: Int = 0, order: Int = 0): List<Map<String, Any?>> {
        return suspendCancellableCoroutine { continuation ->
            val query = LocationQuery.create()
            if (limit > 0) query.setLimit(limit)
            if (offset > 0) query.setOffset(offset)
            else if (page > 0) query.setPage(page)
            // Any nonzero value is passed through, not only ORDER_ASC or ORDER_DESC.
            if (order != 0) query.setOrder(order)
            adapter.getLocations(query, object: TSGetLocationsCallback {
                override fun onSuccess(records: List<LocationModel>) {
                    // Records whose json is not a JSONObject are dropped, so the list can be
                    // shorter than records. Only top-level keys become map entries, and each value
                    // is whatever the JSONObject holds for that key.
                    val result = records.mapNotNull { model ->
                        val json = model.json as? JSONObject ?: return@mapNotNull null
                        json.keys().asSequence().associateWith { json[it] }
                    }
                    continuation.resume(result)
                }
                override fun onFailure(error: Int?) {
                    // The error is an Int code that may be null, giving the message "getLocations
                    // error: null".
                    continuation.resumeWithException(RuntimeException("getLocations error: $error"))
                }
            })
        }
    }
    fun destroy(uuid: String) {
        adapter.destroyLocation(uuid)
    }
    /**
     * Returns at once, with no result. Use destroyAllAsync to wait for completion or failure.
     */
    fun destroyAll() {
        adapter.destroyLocations()
    }
    suspend fun destroyAllAsync() {
        return suspendCancellableCoroutine { continuation ->
            adapter.destroyLocations(object: TSCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }
                override fun onFailure(error: String?) {
                    continuation.resumeWithException(RuntimeException(error ?: "destroyLocations failed"))
                }
            })
        }
    }
    /**
     * Read straight from the adapter, with no callback.
     */
    fun getCount(): Int {
        return adapter.count
    }
    /**
     * params is converted with JSONObject(map). The result is the uuid that onSuccess reports for
     * the new record.
     */
    suspend fun insert(params: Map<String, Any>): String? {
        return suspendCancellableCoroutine { continuation ->
            adapter.insertLocation(JSONObject(params), object: TSInsertLocationCallback {
                override fun onSuccess(uuid: String) {
                    continuation.resume(uuid)
                }
                override fun onFailure(error: String?) {
                    continuation.resumeWithException(RuntimeException(error ?: "insertLocation failed"))
                }
            })
        }
    }
    /**
     * Records are converted the same way as in all().
     */
    suspend fun sync(): List<Map<String, Any?>> {
        return suspendCancellableCoroutine { continuation ->
            adapter.sync(object: TSSyncCallback {
                override fun onSuccess(records: List<LocationModel>) {
                    val result = records.mapNotNull { model ->
                        val json = model.json as? JSONObject ?: return@mapNotNull null
                        json.keys().asSequence().associateWith { json[it] }
                    }
                    continuation.resume(result)
                }
                override fun onFailure(error: String?) {
                    continuation.resumeWithException(RuntimeException(error ?: "sync failed"))
                }
            })
        }
    }
}
