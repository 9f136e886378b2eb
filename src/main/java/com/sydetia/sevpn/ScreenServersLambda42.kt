package com.sydetia.sevpn

import androidx.navigation.NavController

/**
 * Each invoke passes the captured model and controller to screenServersBody42.
 */
internal class ScreenServersLambda42(
    private val model: ScreenServersViewModel,
    private val controller: NavController
) : Function0<Unit> {
  override fun invoke(): Unit = screenServersBody42(model, controller)
}
