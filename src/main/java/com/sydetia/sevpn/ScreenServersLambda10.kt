package com.sydetia.sevpn

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Content block for an animated-visibility region. The changed flags from Compose are passed
 * through untouched.
 */
internal class ScreenServersLambda10(
    private val model: ScreenServersViewModel,
    private val state: MutableState<*>
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
  override fun invoke(
    scope: AnimatedVisibilityScope,
    composer: Composer,
    changed: Int,
  ): Unit = screenServersBody10(model, state, scope, composer, changed)
}
