package com.sydetia.sevpn

/**
 * Captures nothing, so one instance can serve every call.
 */
internal class ScreenServersLambda2 : Function0<Unit> {
  override fun invoke(): Unit = screenServersBody2()
}
