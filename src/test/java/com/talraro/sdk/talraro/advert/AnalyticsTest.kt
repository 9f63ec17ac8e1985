/*
 * Checks what reaches Firebase Analytics. A plain event keeps its item_name. startActivityITZ
 * starts the intent and logs a navigation event. navigateITZ moves the NavController and logs one
 * event; the repeated call that finds the destination already current logs nothing. Events are
 * logged off the main thread, so the test polls.
 */
package com.talraro.sdk.talraro.advert

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.Navigator
import com.talraro.sdk.talraro.analyticsEvents
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.utils.navigateITZ
import com.talraro.sdk.talraro.utils.startActivityITZ
import com.talraro.sdk.talraro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * A bare navigator so NavController can move between plain destinations without fragments.
     */
    @Navigator.Name("screen")
    class Screens : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(this)
    }

    @Test
    fun eventsAndNavigationAreLogged() {
        deviceReady()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        firebaseAnalytics("app_opened", "home")

        val target = Intent(activity, FragmentActivity::class.java)
        activity.startActivityITZ(target, "SettingsActivity", "Home")
        assertEquals(target, shadowOf(activity).nextStartedActivity)

        val nav = NavController(activity)
        val screens = Screens().also { nav.navigatorProvider.addNavigator(it) }
        // A graph with destinations 1 and 2, starting at 1.
        nav.graph = NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            listOf(1, 2).forEach { id -> addDestination(screens.createDestination().also { it.id = id }) }
            setStartDestination(1)
        }
        // Logs "navigate_list_to_detail". For "SettingsActivity", the name appears as
        // "settingsactiv", lowercased and shortened.
        nav.navigateITZ(1, 2, "List", "Detail")
        // Logs no event: the count of three shows it, while the current destination is already 2.
        nav.navigateITZ(1, 2, "List", "Again")
        assertEquals(2, nav.currentDestination?.id)

        waitFor { analyticsEvents().size >= 3 }
        // A short pause lets any extra event arrive, so the exact count of three is meaningful.
        Thread.sleep(100)
        assertEquals(setOf("app_opened", "navigate_settingsactiv_to_home", "navigate_list_to_detail"), analyticsEvents().toSet())
        assertEquals(3, analyticsEvents().size)
        // The second argument of firebaseAnalytics becomes the item_name parameter.
        assertEquals("Logging event: name=app_opened, params={item_name=home}", ShadowLog.getLogsForTag("FA").first { "app_opened" in it.msg }.msg)
    }
}
