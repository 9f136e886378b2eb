package com.sydetia.sevpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sydetia.sevpn.ui.ext.VSpacer
import com.sydetia.sevpn.ui.theme.backgroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor2
import kotlinx.coroutines.CoroutineScope

/** One app: its name and package id; a tap anywhere on the row switches its choice. */
@Composable
fun ScreenAppFilterRow(listAppFilterData: List<AppFilterData>, model: ScreenAppFilterViewModel, context: Context, scope: CoroutineScope, index: Int) {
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
        Switch(checked = app.selected, onCheckedChange = null)
    }
}

/** Asks for the package id of a custom app while [ScreenAppFilterViewModel.showAddApp] is set. */
@Composable
fun ScreenAppFilterAddDialog(model: ScreenAppFilterViewModel, context: Context) {
    if (!model.showAddApp) return
    var id by remember { mutableStateOf("") }
    Dialog(onDismissRequest = { model.showAddApp = false }) {
        Column(modifier = Modifier.background(backgroundColor1, RoundedCornerShape(8.dp)).padding(16.dp)) {
            Text(text = "Package id of the app", color = foregroundColor1)
            VSpacer()
            BasicTextField(
                value = id,
                onValueChange = { id = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                textStyle = TextStyle(color = foregroundColor1),
                singleLine = true,
                cursorBrush = SolidColor(foregroundColor1)
            )
            Row(modifier = Modifier.align(Alignment.End)) {
                TextButton(onClick = { model.showAddApp = false }) { Text("Cancel") }
                TextButton(onClick = { model.addCustomApp(context, id) }) { Text("Agree") }
            }
        }
    }
}
