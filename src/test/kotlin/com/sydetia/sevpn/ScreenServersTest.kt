/*
 * Tests the server-list screen against BackendServer on port 18787; the recorded magicnum=3 query
 * with note=SERVERS shows that the app's list request reached it. openServers builds viewMain,
 * waits for the dashboard route and navigates to "servers". shows counts the semantics nodes whose
 * text matches. One test covers the listing, search, shuffle then sort by score, reping and
 * selection. The other runs with no backend and expects an error message and an empty count. The
 * backend is stopped in finally so its port is free for the next test.
 */
package com.sydetia.sevpn

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.sydetia.sevpn.ui.ext.ListServersData
import com.sydetia.stubs.BackendServer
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
class ScreenServersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var controller: ActivityController<viewMain>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun openServers(): viewMain {
        val activity = Robolectric.buildActivity(viewMain::class.java).setup().also { controller = it }.get()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
        compose.runOnIdle { Utils.navigateToScreen(activity.navController, "servers") }
        return activity
    }

    /**
     * Returns a count instead of asserting, so waitUntil can poll it; with substring set, any part
     * of a node's text can match.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    @Test fun listSearchSortRepingAndSelect() {
        val backend = BackendServer(18787).apply { start() }
        try {
            val activity = openServers()
            compose.waitUntil(10_000) { shows("Servers (3)") == 1 }
            assertTrue(backend.records.any { it.startsWith("magicnum=3&") && it.contains("note=SERVERS") })
            compose.onNodeWithText("Tokyo · 127.0.0.1 · GP").assertExists()
            compose.onNodeWithText("TCP:443 · UDP:1194 · Speed 100 · Score 1200").assertExists()

            // Search narrows the list; clearing it brings all back.
            compose.onNodeWithText("Servers (3)").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("seoul")
            compose.onNodeWithText("vpn-kr-1").assertExists()
            compose.onNodeWithText("vpn-jp-1").assertDoesNotExist()
            compose.onNodeWithContentDescription("Clear search").performClick()
            compose.onNodeWithText("vpn-jp-1").assertExists()

            val model = ViewModelProvider(activity.navController.currentBackStackEntry!!)[ScreenServersViewModel::class.java]
            compose.onNodeWithContentDescription("Menu").performClick()
            // The list is shuffled first, so the score order asserted below cannot just be the
            // order in which the list was loaded.
            compose.onNodeWithText("Shuffle").performClick()
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Sort").performClick()
            compose.onNodeWithText("Score").performClick()
            // Read inside runOnIdle so the model is checked only after the sort has been applied.
            compose.runOnIdle { assertEquals(listOf("vpn-jp-1", "vpn-us-1", "vpn-kr-1"), model.listServers.map { it.hostname }) }

            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Reping list").performClick()
            compose.onNodeWithText("Agree").performClick()
            // Each reping result appears as a " ms" text, so a count of three means every row has
            // one.
            compose.waitUntil(10_000) { shows(" ms", true) == 3 }

            compose.onNodeWithText("vpn-us-1").performClick()
            compose.waitForIdle()
            // vpn-us-1 is at index 1 after the sort, and the stored selection must be that
            // element's exact Gson JSON.
            val selected = model.listServers[1]
            assertEquals(Gson().toJson(selected), Utils.loadPrefs(activity, "SELECT-SERVER"))
            assertEquals("127.0.0.2", Gson().fromJson(Utils.loadPrefs(activity, "SELECT-SERVER"), ListServersData::class.java).endpoint)
            assertEquals("dashboard", activity.navController.currentDestination?.route)
        }
        finally {
            backend.stop()
        }
    }

    @Test fun noBackendTellsTheUser() {
        openServers()
        // Nothing listens on the port in this test, so the load fails and the screen reports it.
        compose.waitUntil(10_000) { shows("The server list could not be loaded", true) == 1 }
        compose.onNodeWithText("Servers (0)").assertExists()
    }
}
