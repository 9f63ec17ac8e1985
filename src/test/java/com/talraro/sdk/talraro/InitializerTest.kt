/*
 * Checks that initialize rejects an empty id and a null context, and reports each through the
 * callback. A valid call finishes only once the main looper runs.
 */
package com.talraro.sdk.talraro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializerTest {
    /**
     * Collects "ok" for success and the failure message otherwise, in call order.
     */
    private val results = mutableListOf<String>()
    private val callback = object : TalraRoInitializer.Callback {
        override fun onInitialized() { results += "ok" }
        override fun onInitializationFailed(message: String) { results += message }
    }

    @Test
    fun initializesWithIdAndKeyAndRejectsMissingOnes() {
        val app = deviceReady()
        TalraRoInitializer.initialize(app, "", "key", false, callback)
        // A null context is rejected like the empty id. The assertion counts two messages
        // containing "missing".
        TalraRoInitializer.initialize(null, "id", "key", false, callback)
        assertEquals(2, results.count { it.contains("missing") })
        assertFalse(TalraRoInitializer.isInitialized())

        // Right after this call the SDK is still not initialized. The work completes on idle() and
        // then reports "ok" last.
        TalraRoInitializer.initialize(app, "app-id", "app-key", true, callback)
        assertFalse(TalraRoInitializer.isInitialized())
        idle()
        assertTrue(TalraRoInitializer.isInitialized())
        assertEquals("ok", results.last())
    }
}
