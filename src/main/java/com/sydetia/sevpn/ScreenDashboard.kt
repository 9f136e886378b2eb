/*
 * Draws the dashboard and wires it to ScreenDashboardViewModel. Effects keyed on the model's
 * dialog, route and exit fields act on them and clear them. A flow of VPN actions launches
 * Android's VPN consent screen, and pendingAction says what to resume once consent comes back OK.
 * The body shows the selected server, status, timer, latency, client details and a connect button.
 * It also holds an OpenVPN port picker, switches that write straight into model fields, share
 * controls shown only while vpnFreedom is on, and a WebView for a map URL.
 */
package com.sydetia.sevpn

import android.app.Activity
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.sevpn.ui.ext.DialogSelectData
import com.sydetia.sevpn.ui.ext.DropdownMenu
import com.sydetia.sevpn.ui.ext.DropdownMenuData
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import com.sydetia.sevpn.ui.ext.VSpacer
import com.sydetia.sevpn.ui.ext.localDialogTrigger
import com.sydetia.sevpn.ui.theme.backgroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor2
import com.sydetia.sevpn.ui.theme.negativeColor
import com.sydetia.sevpn.ui.theme.positiveColor

@Composable
fun ScreenDashboard(navController: NavController, viewMain: viewMain) {
    val model = viewModel<ScreenDashboardViewModel>()
    val context = LocalContext.current
    val trigger = localDialogTrigger.current

    // Each return to this screen reloads the stored selection and client info.
    LaunchedEffect(Unit) {
        model.initialize(context, viewMain)
        model.loadPrefs(context)
    }
    // Hands the dialog to the screen-wide trigger and then clears it. Going back to null lets the
    // next dialog change the key, even if it equals the last one.
    LaunchedEffect(model.localDialogData) {
        model.localDialogData?.let {
            trigger(it)
            model.clearLocalDialogData()
        }
    }
    LaunchedEffect(model.navigateToScreen) {
        // An empty route neither navigates nor is cleared.
        model.navigateToScreen?.let { route ->
            if (route.isNotEmpty()) {
                Utils.navigateToScreen(navController, route, false)
                model.clearNavigateToScreen()
            }
        }
    }
    LaunchedEffect(model.finishAffinity) {
        // finishAffinity is called only when the context is an Activity; null or false does
        // nothing.
        if (model.finishAffinity == true) (context as? Activity)?.finishAffinity()
    }
    // Once Android's VPN consent is approved, the action that asked for it goes on.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A refused or cancelled consent runs nothing. pendingAction is read here but not
            // reset.
            when (model.pendingAction) {
                VpnPendingAction.MAIN -> model.showConnectDialog(context)
                // The share switch is set on before shareStart runs.
                VpnPendingAction.SHARE -> { model.vpnFreedomShare = true; model.shareStart(context) }
                VpnPendingAction.NONE -> {}
            }
        }
    }
    LaunchedEffect(Unit) {
        // collect keeps running for as long as this screen stays composed.
        model.vpnAction.collect { action ->
            when (action) {
                is VpnAction.VpnPrepare -> consent.launch(action.intent)
            }
        }
    }
    // A back press asks the model to exit instead of leaving the screen.
    BackHandler { model.requestExitApplication(context) }

    Column(Modifier.fillMaxSize().background(backgroundColor1)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("VPN GATE", color = foregroundColor1)
            Spacer(Modifier.weight(1f))
            Box {
                Icon(painterResource(R.drawable.ic_more_vert_24dp), "Menu", tint = foregroundColor1, modifier = Modifier.size(24.dp).clickable { model.showMenu = true })
                DropdownMenu(
                    expanded = model.showMenu,
                    itemData = listOf(
                        DropdownMenuData(R.drawable.ic_search_24dp, "Servers") { model.navigateToScreen = "servers" },
                        DropdownMenuData(R.drawable.ic_add_24dp, "Custom servers") { model.navigateToScreen = "custom" },
                        DropdownMenuData(R.drawable.ic_ear_sound_24dp, "App filter") { model.navigateToScreen = "appfilter" },
                        DropdownMenuData(R.drawable.ic_cancel_24dp, "Remove ads") { model.requestRemoveAds(context) },
                        DropdownMenuData(R.drawable.ic_network_ping_24dp, "Share") { model.vpnFreedom = !model.vpnFreedom },
                        DropdownMenuData(R.drawable.ic_arrow_back_ios_new_24dp, "Exit") { model.requestExitApplication(context) },
                    ),
                    onDismissRequest = { model.showMenu = false }
                )
            }
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Any status other than STOP is drawn in the positive color.
            Text("Status: ${model.connectionStatus.name}", color = if (model.connectionStatus == ConnectionStatus.STOP) negativeColor else positiveColor)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Utils.getFlag turns selectCc into a drawable id.
                Image(painterResource(Utils.getFlag(context, model.selectCc)), null, Modifier.size(32.dp, 24.dp))
                Column(Modifier.padding(start = 8.dp)) {
                    Text(model.selectHostname.ifEmpty { "No server selected" }, color = foregroundColor1)
                    Text(model.selectLocation, color = foregroundColor2)
                }
            }
            // vpnTime is in seconds, and -1 means no limit. For example, 3725 shows 01:02:05
            // (3725/3600=1, 3725/60%60=2, 3725%60=5).
            Text("Time: " + if (model.vpnTime == -1L) "Unlimited" else "%02d:%02d:%02d".format(model.vpnTime / 3600, model.vpnTime / 60 % 60, model.vpnTime % 60), color = foregroundColor1)
            Text("Latency: ${model.latencyChecking}${model.latencyText}", color = foregroundColor2)
            Text("IP: ${model.clientIp} ${model.clientCc} ${model.clientAsn} ${model.clientAso}", color = foregroundColor2)
            if (model.orderId.isNotEmpty()) Text("Code: ${model.orderId}", color = foregroundColor2)
            VSpacer()
            // Both labels call showConnectDialog; only the label follows connectionStatus.
            Button(onClick = { model.showConnectDialog(context) }, enabled = model.buttonControl, modifier = Modifier.fillMaxWidth()) {
                Text(if (model.connectionStatus == ConnectionStatus.STOP) "Connect" else "Disconnect")
            }
            // Offers four fixed choices and saves the chosen value, such as "TCP:443", through
            // savePortOpenVPN. An empty selectPort is shown as UDP:443.
            TextButton(onClick = {
                trigger(LocalDialogData(titleConfirm = "OpenVPN port", buttonCancel = "Close", type = LocalDialogType.SELECT,
                    typeSelect = listOf("UDP:443", "UDP:1194", "TCP:443", "TCP:1194").map { DialogSelectData(it, it) },
                    onClickSelectConfirm = { model.savePortOpenVPN(context, it.value) }))
            }) { Text("OpenVPN port: ${model.selectPort.ifEmpty { "UDP:443" }}") }
            // Each switch writes its model field directly. This screen does no saving or checks of
            // its own.
            DashboardSwitch("V2Ray", model.vpnV2RayEx) { model.vpnV2RayEx = it }
            DashboardSwitch("SSTP", model.vpnProtocol) { model.vpnProtocol = it }
            DashboardSwitch("Cloudflare", model.vpnCloudflare) { model.vpnCloudflare = it }
            DashboardSwitch("Custom MTU", model.vpnCustomMtu) { model.vpnCustomMtu = it }
            DashboardSwitch("IPv4 only", model.vpnIpv4Only) { model.vpnIpv4Only = it }
            DashboardSwitch("IPv6 only", model.vpnIpv6Only) { model.vpnIpv6Only = it }
            DashboardSwitch("Remote DNS", model.vpnRemoteDns) { model.vpnRemoteDns = it }
            DashboardSwitch("DNS resolver", model.vpnDnsResolver) { model.vpnDnsResolver = it }
            DashboardSwitch("Bypass LAN", model.vpnBypassLan) { model.vpnBypassLan = it }
            DashboardSwitch("Bypass private", model.vpnBypassPri) { model.vpnBypassPri = it }
            DashboardSwitch("App filter", model.vpnAppFilter) { model.vpnAppFilter = it }
            if (model.vpnFreedom) {
                // Edit opens the model's editor for that share type; the switch only flips the
                // flag.
                DashboardSwitch("Share HTTP", model.shareHttp, { model.shareEdit(context, "HTTP") }) { model.shareHttp = it }
                DashboardSwitch("Share SOCKS5", model.shareSocks5, { model.shareEdit(context, "SOCKS5") }) { model.shareSocks5 = it }
                DashboardSwitch("Share Shadowsocks", model.shareShadowsocks, { model.shareEdit(context, "Shadowsocks") }) { model.shareShadowsocks = it }
                DashboardSwitch("Share XTLS", model.shareXtls, { model.shareEdit(context, "XTLS") }) { model.shareXtls = it }
                DashboardSwitch("Public sharing", model.vpnFreedomPublic) { model.vpnFreedomPublic = it }
                // Turning sharing on calls shareStart after setting the flag; turning it off calls
                // requestStopVpn.
                DashboardSwitch("Start sharing", model.vpnFreedomShare) {
                    model.vpnFreedomShare = it
                    if (it) model.shareStart(context) else model.requestStopVpn(context)
                }
            }
            // mapsUrl is read during composition, so a new URL recomposes and reaches update.
            val url = model.mapsUrl
            // The factory runs once and hands the WebView to the model.
            AndroidView(
                factory = { WebView(it).also { web -> model.webViewMaps = web } },
                update = { web ->
                    if (url != model.mapsUrlChanged) {
                        model.mapsUrlChanged = url
                        if (url.isNotEmpty()) web.loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(200.dp)
            )
        }
    }
}

/**
 * A labelled switch; the Edit button is drawn only when onEdit is given.
 */
@Composable
private fun DashboardSwitch(label: String, checked: Boolean, onEdit: (() -> Unit)? = null, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = foregroundColor1, modifier = Modifier.weight(1f))
        onEdit?.let { TextButton(onClick = it) { Text("Edit") } }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
