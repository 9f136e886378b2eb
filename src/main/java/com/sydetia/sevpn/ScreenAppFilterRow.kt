/*
 * Draws one row of the app filter list and the dialog for adding a custom app, reading from
 * ScreenAppFilterViewModel and sending every change back to it. A row keeps no checked state of
 * its own: it shows app.selected, and a tap asks the model to save the new choice. That save
 * rebuilds the list, which redraws the row.
 */
package com.sydetia.sevpn

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydetia.sevpn.ui.ext.TextInputDialog
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor2
import kotlinx.coroutines.CoroutineScope

/** One app: its name and package id; a tap anywhere on the row switches its choice. */
@Composable
fun ScreenAppFilterRow(listAppFilterData: List<AppFilterData>, model: ScreenAppFilterViewModel, context: Context, scope: CoroutineScope, index: Int) {
    // index must be a valid position in listAppFilterData, or this line throws.
    val app = listAppFilterData[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(app.selected) { model.selectApp(context, app.packageName, it) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = app.name, color = foregroundColor1)
            Text(text = app.packageName, color = foregroundColor2, style = MaterialTheme.typography.bodySmall)
        }
        // onCheckedChange is null, so the switch only shows the state. The row's toggleable takes
        // the tap, so it is handled once.
        Switch(checked = app.selected, onCheckedChange = null)
    }
}

/** Asks for the package id of a custom app while [ScreenAppFilterViewModel.showAddApp] is set. */
@Composable
fun ScreenAppFilterAddDialog(model: ScreenAppFilterViewModel, context: Context) {
    // Dismissing the dialog only clears showAddApp. Confirming goes to addCustomApp, which clears
    // it too.
    if (model.showAddApp) TextInputDialog("Package id of the app", "", { model.showAddApp = false }) { model.addCustomApp(context, it) }
}
