/*
 * Holds the app filter's list of installed and custom apps, filters it by the search text, and
 * saves two JSON lists of package ids in prefs: the selected apps and the custom ones. initialize
 * must run first; it loads both lists and marks apps as selected by package id. Every change of
 * choice goes through saveSelected, which replaces the list and writes the ids at once, so the
 * screen and prefs agree. Sorting and shuffling change only the order in memory.
 */
package com.sydetia.sevpn

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Utils hands the apps saved under this key to the engine. */
private const val KEY_SELECTED = "DATA-APPFILTER-SELECTED"
/**
 * Holds the package ids added by hand, as a JSON array.
 */
private const val KEY_CUSTOM = "DATA-APPFILTER-CUSTOM"

/** One app of the filter; a [custom] app was added by its package id and is not read from the system. */
data class AppFilterData(val name: String, val packageName: String, val selected: Boolean, val custom: Boolean)

class ScreenAppFilterViewModel : BaseViewModel() {
    var loading by mutableStateOf(true)
    var showSearch by mutableStateOf(false)
    var showMenu by mutableStateOf(false)
    var showAddApp by mutableStateOf(false)
    var popBackStack by mutableStateOf(false)
    var searchText by mutableStateOf("")

    // Every app in its current order; listAppFilterData is the part that matches searchText.
    private var listApps by mutableStateOf(listOf<AppFilterData>())

    /**
     * Recomputed on every read. It matches name or package id without regard to case, and an empty
     * searchText matches every app.
     */
    val listAppFilterData: List<AppFilterData>
        get() = listApps.filter { it.name.contains(searchText, true) || it.packageName.contains(searchText, true) }

    val titleApps: String get() = "Apps (${listAppFilterData.size})"

    /** Reads the installed apps off the main thread, then the custom ones, with the saved choice. */
    fun initialize(activity: Activity) {
        viewModelScope.launch {
            loading = true
            val selected = loadList(activity, KEY_SELECTED)
            val pm = activity.packageManager
            val installed = withContext(Dispatchers.IO) {
                // Labels are read inside the IO block too. The result is then sorted without
                // regard to case, so "camera" comes before "Maps".
                pm.getInstalledApplications(0).map {
                    AppFilterData(it.loadLabel(pm).toString(), it.packageName, it.packageName in selected, false)
                }.sortedBy { it.name.lowercase() }
            }
            // Custom apps follow the installed ones in their saved order, each named by its
            // package id.
            listApps = installed + loadList(activity, KEY_CUSTOM).map { AppFilterData(it, it, it in selected, true) }
            loading = false
        }
    }

    fun onSearchTextChanged(text: String) { searchText = text }

    fun clearSearchText() { searchText = "" }

    /** Opens the dialog that asks for a custom app's package id, see [addCustomApp]. */
    fun addApp(context: Context) { showAddApp = true }

    fun addCustomApp(context: Context, packageName: String) {
        showAddApp = false
        val id = packageName.trim()
        when {
            id.isEmpty() -> showDialogToast("Enter the package id of the app.")
            // Duplicates are checked against every app, not only those that match the search.
            listApps.any { it.packageName == id } -> showDialogToast("$id is already in the list.")
            else -> {
                listApps = listApps + AppFilterData(id, id, false, true)
                saveCustom(context)
            }
        }
    }

    fun clearCustomApps(context: Context) {
        // Rebuilds the list without custom apps and drops their ids from the saved selection.
        // saveCustom then writes an empty list, since no custom app is left.
        saveSelected(context, listApps.filter { !it.custom })
        saveCustom(context)
    }

    fun shuffleApps(context: Context) { listApps = listApps.shuffled() }

    fun sortByName(order: String) = sort(order) { it.name.lowercase() }

    fun sortByPackageName(order: String) = sort(order) { it.packageName }

    fun selectApp(context: Context, packageName: String, selected: Boolean) =
        saveSelected(context, listApps.map { if (it.packageName == packageName) it.copy(selected = selected) else it })

    fun selectAll(context: Context) = saveSelected(context, listApps.map { it.copy(selected = true) })

    fun unselectAll(context: Context) = saveSelected(context, listApps.map { it.copy(selected = false) })

    private fun sort(order: String, key: (AppFilterData) -> String) {
        // Any order other than "AZ" sorts in descending order.
        listApps = if (order == "AZ") listApps.sortedBy(key) else listApps.sortedByDescending(key)
    }

    private fun saveSelected(context: Context, list: List<AppFilterData>) {
        listApps = list
        // Only package ids are stored. Names and the custom flag come back from the system and
        // KEY_CUSTOM on the next initialize.
        Utils.savePrefs(context, KEY_SELECTED, Gson().toJson(list.filter { it.selected }.map { it.packageName }))
    }

    private fun saveCustom(context: Context) =
        Utils.savePrefs(context, KEY_CUSTOM, Gson().toJson(listApps.filter { it.custom }.map { it.packageName }))

    /**
     * Uses "[]" when nothing is stored, so a first run gives an empty list.
     */
    private fun loadList(context: Context, key: String): List<String> =
        Gson().fromJson(Utils.loadPrefs(context, key, "[]"), object : TypeToken<List<String>>() {}.type)
}
