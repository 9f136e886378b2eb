/*
 * Carries the model and the field state so that screenServersSearchBar can be handed to
 * AnimatedVisibility as its content. Each invoke forwards the scope, composer and changed flags it
 * receives.
 */
package com.sydetia.sevpn

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Content block for an animated-visibility region. The changed flags from Compose are passed
 * through untouched.
 */
internal class ScreenServersSearchBar(
    private val model: ScreenServersViewModel,
    private val state: MutableState<TextFieldValue>
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
  override fun invoke(
    scope: AnimatedVisibilityScope,
    composer: Composer,
    changed: Int,
  ): Unit = screenServersSearchBar(model, state, scope, composer, changed)
}
