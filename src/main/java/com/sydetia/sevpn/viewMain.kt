/*
 * Hosts the whole UI in one activity: the theme, a navigation graph of five screens that starts at
 * loading, and a single dialog slot. Screens fill the slot through the function provided by
 * localDialogTrigger. LocalDialog draws it and empties the slot through its close callback. Every
 * screen receives the same NavHostController and the activity itself.
 */
package com.sydetia.sevpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sydetia.sevpn.ui.ext.HSpacer
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import com.sydetia.sevpn.ui.ext.localDialogTrigger
import com.sydetia.sevpn.ui.theme.AppTheme

/** The launcher activity: the app's theme, the screens' NavHost and the one dialog that screens ask for. */
class viewMain : ComponentActivity() {
    /**
     * Set during the first composition of setContent. Reading it before that composition throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                // Only one dialog exists at a time: a new trigger replaces the one showing, and
                // null means none.
                var dialog by remember { mutableStateOf<LocalDialogData?>(null) }
                val navController = rememberNavController().also { navController = it }
                // The provided lambda writes the state above, so any composable under this
                // provider can open a dialog without a reference to the activity.
                CompositionLocalProvider(localDialogTrigger provides { dialog = it }) {
                    NavHost(navController = navController, startDestination = "loading") {
                        composable("loading") { ScreenLoading(navController, this@viewMain) }
                        composable("dashboard") { ScreenDashboard(navController, this@viewMain) }
                        composable("servers") { ScreenServers(navController, this@viewMain) }
                        composable("custom") { ScreenCustom(navController, this@viewMain) }
                        composable("appfilter") { ScreenAppFilter(navController, this@viewMain) }
                    }
                    // Drawn after the NavHost so it sits over whichever screen is current.
                    dialog?.let { LocalDialog(it) { dialog = null } }
                }
            }
        }
    }
}

private val ssMethods = listOf("aes-256-gcm", "aes-128-gcm", "chacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305")

/** Shows [data] by its type; [close] is called before any of its handlers runs. */
@Composable
fun LocalDialog(data: LocalDialogData, close: () -> Unit) {
    // Nine editable values, keyed on data so each new dialog starts from its own fields. Their
    // order is port, user, pass, method, private key, public key, UUID, short IDs and SNI. The
    // index pairs below and the confirm call both rely on that order.
    val share = remember(data) {
        mutableListOf(data.protoVpnPort, data.protoVpnUser, data.protoVpnPass, data.ssMethodDefault, data.protoVpnPrivateKey, data.protoVpnPublicKey, data.protoVpnUuid, data.protoVpnShortIds, data.protoVpnSni).map { mutableStateOf(it) }
    }
    // Every handler runs after close has emptied the host's slot. A handler that opens another
    // dialog through localDialogTrigger therefore fills the slot after it was cleared, and the new
    // dialog stays shown. Dismissing from outside, or with the cancel button, also runs
    // dialogDismiss.
    AlertDialog(
        onDismissRequest = { close(); data.dialogDismiss() },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                data.iconConfirm?.let { Image(painterResource(it), null, Modifier.size(24.dp)); HSpacer() }
                Text(data.titleConfirm ?: "")
            }
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                data.descriptionConfirm?.let { description ->
                    Text(description, color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { close(); data.onClickDescription?.invoke() })
                }
                data.content?.let { Text(it.replace("<br>", "\n")) }
                when (data.type) {
                    LocalDialogType.SELECT -> data.typeSelect.forEach { item ->
                        TextButton(onClick = { close(); data.onClickSelectConfirm(item) }) { Text(item.text) }
                    }
                    LocalDialogType.SHARE -> {
                        // Each protocol lists only its own fields as index-label pairs into share.
                        // For example, XTLS edits indices 0, 6, 4, 5, 7 and 8, and an unknown type
                        // shows only the port.
                        val fields = when (data.typeShare) {
                            "HTTP", "SOCKS5" -> listOf(0 to "Port", 1 to "User", 2 to "Pass")
                            "Shadowsocks" -> listOf(0 to "Port", 2 to "Pass")
                            "XTLS" -> listOf(0 to "Port", 6 to "UUID", 4 to "Private key", 5 to "Public key", 7 to "Short ID", 8 to "SNI")
                            else -> listOf(0 to "Port")
                        }
                        fields.forEach { (i, label) -> OutlinedTextField(share[i].value, { share[i].value = it }, label = { Text(label) }, singleLine = true) }
                        // The dialog's default comes first, and distinct drops it from the fixed
                        // list when it is also there, so no method is listed twice.
                        if (data.typeShare == "Shadowsocks") {
                            (listOf(data.ssMethodDefault) + ssMethods).distinct().forEach { method ->
                                Row(Modifier.clickable {
                                    // A 2022 method needs a key of its own length.
                                    if (method.startsWith("2022-") && method != share[3].value) share[2].value = Utils.generateShadowsocks2022Key(method)
                                    // The check above reads share[3] before this line overwrites
                                    // it. Tapping the 2022 method that is already selected keeps
                                    // the current key, and a non-2022 method never changes the
                                    // key.
                                    share[3].value = method
                                }, verticalAlignment = Alignment.CenterVertically) {
                                    // onClick is null so the whole row takes the tap, not the
                                    // button alone.
                                    RadioButton(selected = share[3].value == method, onClick = null)
                                    Text(method)
                                }
                            }
                        }
                    }
                    // CONFIRM has no body. Its confirm button passes an empty string to
                    // onClickConfirm, and only SHARE sends the nine edited values.
                    LocalDialogType.CONFIRM -> {}
                }
            }
        },
        confirmButton = {
            data.buttonConfirm?.let { label ->
                TextButton(onClick = {
                    close()
                    if (data.type == LocalDialogType.SHARE) share.map { it.value }.let { v -> data.onClickShareConfirm(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]) }
                    else data.onClickConfirm("")
                }) { Text(label) }
            }
        },
        dismissButton = {
            data.buttonCancel?.let { label -> TextButton(onClick = { close(); data.dialogDismiss() }) { Text(label) } }
        }
    )
}
