package com.sydetia.sevpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope

/**
 * Builds lazy list items against the scope the lazy list supplies.
 */
internal class ScreenServersLambda36(
    private val model: ScreenServersViewModel,
    private val function: Function1<*, Unit>,
    private val context: Context
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope): Unit = screenServersBody36(model, function, context, scope)
}
