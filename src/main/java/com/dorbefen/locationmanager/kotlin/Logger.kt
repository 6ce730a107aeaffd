/*
 * Turns the callback-based TSLog operations (read, email, upload and destroy the persisted log)
 * into suspend functions, each resuming its coroutine from the success or failure callback. The
 * read, email and upload calls share one SQLQuery built by buildQuery from a time range, order and
 * limit. The log level is read from TSConfig and written back through a config editor. The
 * remaining methods pass messages to TSLog.logger, and playSound goes through the
 * BackgroundGeolocation adapter.
 */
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
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Coroutine-friendly wrapper for TSLog + logging-related Config.
 */
class Logger(private val context: Context) {

    /**
     * buildQuery passes these order values to SQLQuery.setOrder unchanged, and every query sets an
     * order, so ORDER_ASC applies when the caller gives none.
     */
    companion object {
        const val ORDER_ASC = 1
        const val ORDER_DESC = -1
    }

    /**
     * Fetched again from BackgroundGeolocation.getInstance on every access, so no adapter
     * reference is stored in this class; only playSound uses it.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * Returns the log as a String.
     */
    suspend fun getLog(
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ): String = suspendCancellableCoroutine { cont ->
        val query = buildQuery(start, end, order, limit)
        // The coroutine resumes from whichever callback fires. A null error message is replaced by
        // the fixed text, so the caller always gets a RuntimeException with a non-null message.
        TSLog.getLog(query, object : TSGetLogCallback {
            override fun onSuccess(log: String) { cont.resume(log) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "getLog failed"))
            }
        })
    }

    /**
     * Emails the log to [email].
     */
    suspend fun emailLog(
        email: String,
        activity: Activity,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { cont ->
        val query = buildQuery(start, end, order, limit)
        TSLog.emailLog(activity, email, query, object : TSEmailLogCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "emailLog failed"))
            }
        })
    }

    /**
     * Uploads the log to a URL.
     */
    suspend fun uploadLog(
        url: String,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { cont ->
        val query = buildQuery(start, end, order, limit)
        TSLog.uploadLog(context, url, query, object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "uploadLog failed"))
            }
        })
    }

    /**
     * Destroys the persisted log.
     */
    suspend fun destroyLog() = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.destroyLog(object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "destroyLog failed"))
            }
        })
    }

    /**
     * Sets/gets the minimum log level.
     */
    var logLevel: LogLevel
        get() {
            val cfg = TSConfig.getInstance(context)
            // The stored integer is mapped back to LogLevel, which is the inverse of the value
            // written by the setter.
            return LogLevel.fromValue(cfg.logger().logLevel)
        }
        set(value) {
            // The steps must run in order (edit, set, commit), since the new level is saved to
            // TSConfig only when commit is called.
            val editor = TSConfig.getInstance(context).edit()
            editor.logger().setLogLevel(value.value)
            editor.commit()
        }

    /**
     * Writes a custom debug message to the log.
     */
    fun debug(message: String) = TSLog.logger.debug(message)

    fun info(message: String) = TSLog.logger.info(message)

    fun warn(message: String) = TSLog.logger.warn(message)

    fun error(message: String) = TSLog.logger.error(message)


    fun log(level: String, message: String) {
        val log = TSLog.logger
        // Locale.ROOT keeps matching independent of the device locale. For example, "INFO" becomes
        // "info" and "WARNING" becomes "warning" (logged as warn), while an unknown level such as
        // "trace" is logged at debug.
        when (level.toLowerCase(Locale.ROOT)) {
            "debug" -> log.debug(message)
            "info" -> log.info(message)
            "warn" -> log.warn(message)
            "warning" -> log.warn(message)
            "error" -> log.error(message)
            else -> log.debug(message)
        }
    }

    /**
     * Logs a notice at info level.
     */
    fun notice(message: String) = TSLog.logger.info(message)

    /**
     * Plays a sound by id.
     */
    fun playSound(soundId: Int) { adapter.startTone(soundId) }

    // ── helpers ────────────────────────────────────────────────────────

    private fun buildQuery(start: Long, end: Long, order: Int, limit: Int): SQLQuery =
        SQLQuery.create().apply {
            // Values of zero or less leave a bound unset, so the defaults mean no range and no
            // limit. For example, start = 0, end = 0, limit = 0 sets only the order.
            if (start > 0) setStart(start)
            if (end > 0) setEnd(end)
            setOrder(order)
            if (limit > 0) setLimit(limit)
        }
}
