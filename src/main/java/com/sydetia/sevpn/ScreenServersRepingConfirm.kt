/*
 * Binds pingAllServers to one model as a () -> Unit for the reping dialog.
 */
package com.sydetia.sevpn

/**
 * Bound to one view model; the body runs on each invoke.
 */
internal class ScreenServersRepingConfirm(
    private val model: ScreenServersViewModel
) : Function0<Unit> {
  override fun invoke(): Unit = screenServersRepingConfirm(model)
}
