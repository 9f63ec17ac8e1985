/*
 * Checks when enableTestMode opens debuggers. Before init, both debuggers are skipped and logged
 * as such. After init, a key opens both. A blank key skips the TopOn one.
 */
package com.talraro.sdk.talraro

import com.talraro.sdk.talraro.logger.Logger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugTest {
    /**
     * Keeps only "mediation debugger" lines from tag MCSDK, trimmed before " initialized". For
     * example, "mediation debugger 2 key=null".
     */
    private fun shown() = ShadowLog.getLogsForTag("MCSDK").map { it.msg.substringBefore(" initialized") }
        .filter { it.startsWith("mediation debugger") }
    private fun skipped() = ShadowLog.getLogsForTag("ITZ_General").map { it.msg }.filter { "skipped" in it }

    @Test
    fun debuggersWaitForInitAndTopOnNeedsAKey() {
        val app = deviceReady()
        Logger.enableLogging()
        // The SDK is not initialized yet, so nothing opens and both skips are logged in this
        // order.
        TalraRoDebug.enableTestMode(true, "topon-key")
        assertEquals(emptyList<String>(), shown())
        assertEquals(
            listOf(
                "TopOn debugger skipped: TalraRo SDK is not initialized",
                "Mediation debugger skipped: TalraRo SDK is not initialized"
            ), skipped()
        )

        TalraRoInitializer.initialize(app, "app-id", "app-key", true)
        idle()
        // Clears the earlier logs so the next assertions see only this call's output.
        ShadowLog.clear()
        TalraRoDebug.enableTestMode(true, "topon-key")
        assertEquals(listOf("mediation debugger 1 key=topon-key", "mediation debugger 2 key=null"), shown())

        ShadowLog.clear()
        // A key of one space counts as missing. Only debugger 2 opens, and the TopOn one logs its
        // skip.
        TalraRoDebug.enableTestMode(debugKey = " ")
        assertEquals(listOf("mediation debugger 2 key=null"), shown())
        assertEquals(listOf("TopOn debugger skipped: debug key missing"), skipped())
    }
}
