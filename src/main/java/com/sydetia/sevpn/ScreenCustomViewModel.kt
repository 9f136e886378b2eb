/*
 * Keeps the user's own servers in a state list, saved as one JSON array under
 * "DATA-CUSTOM-SERVERS", and draws each server as a row. The view model reads the array in
 * initialize and changes the list in place. Add, edit, label, remove and clear write the whole
 * list back; sort, shuffle and ping do not save on their own. Picking a server stores it as a
 * ListServersData under "SELECT-SERVER" for the dashboard and sets popBackStack. ServerCustom gets
 * the model's functions as callbacks and keeps only its own menu and dialog flags.
 */
package com.sydetia.sevpn

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydetia.sevpn.ui.ext.DropdownMenu
import com.sydetia.sevpn.ui.ext.DropdownMenuData
import com.sydetia.sevpn.ui.ext.HSpacer
import com.sydetia.sevpn.ui.ext.ListServersData
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.TextInputDialog
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One server the user added: [tcp] false means UDP, [time] is when it was added (ms). */
data class CustomServerData(
    val address: String,
    val tcp: Boolean,
    val port: String,
    val label: String = "",
    val time: Long = System.currentTimeMillis(),
    val latency: String = "",
)

class ScreenCustomViewModel : BaseViewModel() {
    val sharedPrefix = "DATA-CUSTOM"
    /**
     * A snapshot state list, so listCustomData, titleServers and the rows recompose when an entry
     * changes.
     */
    private val servers = mutableStateListOf<CustomServerData>()

    var showSearch by mutableStateOf(false)
    var showMenu by mutableStateOf(false)
    var showDialogAdd by mutableStateOf(false)
    var popBackStack by mutableStateOf(false)
    var searchText by mutableStateOf("")
        private set

    /**
     * Counts all servers, not only those that match the search.
     */
    val titleServers: String get() = "Custom Servers (${servers.size})"

    /** The servers whose address or label holds the search text. */
    val listCustomData: List<CustomServerData>
        get() = servers.filter { it.address.contains(searchText, true) || it.label.contains(searchText, true) }

    fun initialize(activity: Activity) {
        val json = Utils.loadPrefs(activity, "$sharedPrefix-SERVERS", "[]")
        servers.clear()
        // A stored "null" makes Gson return null, which becomes an empty list.
        servers.addAll(Gson().fromJson<List<CustomServerData>>(json, object : TypeToken<List<CustomServerData>>() {}.type) ?: emptyList())
    }

    private fun save(context: Context) = Utils.savePrefs(context, "$sharedPrefix-SERVERS", Gson().toJson(servers.toList()))

    /** Tells the user when the address or the port is empty. */
    private fun isValid(ipServer: String, portServer: String): Boolean {
        // isBlank also rejects text made only of spaces. The port is not checked to be a number.
        if (ipServer.isBlank() || portServer.isBlank()) {
            showDialogToast("Please enter the server address and port.")
            return false
        }
        return true
    }

    fun onSearchTextChanged(text: String) { searchText = text }

    fun clearSearchText() { searchText = "" }

    fun addServer() { showDialogAdd = true }

    fun confirmAddServer(context: Context, ipServer: String, protoServer: Boolean, portServer: String) {
        if (!isValid(ipServer, portServer)) return
        // New servers go to the top. The address is trimmed; the port is saved as typed.
        servers.add(0, CustomServerData(ipServer.trim(), protoServer, portServer))
        save(context)
        // The add dialog closes only after a valid save; on a bad entry it stays open and the
        // toast shows.
        showDialogAdd = false
    }

    /** Replaces the address, protocol and port of [item]; false (the dialog stays) when one is empty. */
    fun editServer(context: Context, item: CustomServerData, ipServer: String, protoServer: Boolean, portServer: String): Boolean {
        if (!isValid(ipServer, portServer)) return false
        // latency is cleared because it was measured for the old endpoint. Label and time are
        // kept.
        replace(context, item, item.copy(address = ipServer.trim(), tcp = protoServer, port = portServer, latency = ""))
        return true
    }

    fun editLabel(context: Context, item: CustomServerData, label: String) = replace(context, item, item.copy(label = label.trim()))

    private fun replace(context: Context, item: CustomServerData, new: CustomServerData) {
        // indexOf finds the entry by data class equality, so item must still equal the stored
        // entry. If a ping or another edit has replaced it, nothing changes and nothing is saved.
        val index = servers.indexOf(item)
        if (index < 0) return
        servers[index] = new
        save(context)
    }

    fun removeServer(context: Context, item: CustomServerData) {
        // remove also matches by equality and drops only the first equal entry.
        servers.remove(item)
        save(context)
    }

    /** Makes [item] the dashboard's server and returns there. */
    fun selectServer(context: Context, item: CustomServerData) {
        val port = item.port
        // A custom server has no country code and uses its label as location. Only one of tport
        // and uport gets the port. For example, TCP on 443 gives tcp=true, tport="443", udp=false,
        // uport="".
        val server = ListServersData(cc = "", endpoint = item.address, hostname = item.address, location = item.label, tcp = item.tcp, tport = if (item.tcp) port else "",
            type = "CUSTOM", udp = !item.tcp, uport = if (item.tcp) "" else port)
        Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server))
        popBackStack = true
    }

    fun shuffleServers() = servers.shuffle()

    /** "NO": newest first, "ON": oldest first. */
    fun sortByTime(sort: String) {
        // Any value other than "NO" sorts oldest first.
        if (sort == "NO") servers.sortByDescending { it.time } else servers.sortBy { it.time }
    }

    fun pingAllServers() {
        // Loops over a copy, so the list may change while pings run. Each ping gets its own
        // coroutine and writes back on the main thread.
        servers.toList().forEach { item ->
            viewModelScope.launch {
                // A port that is not a number is passed as 0.
                val latency = withContext(Dispatchers.IO) { Utils.ping(item.address, item.port.toIntOrNull() ?: 0, if (item.tcp) "TCP" else "UDP") }
                val index = servers.indexOf(item)
                // The entry is looked up again because the list may have changed. A server removed
                // or edited in the meantime gets no latency.
                if (index >= 0) servers[index] = item.copy(latency = latency)
            }
        }
    }

    fun clearCustomServers(context: Context) {
        servers.clear()
        save(context)
    }
}

/** One custom server: a tap selects it; its menu edits it, labels it or (after a confirm) removes it. */
@Composable
fun ServerCustom(
    itemData: CustomServerData,
    index: Int,
    removeServer: (Context, CustomServerData) -> Unit,
    sharedPrefix: String,
    onEditRequest: (Context, CustomServerData, String, Boolean, String) -> Boolean,
    onEditLabelRequest: (Context, CustomServerData, String) -> Unit,
    localDialogTrigger: (LocalDialogData) -> Unit,
    context: Context,
    coroutineScope: CoroutineScope,
    selectServer: (Context, CustomServerData) -> Unit
) {
    // Per-row flags held with remember, so each row has its own menu, edit and label state.
    var showMenu by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var labeling by remember { mutableStateOf(false) }
    val proto = if (itemData.tcp) "TCP" else "UDP"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { selectServer(context, itemData) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows a 1-based position; index 0 shows "1".
        Text(text = "${index + 1}", color = foregroundColor2, fontSize = 12.sp)
        HSpacer()
        Column(modifier = Modifier.weight(1f)) {
            Text(text = itemData.label.ifEmpty { itemData.address }, color = foregroundColor1, maxLines = 1)
            Text(text = "$proto:${itemData.port} ${itemData.address}", color = foregroundColor2, fontSize = 12.sp, maxLines = 1)
        }
        if (itemData.latency.isNotEmpty()) {
            Text(text = "${itemData.latency} ms", color = foregroundColor2, fontSize = 12.sp)
        }
        HSpacer()
        Box {
            Icon(
                painter = painterResource(R.drawable.ic_more_vert_24dp),
                contentDescription = null,
                tint = foregroundColor1,
                modifier = Modifier
                    .size(size = 24.dp)
                    .clip(CircleShape)
                    .clickable { showMenu = true }
            )
            // Edit and Label only set flags, and their dialogs are drawn after the row. Remove
            // goes through the screen's dialog trigger and calls removeServer only on confirm.
            DropdownMenu(
                expanded = showMenu,
                itemData = listOf(
                    DropdownMenuData(icon = R.drawable.ic_123_24dp, name = "Edit", onClick = { editing = true }),
                    DropdownMenuData(icon = R.drawable.ic_sort_by_alpha_24dp, name = "Label", onClick = { labeling = true }),
                    DropdownMenuData(icon = R.drawable.ic_delete_24dp, name = "Remove", onClick = {
                        localDialogTrigger(LocalDialogData(
                            titleConfirm = "Remove server",
                            content = "${itemData.address} will be removed. Do you want to do this?",
                            buttonCancel = "Cancel",
                            buttonConfirm = "Agree",
                            onClickConfirm = { removeServer(context, itemData) }
                        ))
                    })
                ),
                onDismissRequest = { showMenu = false }
            )
        }
    }

    // editing ends only when onEditRequest returns true, so an empty field keeps the dialog open.
    if (editing) {
        DialogAddVpnGate(
            onConfirmRequest = { ipServer, protoServer, portServer ->
                if (onEditRequest(context, itemData, ipServer, protoServer, portServer)) editing = false
            },
            onDismissRequest = { editing = false }
        )
    }
    if (labeling) {
        // Starts from the current label; editLabel trims the new text.
        TextInputDialog("Label", itemData.label, { labeling = false }) {
            onEditLabelRequest(context, itemData, it)
            labeling = false
        }
    }
}
