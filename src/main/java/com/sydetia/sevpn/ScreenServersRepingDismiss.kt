/*
 * The reping dialog's dismiss action, which does nothing.
 */
package com.sydetia.sevpn

/**
 * Captures nothing, so one instance can serve every call.
 */
internal class ScreenServersRepingDismiss : Function0<Unit> {
  override fun invoke(): Unit = screenServersRepingDismiss()
}
