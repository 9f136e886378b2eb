/*
 * Gives each screen's view model three Compose state fields that its screen watches: a dialog to
 * show, a route to open and a flag to close the app. The model sets a field; the screen's effects
 * act on it and reset it through the clear functions, so the same request does not run twice.
 */
package com.sydetia.sevpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** What every screen's view model asks of its screen: a dialog, a route, or to close the app. */
open class BaseViewModel : ViewModel() {
    var localDialogData by mutableStateOf<LocalDialogData?>(null)
    var navigateToScreen by mutableStateOf<String?>(null)
    var finishAffinity by mutableStateOf<Boolean?>(null)

    fun clearLocalDialogData() { localDialogData = null }

    fun clearNavigateToScreen() { navigateToScreen = null }

    /** Asks the screen to close the app, after [delayMillis]. */
    fun finishAffinity(delayMillis: Long = 0L) {
        viewModelScope.launch {
            delay(delayMillis)
            // Once set, the flag stays true; nothing in this class resets it.
            finishAffinity = true
        }
    }

    fun showDialogToast(message: String) {
        // Builds a one-button notice dialog that the screen picks up from localDialogData.
        localDialogData = LocalDialogData(content = message, buttonCancel = "OK", titleConfirm = "Notice", type = LocalDialogType.CONFIRM)
    }
}
