/*
 * Holds the dashboard screen's observable state and drives VPN connect and disconnect, session
 * timing, latency probing, the purchase of ad-free codes, and a local proxy-sharing mode. Compose
 * reads the mutableStateOf fields. initialize starts a one-second loop that counts vpnExpire down
 * and pings the selected endpoint, and loadPrefs then copies the stored client and server data
 * into the select fields. showConnectDialog is the usual entry point: it checks VPN permission
 * through checkRequirements, which emits VpnPrepare on vpnAction, and then opens a dialog whose
 * confirm button calls requestStartVpn or requestStopVpn. requestRemoveAds leads to
 * setupBillingClient, whose callbacks pass finished purchases to handlePurchased, while shareEdit,
 * shareBuild and shareStart keep per-protocol settings under DATA-SHARE-<protocol>-* preference
 * keys.
 */
package com.sydetia.sevpn

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.sydetia.security.Crypto
import com.sydetia.sevpn.ui.ext.DialogSelectData
import com.sydetia.sevpn.ui.ext.ListServersData
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class ScreenDashboardViewModel : BaseViewModel() {
    /**
     * Set to false at the start of requestStartVpn, requestStopVpn and shareStart, and set back to
     * true by a coroutine five seconds later, so it stays false for that window after each
     * request.
     */
    var buttonControl by mutableStateOf(true)

    var clientAso by mutableStateOf("")
    var clientAsn by mutableStateOf("")
    /**
     * Holds "__" only until loadPrefs replaces it with the stored country code.
     */
    var clientCc by mutableStateOf("__")
    var clientIp by mutableStateOf("")
    var orderId by mutableStateOf("")

    var preConnectionStatus by mutableStateOf(ConnectionStatus.STOP)
    /**
     * Written only through changeConnectionStatus in this class. Any value other than STOP makes
     * the timer loop in initialize count vpnExpire down.
     */
    var connectionStatus by mutableStateOf(ConnectionStatus.STOP)

    var latencyChecking by mutableStateOf("")
    var latencyNumber by mutableStateOf("")
    /**
     * Starts with one "999" entry, so latencyText has something to show before the first ping.
     * Each ping keeps the last four entries and appends the new one, so the list never holds more
     * than five.
     */
    var latencyHistory by mutableStateOf(listOf("999"))
    var latencyText by mutableStateOf("")

    var selectCc by mutableStateOf("")
    var selectDescription by mutableStateOf("")
    var selectDualstack by mutableStateOf("")
    var selectEndpoint by mutableStateOf("")
    var selectExtra by mutableStateOf("")
    var selectHostname by mutableStateOf("")
    var selectId by mutableStateOf("")
    var selectIpv4 by mutableStateOf("")
    var selectIpv6 by mutableStateOf("")
    var selectLatency by mutableStateOf("")
    var selectLocation by mutableStateOf("")
    var selectPort by mutableStateOf("")
    var selectScore by mutableStateOf("")
    var selectSpeed by mutableStateOf("")
    var selectTcp by mutableStateOf("")
    var selectTport by mutableStateOf("")
    /**
     * requestStartVpn picks the session length and protocol by comparing this value with "GP" and
     * "SE".
     */
    var selectType by mutableStateOf("GP")
    var selectUdp by mutableStateOf("")
    var selectUport by mutableStateOf("")

    var shareHttp by mutableStateOf(false)
    var shareShadowsocks by mutableStateOf(false)
    var shareSocks5 by mutableStateOf(false)
    var shareXtls by mutableStateOf(false)

    var showMenu by mutableStateOf(false)

    var vpnFreedom by mutableStateOf(false)
    var vpnFreedomPublic by mutableStateOf(false)
    var vpnFreedomShare by mutableStateOf(false)

    /**
     * Empty unless both a hostname and an IPv4 address are selected. When vpnFreedom is true, the
     * query parameters are dropped altogether. requestStartVpn sets vpnFreedom to false, which
     * brings back the server-specific form.
     */
    val mapsUrl: String
        get() {
            if (vpnFreedom) return "https://maps.example/repository/zmapsandroid.php"
            return if (selectHostname.isNotEmpty() && selectIpv4.isNotEmpty()) {
                "https://maps.example/repository/zmapsandroid.php?domain=$selectHostname&ipv4=$selectIpv4"
            }
            else {
                ""
            }
        }
    var mapsLoaded by mutableStateOf(false)
    var mapsRendered by mutableStateOf(false)
    var mapsUrlChanged by mutableStateOf("")
    var webViewMaps: WebView? = null

    var vpnAppFilter by mutableStateOf(false)
    /**
     * Session deadline in milliseconds on the SystemClock.elapsedRealtime clock. That clock counts
     * time since boot, so changes to the wall clock do not move the deadline.
     */
    private var vpnExpire = 0L
    var vpnBoostSpeed by mutableStateOf(false)
    var vpnBypassLan by mutableStateOf(false)
    var vpnBypassPri by mutableStateOf(false)
    var vpnCustomMtu by mutableStateOf(false)
    var vpnMessage by mutableStateOf("")

    var vpnProtocol by mutableStateOf(false)
    var vpnRemoteDns by mutableStateOf(false)
    var vpnDnsResolver by mutableStateOf(false)
    var vpnCloudflare by mutableStateOf(false)
    var vpnIpv4Only by mutableStateOf(false)
    var vpnIpv6Only by mutableStateOf(false)
    /**
     * Seconds left in the session, derived from vpnExpire. A value of -1 marks an unlimited
     * session (zero-ads or share mode), which the timer loop never counts down. It reads 0 while
     * stopped.
     */
    var vpnTime by mutableStateOf(0L)
    /**
     * Starts as true, so requestStartVpn takes the V2Ray branch ahead of the SSTP and OpenVPN
     * branches unless this flag is cleared.
     */
    var vpnV2RayEx by mutableStateOf(true)

    /**
     * Set to MAIN or SHARE just before checkRequirements. It goes back to NONE only when
     * permission is already granted, so after a VpnPrepare event it still names the flow that was
     * waiting.
     */
    var pendingAction by mutableStateOf(VpnPendingAction.NONE)
    /**
     * Created with the default rendezvous capacity, so send suspends until a collector takes the
     * value. receiveAsFlow hands each action to one collector, once.
     */
    private val _vpnAction = Channel<VpnAction>()
    val vpnAction: Flow<VpnAction> = _vpnAction.receiveAsFlow()

    private var lastRx = -1L
    private var lastTx = -1L
    /**
     * Guards initialize so the timer loop is started at most once per ViewModel. loadPrefs also
     * refuses to run until this flag is true.
     */
    private var initialize = false

    val rxHistory = mutableStateListOf<Long>()
    val txHistory = mutableStateListOf<Long>()

    /**
     * Extends the session deadline by input seconds. If the deadline has already passed, counting
     * starts from now instead. Example: a deadline 10 s away plus 900 gives 910 s left; a deadline
     * that passed 20 s ago plus 900 gives 900 s left.
     */
    fun addTime(input: Long) {
        val current = SystemClock.elapsedRealtime()
        if (vpnExpire < current) {
            vpnExpire = current
            vpnExpire += (input * 1000L)
        }
        else {
            vpnExpire += (input * 1000L)
        }
        // Integer division truncates, so 1999 ms left reads as 1 second.
        vpnTime = (vpnExpire - current) / 1000L
    }

    fun changeConnectionStatus(input: ConnectionStatus) {
        connectionStatus = input
    }

    /**
     * The flag is set before the navigateToScreen check. A call made while a navigation is pending
     * therefore marks the model initialized without starting the loop, and any later call returns
     * at the first check.
     */
    fun initialize(context: Context, viewMain: viewMain) {
        if (initialize) return
        initialize = true
        if (navigateToScreen != null) return
        // Turns the seconds stored in vpnTime into an absolute deadline. When vpnTime is -1, the
        // loop below never reads this deadline.
        vpnExpire = (SystemClock.elapsedRealtime() + (vpnTime * 1000L))
        var lastPing = SystemClock.elapsedRealtime()
        lastTx = -1L
        lastRx = -1L
        txHistory.clear()
        rxHistory.clear()
        // Runs on the IO dispatcher until viewModelScope is cancelled. It wakes once a second to
        // update the countdown and, every fifth second, the latency.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(1_000) // 1 second
                val now = SystemClock.elapsedRealtime()

                if (connectionStatus != ConnectionStatus.STOP) {
                    // Counts down only while a session is running and limited. Unlimited sessions
                    // keep -1.
                    if (vpnTime != -1L) {
                        val remaining = vpnExpire - now
                        if (remaining > 0L) {
                            vpnTime = remaining / 1000L
                        }
                        else {
                            vpnTime = 0L
                            // expireVpnSession is switched to the main thread and receives this
                            // model and the captured context. The loop then carries on with its
                            // next tick.
                            withContext(Dispatchers.Main) {
                                expireVpnSession(this@ScreenDashboardViewModel, context)
                            }
                        }
                    }
                }
                else if (vpnTime != -1L) {
                    // A stopped limited session shows zero. An unlimited marker of -1 is kept as
                    // it is.
                    vpnTime = 0L
                }

                // Pings at most every 5 s, and only while an endpoint is selected. lastPing is
                // updated before the probe, so a slow probe does not cause an immediate repeat.
                if (now - lastPing >= 5_000 && selectEndpoint.isNotEmpty()) {
                    lastPing = now
                    latencyChecking = "..."
                    val isTcp = selectTcp == "true"
                    // The port comes from the TCP or UDP field, depending on selectTcp. Example:
                    // selectTcp "false" with selectUport "1194" probes UDP 1194; an empty or
                    // non-numeric port falls back to 443.
                    val port = (if (isTcp) selectTport else selectUport).toIntOrNull() ?: 443
                    // Utils.ping is called directly on this IO coroutine, so the loop waits for it
                    // before the next tick.
                    latencyNumber = Utils.ping(selectEndpoint, port, if (isTcp) "TCP" else "UDP")
                    latencyChecking = ""
                    // Example: the history ["999","40"] followed by a new reading of "35" becomes
                    // ["999","40","35"], and latencyText becomes "999ms 40ms 35ms".
                    latencyHistory = latencyHistory.takeLast(4) + latencyNumber
                    latencyText = latencyHistory.joinToString(" ") { "${it}ms" }
                }
            }
        }
    }

    /**
     * Does nothing until initialize has run. The server is read from the stored SELECT-SERVER JSON
     * rather than from the current select fields.
     */
    fun loadPrefs(context: Context) {
        if (!initialize) return
        clientAso = Utils.loadPrefs(context, "DATA-CLIENTASO")
        clientAsn = Utils.loadPrefs(context, "DATA-CLIENTASN")
        clientCc = Utils.loadPrefs(context, "DATA-CLIENTCC")
        clientIp = Utils.loadPrefs(context, "DATA-CLIENTIP")
        orderId = Utils.loadPrefs(context, "DATA-ORDERID")

        // Server selected
        val serverJson = Utils.loadPrefs(context, "SELECT-SERVER")
        // Any exception ends the copying. Fields assigned before the failure keep their new
        // values, and the rest keep their old ones.
        try {
            val server = Gson().fromJson(serverJson, ListServersData::class.java)
            // Gson returns null for an empty JSON string, so a missing selection leaves every
            // select field unchanged.
            if (server != null) {
                selectCc = server.cc
                selectDescription = server.description
                selectDualstack = server.dualstack
                selectEndpoint = server.endpoint
                selectExtra = server.extra
                selectHostname = server.hostname
                selectId = server.id
                selectIpv4 = server.ipv4
                selectIpv6 = server.ipv6
                selectLatency = server.latency
                selectLocation = server.location
                // The OpenVPN port choice is stored separately as "PROTO:PORT" and defaults to
                // "UDP:443". requestStartVpn splits it at the colon.
                selectPort = Utils.loadPrefs(context, "SELECT-PORT").ifBlank { "UDP:443" }
                selectScore = server.score
                selectSpeed = server.speed
                // The boolean flags are stored as the strings "true" or "false". requestStartVpn
                // and the ping loop compare them as text.
                selectTcp = server.tcp.toString()
                selectTport = server.tport
                selectType = server.type
                selectUdp = server.udp.toString()
                selectUport = server.uport
            }
        }
        catch (_: Exception) {
        }
    }

    /**
     * VpnService.prepare returns null once the user has granted VPN consent. Otherwise it returns
     * an intent, which is sent through the channel in a coroutine because send suspends. The
     * method returns false at once, without waiting for the user.
     */
    private fun checkRequirements(context: Context): Boolean {
        val intent = VpnService.prepare(context)
        if (intent != null) {
            viewModelScope.launch {
                _vpnAction.send(VpnAction.VpnPrepare(intent))
            }
            return false
        }
        return true
    }

    /**
     * Confirming saves the current Unix time in seconds under DATA-UNIXTIME before finishAffinity
     * is called with 1000L.
     */
    fun requestExitApplication(context: Context) {
        localDialogData = LocalDialogData(
            isTypeConfirmStart = true,
            content = "Do you want to exit application?",
            buttonCancel = "Cancel",
            dialogDismiss = {},
            buttonConfirm = "Agree",
            onClickConfirm = {
                Utils.savePrefs(context, "DATA-UNIXTIME", (System.currentTimeMillis() / 1000L).toString())
                finishAffinity(1000L)
            },
            typeBar = true,
            titleConfirm = "Confirm",
            type = LocalDialogType.CONFIRM
        )
    }

    /**
     * Opens a chain of dialogs. The intro dialog leads either straight to the product picker or,
     * when an order ID is already stored, to a warning about overwriting that code first. Both
     * paths end in setupBillingClient.
     */
    fun requestRemoveAds(context: Context) {
        showMenu = false
        localDialogData = LocalDialogData(
            isTypeConfirmStart = true,
            content = "When you buy remove ads package, ads will never be displayed and unlimited VPN connection time.<br><br>The system will automatically apply a code for you upon successful payment. This code matches your Google Play order ID (GPA...). Only codes purchased through Google Play can be used in our apps. This is not a subscription package, so you can buy as many codes as you want. If you have already made a purchase, you can go to About → Console to redeem your order ID.",
            buttonCancel = "Cancel",
            dialogDismiss = {},
            onClickConfirm = {
                if (orderId.isNotEmpty()) {
                    // This path is taken only when orderId is not empty. Its title shows the
                    // active order ID.
                    localDialogData = LocalDialogData(
                        isTypeConfirmStart = true,
                        content = "You currently have one code activated. If you purchase a new code, it will overwrite the old one. Therefore, please consider revoking it first (tap on top right Menu → About → Console to handle this).",
                        buttonCancel = "Cancel",
                        dialogDismiss = {},
                        onClickConfirm = {
                            val listType = listOf(
                                DialogSelectData("→ 1 code for 30 days", "zeroads30"),
                                DialogSelectData("→ 1 code for 90 days", "zeroads90"),
                                DialogSelectData("→ 1 code for 180 days", "zeroads180"),
                                DialogSelectData("→ 1 code for 365 days", "zeroads365"),
                            )
                            localDialogData = LocalDialogData(
                                isTypeConfirmStart = true,
                                buttonCancel = "Close",
                                onClickSelectConfirm = { select ->
                                    setupBillingClient(context, select.value, select.value.replace("zeroads", "").toIntOrNull() ?: 0)
                                },
                                dialogDismiss = {},
                                typeSelect = listType,
                                titleConfirm = "Choose a product you want to purchase:",
                                type = LocalDialogType.SELECT
                            )
                        },
                        buttonConfirm = "Continue buy code",
                        titleConfirm = orderId,
                        type = LocalDialogType.CONFIRM
                    )
                }
                else {
                    // The days passed to billing come from the product value with "zeroads"
                    // stripped. For example, "zeroads90" gives 90, and a value that does not parse
                    // gives 0.
                    val listType = listOf(
                        DialogSelectData("→ 1 code for 30 days", "zeroads30"),
                        DialogSelectData("→ 1 code for 90 days", "zeroads90"),
                        DialogSelectData("→ 1 code for 180 days", "zeroads180"),
                        DialogSelectData("→ 1 code for 365 days", "zeroads365"),
                    )
                    localDialogData = LocalDialogData(
                        isTypeConfirmStart = true,
                        buttonCancel = "Close",
                        onClickSelectConfirm = { select ->
                            setupBillingClient(context, select.value, select.value.replace("zeroads", "").toIntOrNull() ?: 0)
                        },
                        dialogDismiss = {},
                        typeSelect = listType,
                        titleConfirm = "Choose a product you want to purchase:",
                        type = LocalDialogType.SELECT
                    )
                }
            },
            buttonConfirm = "Buy one time code",
            titleConfirm = "Remove ads",
            type = LocalDialogType.CONFIRM
        )
    }

    /**
     * Marks the connection as CONNECTING, sets the session length and deadline, records history
     * and preferences, then starts exactly one protocol branch. Offering an ad comes last. The
     * branch priority is vpnV2RayEx, then vpnProtocol (SSTP), then "GP" OpenVPN using selectPort,
     * and finally OpenVPN driven by the server's TCP and UDP flags.
     */
    fun requestStartVpn(context: Context) {
        buttonControl = false
        viewModelScope.launch {
            delay(5_000) // 5 seconds
            buttonControl = true
        }

        changeConnectionStatus(ConnectionStatus.CONNECTING)

        // Zero-ads users get the unlimited marker -1. "GP" servers get 3600 s and "SE" servers
        // 5400 s. Any other type keeps the vpnTime it already held.
        if (isZeroAds(context)) {
            vpnTime = -1L
        }
        else if (selectType == "GP") {
            vpnTime = 3600L // 1 hour
        }
        else if (selectType == "SE") {
            vpnTime = 5400L // 1 hour and 30 mins
        }

        if (vpnTime != -1L) {
            // The deadline is measured from now, so 3600 s puts vpnExpire one hour ahead on the
            // elapsedRealtime clock.
            vpnExpire = SystemClock.elapsedRealtime() + (vpnTime * 1000L)
        }

        // Clearing vpnFreedom makes mapsUrl use the selected hostname and IPv4 address again.
        vpnFreedom = false

        saveHistory(context)

        // These preferences are written before any start call below.
        Utils.savePrefs(context, "DATA-BYPASSLAN", vpnBypassLan.toString())
        Utils.savePrefs(context, "DATA-BYPASSPRI", vpnBypassPri.toString())
        Utils.savePrefs(context, "DATA-APPFILTER", vpnAppFilter.toString())
        // Each log send runs in its own IO coroutine, so starting the VPN never waits for it.
        val sendLog = { proto: String ->
            viewModelScope.launch(Dispatchers.IO) {
                sendConnectLog(context, this@ScreenDashboardViewModel, proto)
            }
        }

        if (vpnV2RayEx) {
            // The value is passed as text: "2" when vpnCloudflare is set, "1" otherwise. It
            // appears in both the log line and the start call.
            val xvpnMtu = if (vpnCloudflare) "2" else "1"
            sendLog("V2RayEx TCP:443 $xvpnMtu")
            // The last two arguments are empty here. shareStart uses the same call with a combined
            // config and a protocol list in those places.
            Utils.startV2RayVpn(context, selectHostname, selectEndpoint, selectCc, vpnCustomMtu, xvpnMtu, vpnIpv4Only, vpnIpv6Only, selectDualstack, selectSpeed, vpnRemoteDns, vpnDnsResolver, vpnBoostSpeed, "", "")
        }
        else if (vpnProtocol) {
            // "GP" servers use SSTP on the fixed port 1194. Other types use the server's TCP port.
            if (selectType == "GP") {
                sendLog("MS-SSTP TCP:1194")
                Utils.startSstpVpn(context, selectType, selectHostname, selectEndpoint, "1194", selectCc, vpnCustomMtu, vpnBoostSpeed)
            }
            else {
                sendLog("MS-SSTP TCP:$selectTport")
                Utils.startSstpVpn(context, selectType, selectHostname, selectEndpoint, selectTport, selectCc, vpnCustomMtu, vpnBoostSpeed)
            }
        }
        else if (selectType == "GP") {
            // Example: "TCP:1194" gives proto "tcp" and port "1194". A value without a colon keeps
            // its whole text, lowercased, as proto, and uses port 443.
            val proto = selectPort.split(":").getOrNull(0)?.lowercase() ?: "udp"
            val port = selectPort.split(":").getOrNull(1) ?: "443"
            sendLog("OpenVPN $selectPort")
            Utils.startOpenVpn(context, selectType, selectHostname, selectEndpoint, proto, port, selectCc, vpnCustomMtu, vpnBoostSpeed)
        }
        else {
            // These two checks are independent. When both flags are "true", both calls run with
            // TCP first; when neither is, no start call runs.
            if (selectTcp == "true") {
                sendLog("OpenVPN TCP:$selectTport")
                Utils.startOpenVpn(context, selectType, selectHostname, selectEndpoint, "tcp", selectTport, selectCc, vpnCustomMtu, vpnBoostSpeed)
            }
            if (selectUdp == "true") {
                sendLog("OpenVPN UDP:$selectUport")
                Utils.startOpenVpn(context, selectType, selectHostname, selectEndpoint, "udp", selectUport, selectCc, vpnCustomMtu, vpnBoostSpeed)
            }
        }

        // A rewarded interstitial is preferred when one is loaded and allowed. Its reward adds 900
        // s through addTime, which moves both vpnExpire and vpnTime. Otherwise a plain
        // interstitial may be shown, with no reward.
        if (Ads.rewardedInter.value != null && Ads.showRewardedInter.value) {
            Utils.findActivity(context)?.let {
                Ads.showRewardedInter(it, {}) {
                    addTime(900L) // 15 mins
                }
            }
        }
        else if ((Ads.interA.value != null || Ads.interIsA.value != null) && Ads.showInterA.value) {
            Utils.findActivity(context)?.let {
                Ads.showInterA(it) {}
            }
        }
    }

    /**
     * vpnTime is set to 0 before the status becomes STOP, so the timer loop never sees a stopped
     * session with time left on it.
     */
    fun requestStopVpn(context: Context) {
        buttonControl = false
        viewModelScope.launch {
            delay(5_000) // 5 seconds
            buttonControl = true
        }

        vpnTime = 0L
        changeConnectionStatus(ConnectionStatus.STOP)
        Utils.forceStopVpn(context)

        // Occasionally ask for an in-app review
        if ((1..100).random() <= 10) {
            try {
                // Any exception from the review API is swallowed. The flow launches only if the
                // request succeeds and an Activity can be found from the context.
                val manager = ReviewManagerFactory.create(context)
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener {
                    if (it.isSuccessful) {
                        Utils.findActivity(context)?.let { activity ->
                            manager.launchReviewFlow(activity, it.result)
                        }
                    }
                }
            }
            catch (_: Exception) {
            }
        }
    }

    /**
     * Prepends the stored selected server to DATA-HISTORY with the current time in milliseconds
     * and a fresh UUID, so the newest entry comes first. The list is never trimmed here. A blank
     * or unreadable selection writes nothing.
     */
    fun saveHistory(context: Context) {
        val gson = Gson()
        val serverJson = Utils.loadPrefs(context, "SELECT-SERVER")
        if (serverJson.isBlank()) return
        val selected = try {
            gson.fromJson(serverJson, ListServersData::class.java)
        }
        catch (_: Exception) {
            null
        }
        if (selected != null) {
            val historyJson = Utils.loadPrefs(context, "DATA-HISTORY", "[]")
            val type = object : TypeToken<MutableList<ScreenHistoryData>>() {}.type
            // Unreadable history JSON is replaced by an empty list, so the save below overwrites
            // the old content with a single entry.
            val historyList: MutableList<ScreenHistoryData> = try {
                gson.fromJson(historyJson, type) ?: mutableListOf()
            }
            catch (_: Exception) {
                mutableListOf()
            }
            historyList.add(0, ScreenHistoryData(selected, System.currentTimeMillis(), Utils.generateUUID()))
            Utils.savePrefs(context, "DATA-HISTORY", gson.toJson(historyList))
        }
    }

    /**
     * Expects "PROTO:PORT" text such as "TCP:1194". The "GP" OpenVPN branch of requestStartVpn
     * parses this format.
     */
    fun savePortOpenVPN(context: Context, input: String) {
        selectPort = input
        Utils.savePrefs(context, "SELECT-PORT", selectPort)
    }

    /**
     * Built on the first setupBillingClient call and reused after that. onCleared ends its
     * connection and sets it back to null.
     */
    private var billingClient: BillingClient? = null
    private var purchasesUpdated: PurchasesUpdatedListener? = null

    /**
     * Returns silently unless context is itself an Activity; a wrapped context is not unwrapped.
     * Once billing setup succeeds, it re-handles any owned purchase of this sku that is already
     * PURCHASED, then looks up the product and launches the purchase flow. This is how a purchase
     * that was pending earlier gets processed when the same product is chosen again.
     */
    fun setupBillingClient(context: Context, sku: String, days: Int) {
        val activity = context as? Activity ?: return
        val handler = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    val json = purchase.originalJson
                    val token = purchase.purchaseToken
                    val oid = purchase.orderId
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> handlePurchased(sku, this@ScreenDashboardViewModel, context, days, purchase)
                        // Both of these states send an encrypted note and show a notice. The title
                        // and message are switched for the unspecified case.
                        Purchase.PurchaseState.PENDING, Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                            var title = "Payment Pending"
                            var message = "This transaction is currently pending, so you won't receive the code immediately. Please check back after payment is complete (select the exact same product you originally purchased, and we will process it automatically)."
                            val state = when (purchase.purchaseState) {
                                Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                    title = "Payment Unspecified"
                                    message = "This transaction is currently unspecified!"
                                    "UNSPECIFIED"
                                }
                                else -> {
                                    "PENDING"
                                }
                            }
                            // Packs the device parameters and the purchase details into one query
                            // string and encrypts it with Crypto.encryptAes. Every "+" in the
                            // result is then replaced with the text CRYPTO before posting.
                            val enc = Crypto.encryptAes("magicnum=2&${Utils.getParams(context)}&note=${"IAP-$state"}&orderjson=${json}&ordersku=${sku}&ordertoken=${token}&orderid=${oid}&orderdays=$days&orderstate=$state"
                            ).replace("+", "CRYPTO")
                            // The note and the notice run in separate coroutines, so neither waits
                            // for the other.
                            viewModelScope.launch {
                                postNote(enc)
                            }
                            viewModelScope.launch {
                                notifyPending(this@ScreenDashboardViewModel, message, title)
                            }
                        }
                    }
                }
            }
        }
        // The client is built once per ViewModel and reused across purchases, while
        // startConnection runs on every call. Its listener hands each update to the latest call's
        // handler, so a purchase carries the sku and days that were chosen for it.
        purchasesUpdated = handler
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                .setListener { billingResult, purchases -> purchasesUpdated?.onPurchasesUpdated(billingResult, purchases) }
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .build()
        }
        // Called on every purchase attempt, even when the client already exists. The disconnect
        // callback does nothing, so the next setupBillingClient call is what reconnects.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Checks that the client is ready, because it could have been ended and
                    // cleared between setup and this callback.
                    if (billingClient?.isReady != true) return
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    // This query and the product-details query below are both issued without
                    // waiting for each other. A matching owned purchase is handled, and the
                    // purchase flow still launches.
                    billingClient?.queryPurchasesAsync(queryPurchasesParams) { billingResultPurchases, purchases ->
                        if (billingResultPurchases.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (purchase in purchases) {
                                // Only purchases that include this exact sku and are in the
                                // PURCHASED state are handled. Pending ones are skipped here.
                                if (purchase.products.contains(sku) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    handlePurchased(sku, this@ScreenDashboardViewModel, context, days, purchase)
                                }
                            }
                        }
                    }
                    val productList = listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                    val paramsList = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
                    billingClient?.queryProductDetailsAsync(paramsList) { billingResult, productDetailsList ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.productDetailsList.isNotEmpty()) {
                            val productDetails = productDetailsList.productDetailsList[0]
                            val productDetailsParamsList = listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())
                            val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
                            billingClient?.launchBillingFlow(activity, billingFlowParams)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Reads the order data from the purchase and posts it as "PURCHASED" in a coroutine on the
     * given model's scope. Every call here passes this model.
     */
    private fun handlePurchased(sku: String, model: ScreenDashboardViewModel, context: Context, days: Int, purchase: Purchase) {
        val json = purchase.originalJson
        val token = purchase.purchaseToken
        val oid = purchase.orderId
        model.viewModelScope.launch {
            postPurchase(context, "PURCHASED", json, sku, token, oid, days, purchase, model)
        }
    }

    /**
     * Releases the billing connection. viewModelScope is cancelled by the framework on clearing,
     * which also stops the timer loop.
     */
    override fun onCleared() {
        super.onCleared()
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * Returns a single inbound JSON object for the given protocol, or "" for an unknown protocol
     * name. A port that does not parse falls back to 1080 for every protocol. Generated
     * Shadowsocks and XTLS values are saved to preferences, so later calls reuse them.
     */
    fun shareBuild(context: Context, protocol: String, port: String, user: String, pass: String, method: String, privKey: String, pubKey: String, uuid: String, shortIds: String, sni: String): String {
        val portInt = port.toIntOrNull() ?: 1080
        return when (protocol) {
            "SOCKS5" -> {
                // Password auth is used only when both user and pass are non-empty. Example: port
                // "1080", user "a", pass "b" gives
                // {"port":1080,"protocol":"socks","settings":{"auth":"password","users":[{"user":"a","pass":"b"}]}}.
                val settings = if (user.isNotEmpty() && pass.isNotEmpty()) """"auth":"password","users":[{"user":"$user","pass":"$pass"}]""" else """"auth":"noauth","udp":true"""
                """{"port":$portInt,"protocol":"socks","settings":{$settings}}"""
            }
            "HTTP" -> {
                val settings = if (user.isNotEmpty() && pass.isNotEmpty()) """"users":[{"user":"$user","pass":"$pass"}]""" else """"allowTransparent":false"""
                """{"port":$portInt,"protocol":"http","settings":{$settings}}"""
            }
            "Shadowsocks" -> {
                // An empty method means aes-256-gcm.
                val finalMethod = method.ifEmpty { "aes-256-gcm" }
                // Methods starting with "2022-" get a key built for that method from
                // generateShadowsocks2022Key. Other methods get generateSecureNum.
                val finalPass = pass.ifEmpty { if (finalMethod.startsWith("2022-")) Utils.generateShadowsocks2022Key(finalMethod) else Utils.generateSecureNum() }
                Utils.savePrefs(context, "DATA-SHARE-$protocol-METHOD", finalMethod)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PASS", finalPass)
                """{"port":$portInt,"protocol":"shadowsocks","settings":{"method":"$finalMethod","password":"$finalPass","network":"tcp,udp"}}"""
            }
            "XTLS" -> {
                // A key pair is generated on every call but is used only when a key is missing,
                // and then for both keys so the pair stays matched.
                val keys = Utils.generateCurve25519()
                // Each empty field is filled in, and all five final values are then saved so the
                // same identity is produced next time.
                val finalUuid = uuid.ifEmpty { Utils.generateUUID() }
                val (finalPrivate, finalPublic) = if (privKey.isEmpty() || pubKey.isEmpty()) keys else privKey to pubKey
                val finalShortIds = shortIds.ifEmpty { Utils.generateShortIds() }
                // An empty SNI falls back to a fixed host. That host becomes both the dest, on
                // port 443, and the only server name.
                val finalSni = sni.ifEmpty { "www.microsoft.com" }
                Utils.savePrefs(context, "DATA-SHARE-$protocol-UUID", finalUuid)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY", finalPrivate)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PUBLICKEY", finalPublic)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-SHORTIDS", finalShortIds)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-SNI", finalSni)
                """{"port":$portInt,"protocol":"vless","settings":{"clients":[{"id":"$finalUuid","flow":"xtls-rprx-vision"}],"decryption":"none"},"streamSettings":{"network":"tcp","security":"reality","realitySettings":{"show":false,"dest":"$finalSni:443","xver":0,"serverNames":["$finalSni"],"privateKey":"$finalPrivate","shortIds":["$finalShortIds"]}}}"""
            }
            else -> ""
        }
    }

    /**
     * Does nothing for an empty protocol. Otherwise it loads the stored values, generating and
     * saving any missing ones, and opens a SHARE dialog. The dialog's Save always writes the port,
     * plus only the fields that protocol uses.
     */
    fun shareEdit(context: Context, protocol: String) {
        if (protocol.isNotEmpty()) {
            val protoVpnPort = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PORT")
            val protoVpnUser = Utils.loadPrefs(context, "DATA-SHARE-$protocol-USER")
            // The method is resolved before the password, because the type of generated password
            // depends on whether the method starts with "2022-".
            val protoVpnMethod = shareEditGen(context, "DATA-SHARE-$protocol-METHOD") { if (protocol == "Shadowsocks") "aes-256-gcm" else "" }
            val protoVpnPass = shareEditGen(context, "DATA-SHARE-$protocol-PASS") { if (protocol == "Shadowsocks") { if (protoVpnMethod.startsWith("2022-")) Utils.generateShadowsocks2022Key(protoVpnMethod) else Utils.generateSecureNum() } else "" }
            val protoVpnUuid = shareEditGen(context, "DATA-SHARE-$protocol-UUID") { if (protocol == "XTLS") Utils.generateUUID() else "" }
            val protoVpnShortIds = shareEditGen(context, "DATA-SHARE-$protocol-SHORTIDS") { if (protocol == "XTLS") Utils.generateShortIds() else "" }
            val protoVpnSni = shareEditGen(context, "DATA-SHARE-$protocol-SNI") { if (protocol == "XTLS") "www.microsoft.com" else "" }
            var protoVpnPrivateKey = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY")
            var protoVpnPublicKey = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PUBLICKEY")
            // If either key is missing, a new pair replaces both keys, so the saved private and
            // public keys always come from one generation.
            if (protocol == "XTLS" && (protoVpnPrivateKey.isEmpty() || protoVpnPublicKey.isEmpty())) {
                val keys = Utils.generateCurve25519()
                protoVpnPrivateKey = keys.first
                protoVpnPublicKey = keys.second
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY", protoVpnPrivateKey)
                Utils.savePrefs(context, "DATA-SHARE-$protocol-PUBLICKEY", protoVpnPublicKey)
            }
            localDialogData = LocalDialogData(
                isTypeConfirmStart = true,
                titleConfirm = "$protocol config",
                buttonCancel = "Cancel",
                dialogDismiss = {},
                buttonConfirm = "Save",
                onClickShareConfirm = { pt, pu, pp, pm, ppri, ppub, puuid, psid, psni ->
                    Utils.savePrefs(context, "DATA-SHARE-$protocol-PORT", pt)
                    when (protocol) {
                        "SOCKS5", "HTTP" -> { Utils.savePrefs(context, "DATA-SHARE-$protocol-USER", pu); Utils.savePrefs(context, "DATA-SHARE-$protocol-PASS", pp) }
                        "Shadowsocks" -> { Utils.savePrefs(context, "DATA-SHARE-$protocol-METHOD", pm); Utils.savePrefs(context, "DATA-SHARE-$protocol-PASS", pp) }
                        "XTLS" -> { Utils.savePrefs(context, "DATA-SHARE-$protocol-UUID", puuid); Utils.savePrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY", ppri); Utils.savePrefs(context, "DATA-SHARE-$protocol-PUBLICKEY", ppub); Utils.savePrefs(context, "DATA-SHARE-$protocol-SHORTIDS", psid); Utils.savePrefs(context, "DATA-SHARE-$protocol-SNI", psni) }
                    }
                },
                typeShare = protocol,
                ssMethodDefault = protoVpnMethod,
                protoVpnPass = protoVpnPass,
                protoVpnPort = protoVpnPort,
                protoVpnPrivateKey = protoVpnPrivateKey,
                protoVpnPublicKey = protoVpnPublicKey,
                protoVpnShortIds = protoVpnShortIds,
                protoVpnSni = protoVpnSni,
                protoVpnUuid = protoVpnUuid,
                protoVpnUser = protoVpnUser,
                type = LocalDialogType.SHARE
            )
        }
    }

    /**
     * Returns the stored value when there is one. Otherwise it generates a value and saves it only
     * if it is non-empty, so an empty result is regenerated on the next call.
     */
    private fun shareEditGen(context: Context, key: String, generate: () -> String): String {
        val load = Utils.loadPrefs(context, key)
        if (load.isNotEmpty()) return load
        val save = generate()
        if (save.isNotEmpty()) Utils.savePrefs(context, key, save)
        return save
    }

    /**
     * Builds inbounds for the enabled protocols in the fixed order HTTP, SOCKS5, Shadowsocks,
     * XTLS, then starts V2Ray with the combined config. The session is unlimited, and the config
     * is optionally published.
     */
    fun shareStart(context: Context) {
        val baseConfig = Utils.loadPrefs(context, "DATA-V2RAYIFCFG").trimIndent()
        val protoVpn = mutableListOf<String>()

        fun process(protocol: String, enabled: Boolean) {
            if (!enabled) return
            // The default ports are 1080 for SOCKS5, 8080 for HTTP, 8388 for Shadowsocks, and 8443
            // for anything else.
            val port = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PORT").ifEmpty { when (protocol) { "SOCKS5" -> "1080"; "HTTP" -> "8080"; "Shadowsocks" -> "8388"; else -> "8443" } }
            val user = Utils.loadPrefs(context, "DATA-SHARE-$protocol-USER")
            val pass = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PASS")
            val method = Utils.loadPrefs(context, "DATA-SHARE-$protocol-METHOD").ifEmpty { if (protocol == "Shadowsocks") "aes-256-gcm" else "" }
            val privateKey = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PRIVATEKEY")
            val publicKey = Utils.loadPrefs(context, "DATA-SHARE-$protocol-PUBLICKEY")
            val uuid = Utils.loadPrefs(context, "DATA-SHARE-$protocol-UUID")
            val shortIds = Utils.loadPrefs(context, "DATA-SHARE-$protocol-SHORTIDS")
            val sni = Utils.loadPrefs(context, "DATA-SHARE-$protocol-SNI")
            val config = shareBuild(context, protocol, port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni)
            if (config.isNotEmpty()) protoVpn.add(config)
        }

        process("HTTP", shareHttp)
        process("SOCKS5", shareSocks5)
        process("Shadowsocks", shareShadowsocks)
        process("XTLS", shareXtls)

        // Example: HTTP and SOCKS5 enabled gives ",{http...},{socks...}", which replaces CONFIG in
        // the base config. With nothing enabled, CONFIG is replaced by an empty string.
        val protocol = if (protoVpn.isNotEmpty()) "," + protoVpn.joinToString(",") else ""
        val configCombine = baseConfig.replace("CONFIG", protocol)
        // SHARE is recorded before the permission check. If consent is still needed, the share
        // flag is cleared and the method stops with pendingAction left as SHARE.
        pendingAction = VpnPendingAction.SHARE
        if (!checkRequirements(context)) {
            vpnFreedomShare = false
            return
        }
        pendingAction = VpnPendingAction.NONE
        buttonControl = false
        viewModelScope.launch {
            delay(5_000) // 5 seconds
            buttonControl = true
        }
        changeConnectionStatus(ConnectionStatus.CONNECTING)
        // Share sessions are unlimited and always pass "1" where requestStartVpn passes its
        // vpnCloudflare-based value.
        vpnTime = -1L
        Utils.startV2RayVpn(context, selectHostname, selectEndpoint, selectCc, vpnCustomMtu, "1", vpnIpv4Only, vpnIpv6Only, selectDualstack, selectSpeed, vpnRemoteDns, vpnDnsResolver, vpnBoostSpeed, configCombine, protocol)

        // Publishing runs on IO after the start call has been made, using the same combined
        // config.
        if (vpnFreedomPublic) {
            viewModelScope.launch(Dispatchers.IO) {
                shareStartPublic(configCombine, context)
            }
        }
    }

    /**
     * With no server selected and no connection running, it only navigates to the server list.
     * Otherwise it checks VPN permission and, for users who see ads, personalized-ads consent
     * under GDPR, before opening the connect or disconnect dialog.
     */
    fun showConnectDialog(context: Context) {
        if (selectHostname.isEmpty() && connectionStatus == ConnectionStatus.STOP) {
            navigateToScreen = "servers"
            return
        }
        pendingAction = VpnPendingAction.MAIN
        if (!checkRequirements(context)) return
        pendingAction = VpnPendingAction.NONE
        // For users without zero-ads, GDPR consent is asked for first when personalized ads are
        // not allowed, and no connect dialog is shown in that case.
        if (!isZeroAds(context) && GDPRHelper.isGDPR(context) && !GDPRHelper.canShowPersonalizedAds(context)) {
            showDialogConsent(context)
            return
        }
        val isStop = connectionStatus == ConnectionStatus.STOP
        // Reads connectionStatus when the button is clicked, not the isStop value captured here.
        // The action therefore follows the status at that moment.
        val onClickConfirm: (String) -> Unit = {
            if (connectionStatus == ConnectionStatus.STOP) {
                requestStartVpn(context)
            }
            else {
                requestStopVpn(context)
            }
        }
        val message = when {
            !isStop -> "Do you want to disconnect VPN?"
            isZeroAds(context) -> "Do you want to connect VPN?"
            else -> "Rewarded Inter ads will help you increase VPN time (15 mins)."
        }
        // Example: a user who sees ads, with boost on, gets "Connect (ads) (300%)". A zero-ads
        // user without boost gets "Connect".
        val buttonConfirm = when {
            isStop -> {
                "Connect" + (if (!isZeroAds(context)) " (ads)" else "") + (if (vpnBoostSpeed) " (300%)" else "")
            }
            else -> {
                "Disconnect"
            }
        }
        // The boost offer appears only while stopped and not yet boosted. In every other case it
        // is null.
        val descriptionConfirm = when {
            isStop && !vpnBoostSpeed -> {
                "300% VPN speed?"
            }
            else -> {
                null
            }
        }
        // Offered only while stopped. A completed rewarded ad sets vpnBoostSpeed, which every
        // later start call receives.
        val onClick: (() -> Unit)? = if (isStop) {
            {
                localDialogData = LocalDialogData(
                    isTypeConfirmStart = true,
                    content = "If you choose to watch rewarded ads, VPN speed will be significantly increased 300%; this feature applies best to sponsor servers. Do you want to watch ads?",
                    buttonCancel = "Cancel",
                    dialogDismiss = {},
                    onClickConfirm = {
                        if ((Ads.rewarded.value != null || Ads.rewardedIs.value != null) && Ads.showRewarded.value) {
                            Utils.findActivity(context)?.let { activity ->
                                Ads.showRewarded(activity, {}, {
                                    vpnBoostSpeed = true
                                })
                            }
                        }
                        else {
                            showDialogToast("Currently, no rewarded ads are available! Please try again later.")
                        }
                    },
                    buttonConfirm = "Watch",
                    titleConfirm = "Rewarded ads",
                    type = LocalDialogType.CONFIRM
                )
            }
        }
        else {
            null
        }
        // The dialog shows the selected hostname as its title and the flag for selectCc as its
        // icon.
        localDialogData = LocalDialogData(
            isTypeConfirmStart = true,
            content = message,
            buttonCancel = "Cancel",
            descriptionConfirm = descriptionConfirm,
            dialogDismiss = {},
            onClickDescription = onClick,
            onClickConfirm = onClickConfirm,
            iconConfirm = Utils.getFlag(context, selectCc),
            titleConfirm = selectHostname,
            typeBar = true,
            buttonConfirm = buttonConfirm,
            type = LocalDialogType.CONFIRM
        )
    }
}
