/*
 * Drives the app-filter screen of viewMain under Robolectric. Each test builds the activity and
 * waits for the dashboard route. open() then navigates to "appfilter", takes the screen's view
 * model from the current back-stack entry and pumps the main looper until loading ends. The first
 * test installs three packages in the shadow package manager before the activity exists, then
 * checks search, sorting, the selection stored under DATA-APPFILTER-SELECTED and its reload after
 * leaving the screen. The second adds and clears a custom package id stored under
 * DATA-APPFILTER-CUSTOM.
 */
package com.sydetia.sevpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenAppFilterTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until a test builds the activity, so tearDown does nothing for a test that failed
     * before that.
     */
    private var controller: ActivityController<viewMain>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private val apps = mapOf("org.alpha.mail" to "Alpha Mail", "com.beta.maps" to "Beta Maps", "net.zeta.chat" to "Zeta Chat")
    private lateinit var activity: viewMain
    private lateinit var model: ScreenAppFilterViewModel

    private fun open() {
        compose.runOnIdle { Utils.navigateToScreen(activity.navController, "appfilter") }
        compose.waitForIdle()
        // The model is keyed to the current back-stack entry, so it is read only after navigation
        // settles and is fetched again on every open.
        model = ViewModelProvider(activity.navController.currentBackStackEntry!!)[ScreenAppFilterViewModel::class.java]
        // The apps load off the main thread; their result comes back through the main looper.
        for (i in 1..200) if (model.loading) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // The loading wait allows at most 200 rounds of 50 ms, about 10 s. If loading is still set
        // after that, the test goes on and its assertions fail.
        compose.waitForIdle()
    }

    private fun menu(item: String) {
        compose.runOnIdle { model.showMenu = true }
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Keeps only the three installed packages, in the model's current order, so any other entry in
     * the list is ignored.
     */
    private fun order() = model.listAppFilterData.map { it.packageName }.filter { it in apps }

    private fun prefs(key: String) = Utils.loadPrefs(activity, key)

    @Test fun appsAreListedFilteredSortedAndChosen() {
        // The packages are installed before the activity is built, so the list it loads holds
        // them; nonLocalizedLabel gives each one a label without needing resources.
        apps.forEach { (id, label) ->
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
                packageName = id
                applicationInfo = ApplicationInfo().apply { packageName = id; nonLocalizedLabel = label }
            })
        }
        activity = Robolectric.buildActivity(viewMain::class.java).setup().also { controller = it }.get()
        // Each poll idles the main looper so that startup work posted there runs; waitUntil fails
        // after 10 000 ms.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
        open()
        apps.values.forEach { compose.onNodeWithText(it).assertExists() }

        // Search by package id, then by name
        compose.onNodeWithText(model.titleApps).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("com.beta")
        // "com.beta" matches, by id, only com.beta.maps.
        assertEquals(listOf("com.beta.maps"), order())
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("zeta")
        compose.onNodeWithText("Zeta Chat").assertExists()
        compose.onNodeWithText("Alpha Mail").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText(model.titleApps).performClick()

        menu("Sort name Z~A")
        // Names Z~A give Zeta, Beta, Alpha; ids A~Z below give com, net, org.
        assertEquals(listOf("net.zeta.chat", "com.beta.maps", "org.alpha.mail"), order())
        menu("Sort id A~Z")
        assertEquals(listOf("com.beta.maps", "net.zeta.chat", "org.alpha.mail"), order())

        menu("Select all")
        // The stored value is a JSON array of strings, so each id is looked for inside quotes.
        apps.keys.forEach { assertTrue(prefs("DATA-APPFILTER-SELECTED").contains("\"$it\"")) }
        menu("Unselect all")
        assertEquals("[]", prefs("DATA-APPFILTER-SELECTED"))
        compose.onNodeWithText("Beta Maps").performClick()
        // Clicking a row toggles it, so after Unselect all only that id is stored.
        assertEquals("[\"com.beta.maps\"]", prefs("DATA-APPFILTER-SELECTED"))

        // The choice is read again when the screen is opened anew
        menu("Dashboard")
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
        open()
        // Beta Maps shows as on in the newly loaded screen, so the choice was read back from
        // prefs.
        compose.onNodeWithText("Beta Maps").assertIsOn()
        compose.onNodeWithText("Alpha Mail").assertIsOff()
    }

    @Test fun customAppIsAddedAndCleared() {
        activity = Robolectric.buildActivity(viewMain::class.java).setup().also { controller = it }.get()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
        open()

        // Nothing is typed yet, so Agree is refused with a message that OK dismisses.
        compose.runOnIdle { model.addApp(activity) }
        compose.onNodeWithText("Agree").performClick()
        compose.onNodeWithText("Enter the package id of the app.").assertExists()
        compose.onNodeWithText("OK").performClick()

        compose.runOnIdle { model.addApp(activity) }
        compose.onNode(hasSetTextAction()).performTextInput("org.custom.tool")
        compose.onNodeWithText("Agree").performClick()
        compose.onNodeWithText("org.custom.tool").assertExists()
        assertEquals("[\"org.custom.tool\"]", prefs("DATA-APPFILTER-CUSTOM"))

        menu("Clear data")
        compose.onNodeWithText("Agree").performClick()
        compose.onNodeWithText("org.custom.tool").assertDoesNotExist()
        assertEquals("[]", prefs("DATA-APPFILTER-CUSTOM"))
    }
}
