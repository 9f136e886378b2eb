/*
 * Turns an unbound view-model member plus a model into a () -> Unit menu action.
 */
package com.sydetia.sevpn

/**
 * Each invoke passes the same captured function and model pair.
 */
internal class ScreenServersMenuAction(
    private val function: (ScreenServersViewModel) -> Unit,
    private val model: ScreenServersViewModel
) : Function0<Unit> {
  override fun invoke(): Unit = screenServersMenuAction(function, model)
}
