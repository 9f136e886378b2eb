/*
 * Runs the app under Robolectric with BackendServer up, prints the current route and every text on
 * screen, then stops the backend. It asserts nothing. texts walks the semantics tree depth first,
 * listing each node's own texts before its children's. The unmerged tree is used so that texts
 * merged into a parent are still reached node by node.
 */
package com.sydetia.sevpn

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.sydetia.stubs.BackendServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command (not a test): the app under Robolectric, with the backend stand-in up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = BackendServer(18787).apply { start() }
        try {
            // The controller is not kept, so this activity is never paused or destroyed here.
            val activity = Robolectric.buildActivity(viewMain::class.java).setup().get()
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
            compose.waitForIdle()
            println("== viewMain: ${activity.navController.currentDestination?.route} ==")
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        }
        finally {
            backend.stop()
        }
    }
}
