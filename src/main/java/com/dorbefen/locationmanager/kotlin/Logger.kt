package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.SQLQuery
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.logger.TSLog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The suspend functions here follow the same pattern: one callback call each, and a
 * RuntimeException with a fallback message when the error is null.
 */
class Logger(private val context: Context) {

    private val adapter get() = BackgroundGeolocation.getInstance(context)

    /**
     * Passed unchanged to SQLQuery.setOrder. buildQuery does not check for other values.
     */
    companion object {
        /** Return log rows in ascending order. */
        const val ORDER_ASC = 1

        /** Return log rows in descending order. */
        const val ORDER_DESC = -1
    }

    /**
     * A start, end or limit of zero or less leaves that filter unset, while order is always set.
     * With the defaults (0, 0, ORDER_ASC, 0) the query is unbounded and ascending.
     */
    private fun buildQuery(start: Long, end: Long, order: Int, limit: Int): SQLQuery {
        val q = SQLQuery.create()
        if (start > 0L) q.setStart(start)
        if (end   > 0L) q.setEnd(end)
        q.setOrder(order)
        if (limit > 0)  q.setLimit(limit)
        return q
    }

    /** Fetch the logger's log contents as a string. */
    suspend fun getLog(start: Long = 0L, end: Long = 0L, order: Int = ORDER_ASC, limit: Int = 0) =
        suspendCancellableCoroutine<String> { cont ->
            TSLog.getLog(buildQuery(start, end, order, limit), object : TSGetLogCallback {
                override fun onSuccess(log: String) { cont.resume(log) }
                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "getLog failed"))
                }
            })
        }

    /** Clear the log. */
    suspend fun destroyLog() = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.destroyLog(object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "destroyLog failed"))
            }
        })
    }

    /**
     * Upload the logger's log contents to a url.
     *
     * @param url The url to upload to.
     * @param start Optional start date filter (millis). Defaults to no filter.
     * @param end Optional end date filter (millis). Defaults to no filter.
     * @param order Ordering: [ORDER_ASC] or [ORDER_DESC].
     * @param limit Maximum number of records to upload. Defaults to no limit.
     */
    suspend fun uploadLog(
        url: String?,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.uploadLog(context, url, buildQuery(start, end, order, limit), object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "uploadLog failed"))
            }
        })
    }

    /**
     * Email the logger's log contents.
     *
     * @param email Recipient email address.
     * @param activity The host activity.
     * @param start Optional start date filter (millis).
     * @param end Optional end date filter (millis).
     * @param order Ordering: [ORDER_ASC] or [ORDER_DESC].
     * @param limit Maximum number of records. Defaults to no limit.
     */
    suspend fun emailLog(
        email: String?,
        activity: Activity,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.emailLog(activity, email, buildQuery(start, end, order, limit), object : TSEmailLogCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "emailLog failed"))
            }
        })
    }

    /** Play a sound tone by id. */
    fun playSound(soundId: Int) {
        adapter.startTone(soundId)
    }

    /** The logger's current log level. */
    var logLevel: LogLevel
        get() = LogLevel.fromValue(TSConfig.getInstance(context).logger().logLevel)
        set(value) {
            // Builds the change on an editor and applies it with commit. The getter reads TSConfig
            // afresh on each access rather than caching the level.
            val editor = TSConfig.getInstance(context).edit()
            editor.logger().setLogLevel(value.value)
            editor.commit()
        }

    /**
     * Log a message using the logger at the provided level.
     *
     * @param level One of "error", "warn", "warning", "info", "debug"; anything else logs at debug.
     * @param message The message to log.
     */
    fun log(level: String, message: String) {
        // lowercase() uses the root locale, so "ERROR" and "Warning" match whatever the device
        // language is. Unlisted levels, including "notice", log at debug, whereas notice() logs at
        // info.
        when (level.lowercase()) {
            "error"           -> TSLog.logger.error(message)
            "warn", "warning" -> TSLog.logger.warn(message)
            "info"            -> TSLog.logger.info(message)
            "debug"           -> TSLog.logger.debug(message)
            else              -> TSLog.logger.debug(message)
        }
    }

    /** Log at "debug" level. */
    fun debug(message: String) { TSLog.logger.debug(message) }

    /** Log at "info" level. */
    fun info(message: String) { TSLog.logger.info(message) }

    /** Log at "notice" (info) level. */
    fun notice(message: String) { TSLog.logger.info(message) }

    /** Log at "warn" level. */
    fun warn(message: String) { TSLog.logger.warn(message) }

    /** Log at "error" level. */
    fun error(message: String) { TSLog.logger.error(message) }
}
