/*
 * Small Compose parts shared by the screens: fixed spacers, an icon menu and a one-line text
 * prompt. The menu and the prompt keep no open flag of their own. The caller owns that flag and
 * hides them through onDismissRequest.
 */
package com.sydetia.sevpn.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sydetia.sevpn.ui.theme.backgroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor1

/**
 * Spacers come in two sizes, 8 dp for the plain ones and 16 dp for the L ones, each vertical or
 * horizontal.
 */
@Composable
fun VSpacer(height: Dp = 8.dp) = Spacer(modifier = Modifier.height(height))

@Composable
fun HSpacer(width: Dp = 8.dp) = Spacer(modifier = Modifier.width(width))

@Composable
fun VLSpacer(height: Dp = 16.dp) = Spacer(modifier = Modifier.height(height))

@Composable
fun HLSpacer(width: Dp = 16.dp) = Spacer(modifier = Modifier.width(width))

data class DropdownMenuData(val icon: Int, val name: String, val onClick: () -> Unit)

/** A menu of icon and name rows; choosing one closes the menu, then runs its action. */
@Composable
fun DropdownMenu(expanded: Boolean, itemData: List<DropdownMenuData>, onDismissRequest: () -> Unit) {
    // Written out in full because the material3 DropdownMenu is not imported and this function has
    // the same name.
    androidx.compose.material3.DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest) {
        // Each row dismisses before it runs its action, so an action that opens a dialog or
        // changes screen starts with the menu already closed.
        itemData.forEach { item ->
            DropdownMenuItem(
                text = { Row { Icon(painterResource(item.icon), null, Modifier.size(24.dp)); HSpacer(); Text(item.name) } },
                onClick = { onDismissRequest(); item.onClick() }
            )
        }
    }
}

/** Asks for one line of text, starting from [initial]; Agree hands it to [onConfirmRequest]. */
@Composable
fun TextInputDialog(title: String, initial: String, onDismissRequest: () -> Unit, onConfirmRequest: (String) -> Unit) {
    // The text is taken from initial only once. A later change to initial does not reset what the
    // user typed while the dialog stays shown.
    var text by remember { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismissRequest) {
        Column(modifier = Modifier.background(backgroundColor1, RoundedCornerShape(8.dp)).padding(16.dp)) {
            Text(text = title, color = foregroundColor1)
            VSpacer()
            // BasicTextField has no styling of its own, so the border and padding come from the
            // modifier and the text and cursor colours are set to suit the dark background.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                textStyle = TextStyle(color = foregroundColor1),
                singleLine = true,
                cursorBrush = SolidColor(foregroundColor1)
            )
            // Agree does not call onDismissRequest, so onConfirmRequest must close the dialog
            // itself. Cancel only dismisses, and the typed text is dropped.
            Row(modifier = Modifier.align(Alignment.End)) {
                TextButton(onClick = onDismissRequest) { Text("Cancel") }
                TextButton(onClick = { onConfirmRequest(text) }) { Text("Agree") }
            }
        }
    }
}
