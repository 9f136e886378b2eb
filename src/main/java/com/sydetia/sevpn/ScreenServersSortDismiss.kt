/*
 * The sort dialog's dismiss action, a no-op handed to LocalDialogData.
 */
package com.sydetia.sevpn

/**
 * Captures nothing, like ScreenServersRepingDismiss; forwards to screenServersSortDismiss with no arguments.
 */
internal class ScreenServersSortDismiss : Function0<Unit> {
  override fun invoke(): Unit = screenServersSortDismiss()
}
