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
        msg: String,
        throwable: Throwable? = null
    ) {
        // The tag is the prefix plus the category's log name, e.g. FULL_SCREEN gives
        // "ITZ_FullScreenAd".
        val modLog = LOG_TAG + category.logName
        when (level) {
            Level.VERBOSE -> {
                // Log.v returns a non-null Int, so the elvis branch runs only when throwable is
                // null.
                throwable?.let { Log.v(modLog, msg, it) } ?: Log.v(modLog, msg)
            }
            Level.DEBUG -> {
                throwable?.let { Log.d(modLog, msg, it) } ?: Log.d(modLog, msg)
            }
            Level.INFO -> {
                throwable?.let { Log.i(modLog, msg, it) } ?: Log.i(modLog, msg)
            }
            Level.WARN -> {
                throwable?.let { Log.w(modLog, msg, it) } ?: Log.w(modLog, msg)
            }
            Level.ERROR -> {
                throwable?.let { Log.e(modLog, msg, it) } ?: Log.e(modLog, msg)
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
        Logger.log(level = level, category = category, msg = msg, throwable = throwable)

}
