/*
 * Forwards messages to Android's Log at the given level, tagged with a fixed prefix plus the
 * category's name. Nothing is written until enableLogging sets the shared flag, and
 * disableLoggingInProd clears it again. The category-first overload just reorders its arguments
 * and delegates.
 */
package com.talraro.sdk.talraro.logger

import android.util.Log

object Logger {
    private var loggingEnabledInProd = false
    private const val LOG_TAG = "ITZ_"
    @JvmStatic
    fun enableLogging() {
        loggingEnabledInProd = true
    }

    @JvmStatic
    fun disableLoggingInProd() {
        loggingEnabledInProd = false
    }

    @JvmStatic
    fun log(
        level: Level,
        category: Category,
        message: String,
        throwable: Throwable? = null
    ) {
        // While the flag is false every call returns here, whatever the level.
        if (!loggingEnabledInProd) return
        // For example, Category.FULL_SCREEN yields the tag ITZ_FullScreenAd.
        val tag = LOG_TAG + category.logName
        when (level) {
            Level.VERBOSE -> {
                // Each branch uses the throwable overload only when one was passed.
                throwable?.let { Log.v(tag, message, it) } ?: Log.v(tag, message)
            }
            Level.DEBUG -> {
                throwable?.let { Log.d(tag, message, it) } ?: Log.d(tag, message)
            }
            Level.INFO -> {
                throwable?.let { Log.i(tag, message, it) } ?: Log.i(tag, message)
            }
            Level.WARN -> {
                throwable?.let { Log.w(tag, message, it) } ?: Log.w(tag, message)
            }
            Level.ERROR -> {
                throwable?.let { Log.e(tag, message, it) } ?: Log.e(tag, message)
            }

        }
    }
    @JvmStatic
    fun log(
        category: Category,
        level: Level,
        msg: String,
        throwable: Throwable? = null
    ) =
        Logger.log(level = level, category = category, message = msg, throwable = throwable)

}
