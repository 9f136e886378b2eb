package com.sydetia.sevpn.ui.ext

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
    androidx.compose.material3.DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest) {
        itemData.forEach { item ->
            DropdownMenuItem(
                text = { Row { Icon(painterResource(item.icon), null, Modifier.size(24.dp)); HSpacer(); Text(item.name) } },
                onClick = { onDismissRequest(); item.onClick() }
            )
        }
    }
}
