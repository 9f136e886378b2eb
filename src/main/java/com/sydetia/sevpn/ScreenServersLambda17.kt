package com.sydetia.sevpn

/**
 * Each invoke passes the same captured function and model pair.
 */
internal class ScreenServersLambda17(
    private val function: Function1<*, Unit>,
    private val model: ScreenServersViewModel
) : Function0<Unit> {
  override fun invoke(): Unit = screenServersBody17(function, model)
}
