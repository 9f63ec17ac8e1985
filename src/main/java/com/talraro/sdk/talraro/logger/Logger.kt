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
        if (!loggingEnabledInProd) return
        // The tag is the prefix plus the category's log name, e.g. FULL_SCREEN gives
        // "ITZ_FullScreenAd".
        val modLog = LOG_TAG + category.logName
        when (level) {
            Level.VERBOSE -> {
                // Log.v returns a non-null Int, so the elvis branch runs only when throwable is
                // null.
                throwable?.let { Log.v(modLog, message, it) } ?: Log.v(modLog, message)
            }
            Level.DEBUG -> {
                throwable?.let { Log.d(modLog, message, it) } ?: Log.d(modLog, message)
            }
            Level.INFO -> {
                throwable?.let { Log.i(modLog, message, it) } ?: Log.i(modLog, message)
            }
            Level.WARN -> {
                throwable?.let { Log.w(modLog, message, it) } ?: Log.w(modLog, message)
            }
            Level.ERROR -> {
                throwable?.let { Log.e(modLog, message, it) } ?: Log.e(modLog, message)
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
