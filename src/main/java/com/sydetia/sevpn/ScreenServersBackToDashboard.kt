/*
 * Wraps screenServersBackToDashboard as a plain () -> Unit, so the menu can hold it as an item
 * action.
 */
package com.sydetia.sevpn

import androidx.navigation.NavController

/**
 * Each invoke passes the captured model and controller to screenServersBackToDashboard.
 */
internal class ScreenServersBackToDashboard(
    private val model: ScreenServersViewModel,
    private val controller: NavController
) : Function0<Unit> {
  override fun invoke(): Unit = screenServersBackToDashboard(model, controller)
}
