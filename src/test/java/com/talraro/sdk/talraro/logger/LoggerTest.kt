/*
 * Checks Logger against ShadowLog. Nothing prints before enableLogging. Each Level prints at the
 * matching android Log priority, under a tag made of "ITZ_" and a category name. A passed
 * throwable reaches the log entry, and disableLoggingInProd stops further output. sdkLogs filters
 * the captured log down to these tags.
 */
package com.talraro.sdk.talraro.logger

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private fun sdkLogs() = ShadowLog.getLogs().filter { it.tag.startsWith("ITZ_") }

    @Test
    fun printsUnderTheCategoryTagAtEachLevelOnlyWhileSwitchedOn() {
        Logger.log(Category.FULL_SCREEN, Level.ERROR, "before")
        assertEquals(0, sdkLogs().size)

        Logger.enableLogging()
        Level.values().forEach { Logger.log(Category.INIT, it, "at $it") }
        val boom = IllegalStateException("boom")
        Logger.log(Category.FULL_SCREEN, Level.WARN, "failed", boom)
        val logs = sdkLogs()
        // Level.values() in order maps to VERBOSE through ERROR. The sixth entry is the WARN that
        // carried the throwable.
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.WARN), logs.map { it.type })
        assertEquals(Level.values().map { "at $it" } + "failed", logs.map { it.msg })
        // Category.INIT prints under "ITZ_General" and FULL_SCREEN under "ITZ_FullScreenAd".
        assertEquals(List(5) { "ITZ_General" } + "ITZ_FullScreenAd", logs.map { it.tag })
        assertSame(boom, logs.last().throwable)

        Logger.disableLoggingInProd()
        Logger.log(Category.NATIVE, Level.ERROR, "after")
        // The NATIVE error after disableLoggingInProd adds nothing, so the count stays at 6.
        assertEquals(6, sdkLogs().size)
    }
}
