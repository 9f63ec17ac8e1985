/*
 * Runs action and returns its result, or null if it throws any Exception; Errors still propagate.
 */
package com.talraro.sdk.talraro.utils

fun <T> tryCatch(action: () -> T): T? {
    return try {
        action()
    } catch (_: Exception) {
        null
    }
}
