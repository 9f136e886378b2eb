/*
 * Holds the server screen's state as Compose state, together with the actions that fetch, filter,
 * reorder and ping servers. loadServers fills listServers from the backend. Shuffle, sort and ping
 * each replace the whole list with a new one, so readers recompose. listFiltered and titleServers
 * are derived from the list on each read; an empty search matches every server, and case is
 * ignored.
 */
package com.sydetia.sevpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.sydetia.security.Crypto
import com.sydetia.sevpn.ui.ext.ListServersData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class ScreenServersViewModel : BaseViewModel() {
    var listServers by mutableStateOf<List<ListServersData>>(emptyList())
        private set
    var showSearch by mutableStateOf(false)
    var showMenu by mutableStateOf(false)
    var loading by mutableStateOf(false)
        private set
    var searchText by mutableStateOf("")
        private set

    /**
     * Counts the whole list, not only the filtered rows.
     */
    val titleServers: String get() = "Servers (${listServers.size})"

    /** The servers whose hostname, location, country code or endpoint holds the search text. */
    val listFiltered: List<ListServersData>
        get() = listServers.filter { s -> listOf(s.hostname, s.location, s.cc, s.endpoint).any { it.contains(searchText, true) } }

    /** Asks the backend for the server list (magicnum=3); the user is told when none arrives. */
    fun loadServers(context: Context) {
        loading = true
        viewModelScope.launch {
            val answer = Crypto.decryptAes(Utils.requestUrlX(Crypto.encryptAes("magicnum=3&" + Utils.getParams(context) + "&note=SERVERS").replace("+", "CRYPTO")))
            // Malformed JSON throws and an empty answer gives null; either way the list becomes
            // empty.
            listServers = try {
                Gson().fromJson(answer, Array<ListServersData>::class.java)?.toList()
            }
            catch (_: Exception) {
                null
            } ?: emptyList()
            loading = false
            if (listServers.isEmpty()) showDialogToast("The server list could not be loaded. Check your connection and try again.")
        }
    }

    fun onSearchTextChanged(text: String) { searchText = text }

    fun clearSearchText() { searchText = "" }

    /** Makes [server] the dashboard's server. */
    fun selectServer(context: Context, server: ListServersData) = Utils.savePrefs(context, "SELECT-SERVER", Gson().toJson(server))

    fun shuffleServers() { listServers = listServers.shuffled() }

    /** "LATENCY": fastest first (no reading last), else best score first. */
    fun sortServers(by: String) {
        // For example, latencies "40", "" and "120" sort as 40, 120, then the empty one at
        // Int.MAX_VALUE. Scores that aren't numbers count as 0.0 and go last.
        listServers = if (by == "LATENCY") listServers.sortedBy { it.latency.toIntOrNull() ?: Int.MAX_VALUE } else listServers.sortedByDescending { it.score.toDoubleOrNull() ?: 0.0 }
    }

    /** Pings every server's endpoint on its TCP port (else UDP) at once and stores each latency. */
    fun pingAllServers() {
        viewModelScope.launch {
            // One IO task per server runs at once, and a port that isn't a number falls back to
            // 443. Results are looked up by data-class equality, so servers equal in every field
            // share one result.
            val latency = listServers.map { s ->
                async(Dispatchers.IO) { s to Utils.ping(s.endpoint, (if (s.tcp) s.tport else s.uport).toIntOrNull() ?: 443, if (s.tcp) "TCP" else "UDP") }
            }.awaitAll().toMap()
            // The list may have been shuffled or sorted meanwhile: each server keeps its place.
            listServers = listServers.map { s -> latency[s]?.let { s.copy(latency = it) } ?: s }
        }
    }
}
