/*
 * Shows a purchase outcome by setting a confirm-type dialog on the dashboard view model's shared
 * dialog state.
 */
package com.sydetia.sevpn

import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType

class PurchaseResultDialog(
    private val model: ScreenDashboardViewModel,
    private val dialogMessage: String?,
    private val dialogTitle: String?,
) {
    fun invoke() {
        // Replaces any dialog already held there; the dismiss callback does nothing.
        model.localDialogData = LocalDialogData(isTypeConfirmStart = true, type = LocalDialogType.CONFIRM,
            dialogDismiss = { },
            buttonConfirm = "Understood",
            content = dialogMessage,
            titleConfirm = dialogTitle,
        )
    }
}
