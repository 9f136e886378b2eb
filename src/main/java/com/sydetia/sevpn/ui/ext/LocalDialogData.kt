/*
 * Describes the one dialog a screen can ask the app to show. A screen fills a LocalDialogData with
 * texts, a type and callbacks, then passes it to the function held by localDialogTrigger, which
 * replaces any dialog already showing. The protoVpn fields and ssMethodDefault seed the SHARE
 * editor, and its edited values come back through onClickShareConfirm.
 */
package com.sydetia.sevpn.ui.ext

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Chooses the body LocalDialog draws below the content; CONFIRM adds nothing beyond the texts and
 * buttons.
 */
enum class LocalDialogType { CONFIRM, SELECT, SHARE }

/**
 * One SELECT option: text is its label, and the whole pair goes to onClickSelectConfirm when it is
 * picked.
 */
data class DialogSelectData(val text: String, val value: String)

/**
 * What the app-wide dialog shows. CONFIRM: title (with an optional icon and description link),
 * content ("<br>" breaks lines), cancel and confirm buttons. SELECT: a list of [DialogSelectData].
 * SHARE: the fields of the [typeShare] protocol, saved through [onClickShareConfirm].
 */
data class LocalDialogData(
    val isTypeConfirmStart: Boolean = true,
    val type: LocalDialogType = LocalDialogType.CONFIRM,
    val titleConfirm: String? = null,
    val iconConfirm: Int? = null,
    val descriptionConfirm: String? = null,
    val onClickDescription: (() -> Unit)? = null,
    val content: String? = null,
    val typeBar: Boolean = false,
    val buttonCancel: String? = null,
    val buttonConfirm: String? = null,
    val dialogDismiss: () -> Unit = {},
    val onClickConfirm: (String) -> Unit = {},
    val typeSelect: List<DialogSelectData> = emptyList(),
    val onClickSelectConfirm: (DialogSelectData) -> Unit = {},
    val typeShare: String = "",
    val ssMethodDefault: String = "",
    val protoVpnPort: String = "",
    val protoVpnUser: String = "",
    val protoVpnPass: String = "",
    val protoVpnUuid: String = "",
    val protoVpnPrivateKey: String = "",
    val protoVpnPublicKey: String = "",
    val protoVpnShortIds: String = "",
    val protoVpnSni: String = "",
    val onClickShareConfirm: (String, String, String, String, String, String, String, String, String) -> Unit = { _, _, _, _, _, _, _, _, _ -> },
)

/** Shows a [LocalDialogData] through the dialog host of viewMain. */
val localDialogTrigger = staticCompositionLocalOf<(LocalDialogData) -> Unit> { {} }
