/*
 * Renders the app filter screen as a Compose Scaffold whose top bar, list and search bar all read
 * and write state held in one ScreenAppFilterViewModel. On first composition the view model is
 * initialized with the hosting Activity, and two effects then turn view-model fields into UI
 * actions: a pending dialog is handed to the shared dialog trigger and cleared, and a popBackStack
 * flag navigates back. Menu items, the add button and search edits call view-model methods, and
 * the screen redraws from the fields they change, such as loading, listAppFilterData, showSearch
 * and searchText. The search field keeps its own TextFieldValue so the cursor position survives,
 * and it stays in sync with the view model in both directions.
 */
package com.sydetia.sevpn

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.sevpn.ui.ext.DropdownMenu
import com.sydetia.sevpn.ui.ext.DropdownMenuData
import com.sydetia.sevpn.ui.ext.HSpacer
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import com.sydetia.sevpn.ui.ext.localDialogTrigger
import com.sydetia.sevpn.ui.theme.backgroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.positiveColor
import com.sydetia.sevpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

@Composable
fun ScreenAppFilter(navController: NavController, viewMain: viewMain) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model outlives recompositions instead of being rebuilt on each one.
    val model: ScreenAppFilterViewModel = viewModel()
    val trigger = localDialogTrigger.current
    val context = LocalContext.current
    // The safe cast yields null when the composition is not hosted directly by an Activity, and in
    // that case initialize below is skipped entirely.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val state = rememberLazyListState()

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (activity != null) {
            model.initialize(activity)
        }
    }

    // The effect restarts whenever localDialogData changes; a null value does nothing. Clearing
    // the value right after triggering keeps the same dialog from being shown again, and it lets
    // the next dialog register as a new key.
    LaunchedEffect(model.localDialogData) {
        model.localDialogData?.let { dialogData ->
            trigger(dialogData)
            model.clearLocalDialogData()
        }
    }

    // The flag is not reset here, and LaunchedEffect reruns only when its key changes, so a flag
    // that stays true pops the back stack just once.
    LaunchedEffect(model.popBackStack) {
        if (model.popBackStack) {
            navController.popBackStack()
        }
    }

    // The system back gesture pops the back stack directly rather than going through the view
    // model's popBackStack flag.
    BackHandler { navController.popBackStack() }

    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor1)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping either the search icon or the title toggles the search bar. Passing
                // indication = null suppresses the ripple, and the interaction source is
                // remembered so it is not recreated on every recomposition.
                Row(
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        model.showSearch = !model.showSearch
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, so contentDescription is null; the clickable Row
                    // around it carries the action.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_search_24dp),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape),
                        tint = foregroundColor1
                    )
                    HSpacer(8.dp)
                    Text(
                        text = model.titleApps,
                        color = foregroundColor1
                    )
                }
                // The weighted spacer takes all the leftover width, pushing the add and overflow
                // icons to the right end of the bar.
                Spacer(modifier = Modifier.weight(1f))
                // The add button hands the composition's Context to the view model's addApp.
                Icon(
                    painter = painterResource(id = R.drawable.ic_add_24dp),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable { model.addApp(context) },
                    tint = foregroundColor1
                )
                HSpacer()
                Box(modifier = Modifier) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable { model.showMenu = true },
                        tint = foregroundColor1
                    )
                    // The menu's open state comes from model.showMenu, and the trailing lambda
                    // resets it to false when the menu is dismissed. The sort items pass the
                    // literal keys "AZ" or "ZA" to pick the direction.
                    DropdownMenu(
                        model.showMenu,
                        listOf(
                            DropdownMenuData(
                                icon = R.drawable.ic_shuffle_24dp,
                                name = "Shuffle",
                                onClick = { model.shuffleApps(context) }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_sort_by_alpha_24dp,
                                name = "Sort name A~Z",
                                onClick = { model.sortByName("AZ") }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_sort_by_alpha_24dp,
                                name = "Sort name Z~A",
                                onClick = { model.sortByName("ZA") }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_sort_by_alpha_24dp,
                                name = "Sort id A~Z",
                                onClick = { model.sortByPackageName("AZ") }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_sort_by_alpha_24dp,
                                name = "Sort id Z~A",
                                onClick = { model.sortByPackageName("ZA") }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_ear_sound_24dp,
                                name = "Select all",
                                onClick = { model.selectAll(context) }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_cancel_24dp,
                                name = "Unselect all",
                                onClick = { model.unselectAll(context) }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_delete_24dp,
                                name = "Clear data",
                                onClick = {
                                    trigger(
                                        LocalDialogData(
                                            isTypeConfirmStart = true,
                                            onClickConfirm = {
                                                scope.launch {
                                                    // The clear runs in a coroutine on the composition's
                                                    // remembered scope, so the confirm callback returns
                                                    // at once. The scope is cancelled when the screen
                                                    // leaves composition.
                                                    model.clearCustomApps(context)
                                                }
                                            },
                                            dialogDismiss = {},
                                            titleConfirm = "Clear custom",
                                            content = "Your custom apps will be cleared. Do you want to do this?",
                                            type = LocalDialogType.CONFIRM,
                                            buttonConfirm = "Agree",
                                            buttonCancel = "Cancel"
                                        )
                                    )
                                }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_vertical_align_top_24dp,
                                name = "Scroll top",
                                onClick = { scope.launch { state.animateScrollToItem(0) } }
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_arrow_back_ios_new_24dp,
                                name = "Dashboard",
                                onClick = { model.popBackStack = true })
                        )
                    ) { model.showMenu = false }
                }
            }
        },
        content = { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // While loading, the spinner replaces the list. The LazyListState is remembered
                // above this branch, so it is kept while the list is not composed.
                if (model.loading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(64.dp),
                            color = positiveColor,
                            strokeWidth = 8.dp,
                            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.95f)
                        )
                    }
                } else {
                    // When the search bar is showing, the list gets 64dp of top padding. The
                    // search bar is composed later in the same Box, so it draws over the list, and
                    // the padding keeps the first row from being hidden beneath it.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = state,
                        contentPadding = PaddingValues(
                            top = if (model.showSearch) 64.dp else 0.dp
                        )
                    ) {
                        // The list is read once into a local, so every row receives the same list
                        // instance. itemsIndexed ignores the item and passes only the index, which
                        // ScreenAppFilterRow uses to look the entry up.
                        val listAppFilterData = model.listAppFilterData
                        itemsIndexed(listAppFilterData) { index, _ ->
                            ScreenAppFilterRow(
                                listAppFilterData = listAppFilterData,
                                model = model,
                                context = context,
                                scope = scope,
                                index = index
                            )
                        }
                    }
                }
                // Passing -it offsets by the bar's own full height, so it slides down from just
                // above its final position and back up on exit, fading at the same time.
                AnimatedVisibility(
                    visible = model.showSearch,
                    modifier = Modifier.fillMaxWidth(),
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    // The modifiers apply in order: 16dp by 8dp outer padding, a 1dp rounded
                    // outline, then 16dp of padding inside the outline around the text field.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(backgroundColor1)
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.primary,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Inside this Row, the name state below refers to the text field value,
                        // which shadows the LazyListState of the same name declared above.
                        val manager = LocalFocusManager.current
                        val requester = remember { FocusRequester() }
                        val keyboardController = LocalSoftwareKeyboardController.current

                        // AnimatedVisibility composes this content only while it is visible or
                        // animating, so this effect runs as the bar appears and moves focus into
                        // the field, which typically raises the keyboard.
                        LaunchedEffect(model.showSearch) {
                            if (model.showSearch) {
                                requester.requestFocus()
                            }
                        }

                        // The field value is seeded from model.searchText with the cursor at the
                        // end; for "abc" the selection is TextRange(3). The content is disposed
                        // after the bar's exit animation, so reopening the bar seeds the value
                        // again from the current search text.
                        var state by remember {
                            mutableStateOf(
                                TextFieldValue(
                                    model.searchText,
                                    selection = TextRange(model.searchText.length)
                                )
                            )
                        }

                        // Keeps the field in sync when the search text is changed from the view model
                        LaunchedEffect(model.searchText) {
                            // The value is replaced only when the texts differ. Typing updates
                            // both copies through onValueChange, so they already match and the
                            // cursor the user placed is not moved. A change made only in the view
                            // model, such as text cleared to "", resets the field with the cursor
                            // at 0.
                            if (state.text != model.searchText) {
                                state = TextFieldValue(
                                    model.searchText,
                                    selection = TextRange(model.searchText.length)
                                )
                            }
                        }

                        // onValueChange stores the full TextFieldValue locally, keeping selection
                        // and composition, and passes only the text to the view model.
                        BasicTextField(
                            value = state,
                            onValueChange = {
                                state = it
                                model.onSearchTextChanged(it.text)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(requester)
                                .onPreviewKeyEvent { keyEvent ->
                                    // Enter closes the keyboard instead of inserting a line break
                                    if (keyEvent.key == Key.Enter) {
                                        // Pressing Enter drops focus and hides the software
                                        // keyboard, if there is one. It also sends the current
                                        // text to the view model again. Returning true consumes
                                        // the key event, so the single-line field never sees it.
                                        manager.clearFocus()
                                        keyboardController?.hide()
                                        model.onSearchTextChanged(state.text)
                                        true
                                    } else {
                                        // Any other key returns false, so the event goes on to the
                                        // text field as normal.
                                        false
                                    }
                                },
                            textStyle = TextStyle(
                                color = MaterialTheme.colorScheme.primary,
                                fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            decorationBox = { innerTextField ->
                                Box(modifier = Modifier) {
                                    // The placeholder is drawn in the same Box as the inner field,
                                    // only while the text is empty. It disappears with the first
                                    // character typed.
                                    if (state.text.isEmpty()) {
                                        Text(
                                            text = "Search here...",
                                            style = TextStyle(
                                                color = surfaceColor,
                                                fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                            )
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )

                        // The clear button fades in only while the field holds text.
                        AnimatedVisibility(
                            visible = state.text.isNotEmpty(),
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            Row(
                                verticalAlignment = Alignment.Top
                            ) {
                                HSpacer()
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_cancel_24dp),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(18.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            // The local value is reset directly as well as through
                                            // the view model, so the field empties at once instead
                                            // of waiting for the searchText sync effect.
                                            state = TextFieldValue("", TextRange.Zero)
                                            model.clearSearchText()
                                        },
                                    tint = foregroundColor1
                                )
                            }
                        }
                    }
                }
            }
        },
    )
    // The add dialog is composed outside the Scaffold on every composition, with the same view
    // model and context as the screen.
    ScreenAppFilterAddDialog(model, context)
}
