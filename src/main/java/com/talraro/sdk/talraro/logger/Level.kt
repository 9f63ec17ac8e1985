package com.talraro.sdk.talraro.logger

/**
 * Log levels, from most to least verbose. Logger maps each one to the matching android.util.Log
 * call.
 */
enum class Level {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
