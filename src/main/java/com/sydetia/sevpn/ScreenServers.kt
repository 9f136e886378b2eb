/*
 * Draws the server list screen and wires its menu, dialogs, search bar and rows to
 * ScreenServersViewModel. ScreenServers loads the list on first entry, launches the ad loaders,
 * and shows any dialog handed over through the model's localDialogData. The menu actions, row
 * list, search bar and dialog dismissals are small classes in their own files. Each of them
 * carries the model and other values it needs and forwards to one of the internal functions here.
 * A tap on a row stores the server and pops back to the dashboard.
 */
package com.sydetia.sevpn

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.sevpn.ui.ext.DialogSelectData
import com.sydetia.sevpn.ui.ext.DropdownMenu
import com.sydetia.sevpn.ui.ext.DropdownMenuData
import com.sydetia.sevpn.ui.ext.HSpacer
import com.sydetia.sevpn.ui.ext.ListServersData
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import com.sydetia.sevpn.ui.ext.localDialogTrigger
import com.sydetia.sevpn.ui.theme.backgroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor2
import com.sydetia.sevpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

/** The backend's server list: search, menu (shuffle, sort, reping, scroll top, dashboard); a tap selects a server. */
@Composable
fun ScreenServers(navController: NavController, viewMain: viewMain) {
    // The view model outlives this composable, so the list, the search text and the bar's open
    // state survive recomposition.
    val model: ScreenServersViewModel = viewModel()
    val localDialogTrigger = localDialogTrigger.current
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()
    // Starts from the model's search text, so a recreated field shows what the filter already
    // uses; this state also keeps the cursor, which the model doesn't.
    val searchValue = remember { mutableStateOf(TextFieldValue(model.searchText)) }

    LaunchedEffect(Unit) {
        // With no Activity behind the context, neither the list nor the ads load.
        Utils.findActivity(context)?.let {
            // Loads only while the list is empty, so re-entering the effect doesn't refetch a list
            // already held; an empty answer lets the next entry try again.
            if (model.listServers.isEmpty()) model.loadServers(it)
            // Each loader call returns a block, launched as its own child of this effect. The
            // blocks run side by side and are cancelled when the screen leaves composition.
            listOf(
                screenServersLoadAppOpen(it), screenServersLoadBannerB(it), screenServersLoadBannerIsB(it), screenServersLoadInterB(it), screenServersLoadInterIsA(it),
                screenServersLoadInterIsB(it), screenServersLoadNativeB(it), screenServersLoadRewarded(it), screenServersLoadRewardedInter(it), screenServersLoadRewardedIs(it)
            ).forEach { block -> launch(block = block) }
        }
    }
    // The effect is keyed on the dialog data. Clearing the data after triggering makes the effect
    // rerun with null, so the same dialog is never shown twice.
    LaunchedEffect(model.localDialogData) {
        model.localDialogData?.let {
            localDialogTrigger(it)
            model.clearLocalDialogData()
        }
    }
    // Selecting stores the server; the dashboard below reloads it when it shows again.
    val onSelect: (ListServersData) -> Unit = { server ->
        model.selectServer(context, server)
        navController.popBackStack()
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = backgroundColor1)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 16.dp)
                    .height(height = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the search icon or the title toggles the search bar; indication = null
                // gives the tap no ripple.
                Row(
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        model.showSearch = !model.showSearch
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(painter = painterResource(R.drawable.ic_search_24dp), contentDescription = null, tint = foregroundColor1, modifier = Modifier.size(24.dp))
                    HSpacer()
                    Text(text = model.titleServers, color = foregroundColor1)
                }
                // Takes all the free width, which pushes the menu icon to the end of the bar.
                Spacer(modifier = Modifier.weight(1f))
                Box {
                    Icon(
                        painter = painterResource(R.drawable.ic_more_vert_24dp),
                        contentDescription = "Menu",
                        tint = foregroundColor1,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable { model.showMenu = true }
                    )
                    // Each item's action is a plain () -> Unit. Shuffle and Dashboard use the
                    // forwarding classes, while Sort, Reping and Scroll top use lambdas.
                    DropdownMenu(
                        expanded = model.showMenu,
                        itemData = listOf(
                            DropdownMenuData(R.drawable.ic_shuffle_24dp, "Shuffle", ScreenServersMenuAction(ScreenServersViewModel::shuffleServers, model)),
                            DropdownMenuData(R.drawable.ic_123_24dp, "Sort") {
                                // The chosen DialogSelectData's value, LATENCY or SCORE, goes to
                                // sortServers; cancel runs ScreenServersSortDismiss, which does
                                // nothing.
                                localDialogTrigger(LocalDialogData(
                                    type = LocalDialogType.SELECT,
                                    titleConfirm = "Sort by",
                                    typeSelect = listOf(DialogSelectData("Latency", "LATENCY"), DialogSelectData("Score", "SCORE")),
                                    buttonCancel = "Cancel",
                                    dialogDismiss = ScreenServersSortDismiss(),
                                    onClickSelectConfirm = { model.sortServers(it.value) }
                                ))
                            },
                            DropdownMenuData(R.drawable.ic_network_ping_24dp, "Reping list") {
                                // On confirm, a fresh ScreenServersRepingConfirm is built and
                                // invoked on the spot, which starts pingAllServers.
                                localDialogTrigger(LocalDialogData(
                                    titleConfirm = "Reping list",
                                    content = "Do you want to do this?",
                                    buttonCancel = "Cancel",
                                    buttonConfirm = "Agree",
                                    dialogDismiss = ScreenServersRepingDismiss(),
                                    onClickConfirm = { ScreenServersRepingConfirm(model)() }
                                ))
                            },
                            DropdownMenuData(R.drawable.ic_vertical_align_top_24dp, "Scroll top") {
                                // animateScrollToItem suspends, so it runs in the screen's
                                // coroutine scope, and leaving the screen cancels it.
                                coroutineScope.launch { lazyListState.animateScrollToItem(0) }
                            },
                            DropdownMenuData(R.drawable.ic_arrow_back_ios_new_24dp, "Dashboard", ScreenServersBackToDashboard(model, navController))
                        ),
                        onDismissRequest = { model.showMenu = false }
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)) {
            // The search bar is drawn after the list in the same Box, so it overlays the list's
            // top instead of pushing it down. The 64 dp top padding while the bar shows keeps the
            // first rows out from under it. ScreenServersList is a LazyListScope.() -> Unit, so it
            // can serve as the list content.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                contentPadding = PaddingValues(top = if (model.showSearch) 64.dp else 0.dp),
                content = ScreenServersList(model, onSelect, context)
            )
            // Drawn over the list's top edge while loadServers runs.
            if (model.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The bar slides in from one bar-height above and leaves the same way.
            // ScreenServersSearchBar takes the scope, composer and changed flags, and the cast
            // lets it stand as the visibility content.
            @Suppress("UNCHECKED_CAST")
            AnimatedVisibility(
                modifier = Modifier.fillMaxWidth(),
                visible = model.showSearch,
                enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
                content = ScreenServersSearchBar(model, searchValue) as @Composable AnimatedVisibilityScope.() -> Unit
            )
        }
    }
}

/** Dismiss of the reping dialog: nothing to undo. */
internal fun screenServersRepingDismiss() {}

/** Dismiss of the sort dialog: nothing to undo. */
internal fun screenServersSortDismiss() {}

/** The search bar: [state] holds the field's text and cursor; the view model gets the text. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun screenServersSearchBar(model: ScreenServersViewModel, state: MutableState<TextFieldValue>, scope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
    // Compiled, a composable () -> Unit is a (Composer, Int) -> Unit; the bar does not use the scope.
    val content: @Composable () -> Unit = { SearchBar(model, state) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The bordered search field with a placeholder and a clear icon, kept in step with the model's
 * search text.
 */
@Composable
private fun SearchBar(model: ScreenServersViewModel, state: MutableState<TextFieldValue>) {
    // Focus is requested when the bar enters composition. AnimatedVisibility drops the bar once it
    // is hidden, so each new showing asks again.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The first padding spaces the bordered box from the edges; the second sits inside the border
    // around the field.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = backgroundColor1)
            .padding(vertical = 8.dp, horizontal = 16.dp)
            .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The local state keeps the cursor and selection. Each edit also passes only the text to
        // the model, and that text drives listFiltered.
        BasicTextField(
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester),
            value = state.value,
            onValueChange = {
                state.value = it
                model.onSearchTextChanged(it.text)
            },
            singleLine = true,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.primary),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder shows only while the field is empty and is drawn beneath the
                    // field.
                    if (state.value.text.isEmpty()) Text(text = "Search here...", color = surfaceColor)
                    innerTextField()
                }
            }
        )
        // The clear icon appears only when there is text to clear.
        if (state.value.text.isNotEmpty()) {
            HSpacer()
            Icon(
                painter = painterResource(R.drawable.ic_cancel_24dp),
                contentDescription = "Clear search",
                tint = foregroundColor1,
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .clickable {
                        // The field and the model are reset together, so the shown text and the
                        // filter can't disagree.
                        state.value = TextFieldValue()
                        model.clearSearchText()
                    }
            )
        }
    }
}

/** Runs the view model's [function] (an unbound member such as shuffleServers) on [model]. */
internal fun screenServersMenuAction(function: (ScreenServersViewModel) -> Unit, model: ScreenServersViewModel) = function(model)

/** Reping confirmed. */
internal fun screenServersRepingConfirm(model: ScreenServersViewModel) = model.pingAllServers()

/** One row per server that the search lets through; a tap hands it to [onSelect]. */
internal fun screenServersList(model: ScreenServersViewModel, onSelect: (ListServersData) -> Unit, context: Context, scope: LazyListScope) {
    // Rows are placed by position and read listFiltered, which filters the whole list again each
    // time it is read.
    scope.items(model.listFiltered) { server ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(server) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A country code with no matching flag drawable shows the unknown flag.
            Image(painter = painterResource(Utils.getFlag(context, server.cc)), contentDescription = server.cc, modifier = Modifier.size(32.dp))
            HSpacer()
            Column(modifier = Modifier.weight(1f)) {
                Text(text = server.hostname, color = foregroundColor1, maxLines = 1)
                Text(text = "${server.location} · ${server.endpoint} · ${server.type}", color = foregroundColor2, fontSize = 12.sp, maxLines = 1)
                // Ports appear only for the protocols a server has. For example, tcp true with
                // tport 443, udp false, speed 100 and score 9.5 give "TCP:443 · Speed 100 · Score
                // 9.5".
                Text(
                    text = listOfNotNull("TCP:${server.tport}".takeIf { server.tcp }, "UDP:${server.uport}".takeIf { server.udp }, "Speed ${server.speed}", "Score ${server.score}").joinToString(" · "),
                    color = foregroundColor2,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
            HSpacer()
            // An empty latency means the server was never pinged and shows "-"; a failed ping
            // stores "999", which shows as "999 ms".
            Text(text = if (server.latency.isEmpty()) "-" else "${server.latency} ms", color = foregroundColor2, fontSize = 12.sp)
        }
    }
}

/** Back to the dashboard, the search bar closed. */
internal fun screenServersBackToDashboard(model: ScreenServersViewModel, controller: NavController) {
    // The bar is closed before popping, so the model doesn't keep it open.
    model.showSearch = false
    controller.popBackStack()
}
