/*
 * Lets screenServersList serve as the LazyColumn's content: this class holds the model, the
 * row-tap handler and the context, and the scope arrives with each invoke.
 */
package com.sydetia.sevpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import com.sydetia.sevpn.ui.ext.ListServersData

/**
 * Builds lazy list items against the scope the lazy list supplies.
 */
internal class ScreenServersList(
    private val model: ScreenServersViewModel,
    private val function: (ListServersData) -> Unit,
    private val context: Context
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope): Unit = screenServersList(model, function, context, scope)
}
