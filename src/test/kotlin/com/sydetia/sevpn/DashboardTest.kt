/*
 * Drives the dashboard end to end under Robolectric. Each test saves preferences, launches
 * viewMain, and then taps the Compose UI or calls the dashboard's view model. It checks
 * TunnelEngine.current, the saved preferences and the requests recorded by the local
 * BackendServer. Timers are advanced through the paused main looper, while work that ends on other
 * threads is polled for. setUp starts every test with no engine, no loaded ads and VPN consent
 * already given.
 */
package com.sydetia.sevpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.sydetia.sevpn.ui.ext.ListServersData
import com.sydetia.stubs.AdNetwork
import com.sydetia.stubs.BackendServer
import com.sydetia.stubs.TunnelEngine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * The rule starts no activity; launch does that through Robolectric, and the rule only finds
     * and drives the Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A var because the GDPR test swaps in a server that reads another clients file.
     */
    private var backend = BackendServer(18787)
    private var controller: ActivityController<viewMain>? = null

    @Before
    fun setUp() {
        backend.start()
        // A null prepare result makes VpnService.prepare report consent as given, so Connect goes
        // straight on.
        ShadowVpnService.setPrepareResult(null)
        TunnelEngine.stop()
        // No ad starts loaded, which the rewarded test needs for its first "no rewarded ads"
        // message.
        listOf(Ads.interA, Ads.interIsA, Ads.rewarded, Ads.rewardedIs, Ads.rewardedInter).forEach { it.value = null }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    /**
     * Stores one server as JSON in SELECT-SERVER, the same form the app reads at launch. Its
     * endpoint is loopback, and TCP is on with tport as its port.
     */
    private fun select(type: String = "GP", tport: String = "443") = Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(
        ListServersData(cc = "JP", hostname = "vpn-jp-1", location = "Tokyo", endpoint = "127.0.0.1", ipv4 = "127.0.0.1", type = type, tcp = true, tport = tport)))

    /** Starts the app as the launcher does (a running one is closed first) and returns the dashboard's model. */
    private fun launch(): ScreenDashboardViewModel {
        // Closing the running activity first means a second launch reads the saved preferences
        // afresh, as a restart would.
        controller?.pause()?.stop()?.destroy()
        val activity = Robolectric.buildActivity(viewMain::class.java).setup().also { controller = it }.get()
        // Idles the main looper on each check so loading can finish and navigate. It fails after
        // 10 seconds.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.navController.currentDestination?.route == "dashboard" }
        compose.waitForIdle()
        // Taken from the dashboard's back stack entry, so the test reads and changes the same
        // model the screen shows.
        return ViewModelProvider(activity.navController.getBackStackEntry("dashboard"))[ScreenDashboardViewModel::class.java]
    }

    private val activity get() = controller!!.get()
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Only nodes inside a dialog match, which tells a dialog's Disconnect apart from the dashboard
     * button with the same text.
     */
    private fun dialogClick(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()
    /**
     * Moves the paused main looper's clock forward and runs every task that falls due, so minutes
     * of timers pass at once.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun engineConfig() = Gson().fromJson(TunnelEngine.current!!.config, Map::class.java)

    /**
     * Polls in real time for up to 10 seconds, idling the main looper between checks so results
     * posted from background threads get to run. The final assert fails the test if the condition
     * never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitForIdle()
        assertTrue(condition())
    }

    @Test
    fun startShowsTheDashboardWithNoLoadingScreenBehind() {
        launch()
        assertEquals("dashboard", activity.navController.currentDestination?.route)
        // With no previous entry, the loading screen was removed from the back stack and not left
        // under the dashboard.
        assertNull(activity.navController.previousBackStackEntry)
        shows("Status: STOP")
        shows("IP: 127.0.0.1 JP AS64496 Loopback test network")
    }

    @Test
    fun connectStartsTheSelectedServerAndDisconnectStopsIt() {
        select()
        val model = launch()
        shows("vpn-jp-1")
        // The map page is loaded with the selected server's hostname and ipv4.
        assertTrue(shadowOf(model.webViewMaps).lastLoadedUrl.endsWith("domain=vpn-jp-1&ipv4=127.0.0.1"))
        click("Connect")
        dialogClick("Connect (ads)")
        // A GP server with the default V2RayEx setting runs V2RAY, aimed at the server's endpoint.
        assertEquals("V2RAY", TunnelEngine.current?.engine)
        assertEquals("127.0.0.1", engineConfig()["address"])
        shows("Status: CONNECTING")
        assertTrue(Utils.loadPrefs(context, "DATA-HISTORY").contains("vpn-jp-1"))
        // The CONNECT report arrives off the main thread, so it is polled for. It names the mode
        // and the TCP port 443 from select.
        waitFor { backend.records.any { it.contains("note=CONNECT") && it.contains("proto=V2RayEx TCP:443 1") } }

        idleFor(5_000)
        click("Disconnect")
        dialogClick("Disconnect")
        assertNull(TunnelEngine.current)
        assertEquals(0L, model.vpnTime)
        shows("Status: STOP")
    }

    @Test
    fun engineAndSessionTimeFollowTheSettingsAndServerType() {
        // An SE server on port 995. With V2RayEx off, vpnProtocol true picks SSTP and false picks
        // OpenVPN.
        select(type = "SE", tport = "995")
        val model = launch()
        model.vpnV2RayEx = false
        model.vpnProtocol = true
        model.requestStartVpn(context)
        assertEquals("SSTP", TunnelEngine.current?.engine)
        assertEquals("995", engineConfig()["port"])
        // This start gives a 5400 second session, against 3600 for the ads connect on a GP server.
        assertEquals(5400L, model.vpnTime)
        model.vpnProtocol = false
        model.vpnAppFilter = true
        Utils.savePrefs(context, "DATA-APPFILTER-SELECTED", "[\"org.alpha.mail\"]")
        model.requestStartVpn(context)
        assertEquals("OPENVPN", TunnelEngine.current?.engine)
        assertEquals(listOf("org.alpha.mail"), engineConfig()["allowedApps"])
        // OpenVPN's remote is the endpoint and the tport joined by a space. proto is tcp because
        // the server has tcp set.
        assertEquals("127.0.0.1 995", engineConfig()["remote"])
        assertEquals("tcp", engineConfig()["proto"])
    }

    @Test
    fun connectWithNoServerOpensTheServersScreen() {
        launch()
        click("Connect")
        compose.waitForIdle()
        assertEquals("servers", activity.navController.currentDestination?.route)
    }

    @Test
    fun connectAsksForVpnConsentThenGoesOn() {
        select()
        // A non-null prepare result means consent is missing, so Connect must start that intent
        // for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launch()
        click("Connect")
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        // Cleared before the result arrives, so the app's check after RESULT_OK finds consent
        // given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        dialogClick("Connect (ads)")
        assertEquals("V2RAY", TunnelEngine.current?.engine)
    }

    @Test
    fun exitClosesTheAppOneSecondAfterItsConfirm() {
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        dialogClick("Cancel")
        idleFor(2_000)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        dialogClick("Agree")
        // Agree finishes the activity one second later: it is still open at 500 ms and finishing
        // at 1,100 ms.
        idleFor(500)
        assertFalse(activity.isFinishing)
        idleFor(600)
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
        assertTrue(Utils.loadPrefs(context, "DATA-UNIXTIME").isNotEmpty())
    }

    @Test
    fun sessionCountsDownAndStopsTheVpnWhenItRunsOut() {
        select()
        val model = launch()
        click("Connect")
        dialogClick("Connect (ads)")
        assertEquals(3600L, model.vpnTime)
        idleFor(1_800_000)
        // vpnTime counts down in seconds. After 1,800 of the 3,600 seconds, 1,800 remain, and the
        // range down to 1 allows for an extra tick.
        waitFor { model.vpnTime in 1L..1800L }
        idleFor(1_800_000)
        // The second 1,800 seconds use up the session, so the app stops the engine itself and says
        // why.
        waitFor { model.connectionStatus == ConnectionStatus.STOP }
        assertNull(TunnelEngine.current)
        shows("session time is over")
    }

    @Test
    fun latencyIsMeasuredEveryFiveSecondsKeepingFiveReadings() {
        // A loopback listener on a free port takes the selected server's place, so each latency
        // ping arrives as one connection.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { server ->
            select(tport = server.localPort.toString())
            val model = launch()
            // accept gives up after 10 seconds rather than blocking if no ping comes.
            server.soTimeout = 10_000
            // Each ping is one connection to the endpoint.
            repeat(6) {
                idleFor(5_000)
                server.accept().close()
            }
            // Six pings leave only five readings because the history keeps the newest five. None
            // of the readings may be "999".
            waitFor { model.latencyHistory.size == 5 && !model.latencyHistory.contains("999") }
            // A short real wait, then a second check that no late reading pushed the size past
            // five.
            Thread.sleep(300)
            assertEquals(5, model.latencyHistory.size)
            assertFalse(model.latencyHistory.contains("999"))
            shows(model.latencyText)
        }
    }

    @Test
    fun openVpnPortChoiceSurvivesARestartAndIsUsedOnGpServers() {
        select()
        launch()
        click("OpenVPN port: UDP:443")
        dialogClick("TCP:1194")
        // The relaunch shows that the TCP:1194 choice was saved to preferences.
        val model = launch()
        shows("OpenVPN port: TCP:1194")
        model.vpnV2RayEx = false
        model.requestStartVpn(context)
        // On a GP server, the chosen TCP:1194 replaces the server's tport 443 in both remote and
        // proto.
        assertEquals("127.0.0.1 1194", engineConfig()["remote"])
        assertEquals("tcp", engineConfig()["proto"])
    }

    @Test
    fun rewardedAdsAddTimeAndBoostSpeed() {
        select()
        val model = launch()
        click("Connect")
        compose.onNode(hasText("300% VPN speed?") and hasAnyAncestor(isDialog())).performClick()
        dialogClick("Watch")
        shows("no rewarded ads are available")
        dialogClick("OK")

        // Loads both rewarded ad kinds by running, inside runBlocking, the loaders these functions
        // return.
        runBlocking { listOf(screenServersLoadRewarded(activity), screenServersLoadRewardedInter(activity)).forEach { it(this) } }
        click("Connect")
        compose.onNode(hasText("300% VPN speed?") and hasAnyAncestor(isDialog())).performClick()
        dialogClick("Watch")
        assertTrue(model.vpnBoostSpeed)
        click("Connect")
        dialogClick("Connect (ads) (300%)")
        // The boosted session is 4500 seconds, against 3600 without the boost.
        assertEquals(4500L, model.vpnTime)
        assertTrue(AdNetwork.shown.containsAll(listOf("rewarded", "rewardedInter")))
    }

    @Test
    fun gdprUserWithoutConsentIsAskedBeforeConnecting() {
        select()
        // The backend's lookup table puts this machine's address in the EEA.
        backend.stop()
        val clients = File.createTempFile("clients", ".json").apply { deleteOnExit() }
        clients.writeText("""{"127.0.0.1": {"CC": "DE", "ASN": "AS64496", "ASO": "Test network"}}""")
        // Started on the same port so the app's calls still reach it.
        backend = BackendServer(18787, clientsFile = clients).apply { start() }
        launch()
        click("Connect")
        dialogClick("Decline")
        assertNull(TunnelEngine.current)
        click("Connect")
        // Agree saves "true" to DATA-GDPR-CONSENT, and then the usual connect dialog follows.
        // Decline above started nothing.
        dialogClick("Agree")
        assertEquals("true", Utils.loadPrefs(context, "DATA-GDPR-CONSENT"))
        dialogClick("Connect (ads)")
        assertEquals("V2RAY", TunnelEngine.current?.engine)
    }

    @Test
    fun removeAdsEndsUnpaidReportsPendingAndNeverConfirmsWithoutTheBackend() {
        val model = launch()
        // Opens the menu and buys the code for the given days. overwrite answers the prompt that
        // appears when an order id is already saved.
        fun buy(days: Int, overwrite: Boolean = false) {
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Remove ads").performClick()
            dialogClick("Buy one time code")
            if (overwrite) dialogClick("Continue buy code")
            dialogClick("→ 1 code for $days days")
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
        buy(90)
        // With no testPurchase set, the flow ends with no payment dialog and no IAP report.
        compose.onNodeWithText("Payment", substring = true).assertDoesNotExist()
        assertTrue(backend.records.none { it.contains("note=IAP") })

        BillingClient.testPurchase = Purchase("GPA.1", listOf("zeroads30"), Purchase.PurchaseState.PENDING, "token1")
        buy(30)
        waitFor { backend.records.any { it.contains("note=IAP-PENDING") && it.contains("orderid=GPA.1") } }
        shows("Payment Pending")
        dialogClick("Understood")

        Utils.savePrefs(context, "DATA-ORDERID", "GPA.0")
        // Reloading the preferences makes the model see GPA.0, which brings up Continue buy code.
        model.loadPrefs(context)
        BillingClient.testPurchase = Purchase("GPA.2", listOf("zeroads365"), Purchase.PurchaseState.PURCHASED, "token2")
        buy(365, overwrite = true)
        // The dialog follows the backend's answer, which comes after the stand-in records the query.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Payment Not Confirmed").fetchSemanticsNodes().isNotEmpty() }
        // The purchased order is reported with its id, SKU and days. Even so, after Payment Not
        // Confirmed, zero-ads stays off and the saved order id stays GPA.0.
        assertTrue(backend.records.any { it.contains("note=IAP-PURCHASED") && it.contains("orderid=GPA.2") && it.contains("ordersku=zeroads365") && it.contains("orderdays=365") })
        assertFalse(isZeroAds(context))
        assertEquals("GPA.0", Utils.loadPrefs(context, "DATA-ORDERID"))
    }

    @Test
    fun shareConfigIsSavedAndShareStartBuildsThePublishedConfig() {
        select()
        val model = launch()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Share").performClick()
        compose.waitForIdle()
        assertFalse(shadowOf(model.webViewMaps).lastLoadedUrl.contains("domain="))
        // Edit index 1 opens the SOCKS5 editor and index 2 the Shadowsocks one, as the saved
        // preference keys show.
        compose.onAllNodesWithText("Edit")[1].performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("User")).performTextInput("u1")
        compose.onNode(hasSetTextAction() and hasText("Pass")).performTextInput("p1")
        dialogClick("Save")
        assertEquals("u1", Utils.loadPrefs(context, "DATA-SHARE-SOCKS5-USER"))
        compose.onAllNodesWithText("Edit")[2].performScrollTo().performClick()
        dialogClick("2022-blake3-aes-128-gcm")
        dialogClick("Save")
        assertEquals("2022-blake3-aes-128-gcm", Utils.loadPrefs(context, "DATA-SHARE-Shadowsocks-METHOD"))
        // Picking a 2022 method makes a new key, and for aes-128 the key decodes to 16 bytes.
        assertEquals(16, Base64.getDecoder().decode(Utils.loadPrefs(context, "DATA-SHARE-Shadowsocks-PASS")).size)
        compose.onAllNodesWithText("Edit")[1].performScrollTo().performClick()
        shows("u1")
        dialogClick("Cancel")

        model.shareSocks5 = true
        model.shareShadowsocks = true
        model.vpnFreedomPublic = true
        // The last toggleable node starts sharing, using the switches set on the model above.
        compose.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        val config = engineConfig()["config"] as String
        // The published config carries a SOCKS inbound on 1080 with the saved user and pass, and a
        // Shadowsocks inbound with the chosen method. No CONFIG text is left in it.
        assertTrue(config.contains("""{"port":1080,"protocol":"socks","settings":{"auth":"password","users":[{"user":"u1","pass":"p1"}]}}"""))
        assertTrue(config.contains(""""protocol":"shadowsocks","settings":{"method":"2022-blake3-aes-128-gcm""""))
        assertFalse(config.contains("CONFIG"))
        assertEquals(-1L, model.vpnTime)
        waitFor { backend.records.any { it.contains("note=PUBLISH") && it.contains("1080") } }

        // Connect leaves share mode: the switches close and the map points at the server again.
        compose.runOnIdle { model.requestStartVpn(context) }
        compose.onNodeWithText("Share HTTP").assertDoesNotExist()
        assertTrue(shadowOf(model.webViewMaps).lastLoadedUrl.endsWith("domain=vpn-jp-1&ipv4=127.0.0.1"))
    }
}
