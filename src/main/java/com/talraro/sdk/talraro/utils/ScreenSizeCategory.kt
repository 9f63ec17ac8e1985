/*
 * Names three screen size buckets plus a separate DEFAULT entry.
 */
package com.talraro.sdk.talraro.utils

enum class ScreenSizeCategory {
    SMALL, NORMAL, LARGE, DEFAULT
}
