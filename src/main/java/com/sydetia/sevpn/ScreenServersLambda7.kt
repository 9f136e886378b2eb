package com.sydetia.sevpn

/**
 * Captures nothing, like ScreenServersLambda2; forwards to screenServersBody7 with no arguments.
 */
internal class ScreenServersLambda7 : Function0<Unit> {
  override fun invoke(): Unit = screenServersBody7()
}
