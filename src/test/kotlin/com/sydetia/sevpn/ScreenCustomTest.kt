/*
 * Tests the custom-server screen under Robolectric. open() builds viewMain, waits for the
 * dashboard route, navigates to "custom" and takes the screen's view model from that back-stack
 * entry. add() fills the dialog that the model opens and toggles UDP when asked. One test checks
 * that an empty address is refused, that servers are kept newest first and stored, and that
 * sorting and selection work. The other checks that closing search within one frame does not stall
 * the clock.
 */
package com.sydetia.sevpn

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.sydetia.sevpn.ui.ext.ListServersData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScreenCustomTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var controller: ActivityController<viewMain>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private lateinit var model: ScreenCustomViewModel

    private fun add(address: String, udp: Boolean, port: String) {
        // addServer is called directly to open the dialog. The fields are taken by position, so
        // the address field must stay first and the port second.
        compose.runOnIdle { model.addServer() }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(address)
        fields[1].performTextInput(port)
        if (udp) compose.onNodeWithText("UDP").performClick()
        compose.onNodeWithText("Agree").performClick()
    }

    private fun addresses(m: ScreenCustomViewModel = model) = m.listCustomData.map { it.address }

    private fun open(): viewMain {
        val activity = Robolectric.buildActivity(viewMain::class.java).setup().also { controller = it }.get()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
        compose.runOnIdle { Utils.navigateToScreen(activity.navController, "custom") }
        compose.waitForIdle()
        model = ViewModelProvider(activity.navController.currentBackStackEntry!!)[ScreenCustomViewModel::class.java]
        return activity
    }

    @Test fun serversAreAddedKeptSortedAndSelected() {
        val activity = open()

        // An empty address is refused with a message, and the dialog stays.
        add("", false, "443")
        compose.onNodeWithText("Please enter the server address and port.").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Custom VPN Gate Server").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(emptyList<String>(), addresses())

        add("10.0.0.1", false, "443")
        add("10.0.0.2", true, "1194")
        compose.onNodeWithText("TCP:443 10.0.0.1").assertExists()
        assertEquals(listOf("10.0.0.2", "10.0.0.1"), addresses())
        // A second model, built outside the screen and initialized from the activity, must read
        // the same list, which shows the servers were stored and not only held in memory.
        assertEquals(addresses(), addresses(ScreenCustomViewModel().apply { initialize(activity) }))

        // "ON" gives the oldest first and "NO" the newest first, as the two assertions show.
        compose.runOnIdle { model.sortByTime("ON") }
        assertEquals(listOf("10.0.0.1", "10.0.0.2"), addresses())
        compose.runOnIdle { model.sortByTime("NO") }
        assertEquals(listOf("10.0.0.2", "10.0.0.1"), addresses())

        compose.onNodeWithText("UDP:1194 10.0.0.2").performClick()
        compose.waitForIdle()
        val selected = Gson().fromJson(Utils.loadPrefs(activity, "SELECT-SERVER"), ListServersData::class.java)
        // Selecting the UDP server stores it as JSON under SELECT-SERVER, with tcp false, udp
        // true, port 1194 and type CUSTOM, and returns to the dashboard.
        assertEquals(listOf("10.0.0.2", "false", "true", "1194", "CUSTOM"),
            listOf(selected.endpoint, "${selected.tcp}", "${selected.udp}", selected.uport, selected.type))
        assertEquals("dashboard", activity.navController.currentDestination?.route)
    }

    @Test fun searchClosedWithinItsFocusWaitLeavesTheScreenResponsive() {
        open()
        // With the clock paused, the second click lands one frame after the first, inside the
        // search's focus wait.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Custom Servers (0)").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Custom Servers (0)").performClick()
        val start = System.nanoTime()
        compose.mainClock.advanceTimeBy(1_000)
        // advanceTimeBy moves the virtual clock by 1 000 ms. More than 5 s of real time (5 000 000
        // 000 ns) counts as the screen hanging.
        assertTrue(System.nanoTime() - start < 5_000_000_000)
    }
}
