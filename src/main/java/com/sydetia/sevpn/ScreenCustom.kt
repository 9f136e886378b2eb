/*
 * Renders the custom-server list screen and the dialog for adding a server, with the screen's
 * lasting state held in ScreenCustomViewModel. ScreenCustom reads flags and lists from that view
 * model (showSearch, showMenu, showDialogAdd, popBackStack, localDialogData, listCustomData,
 * searchText) and sends user actions back through its methods. LaunchedEffect blocks turn changes
 * in those flags into navigation, dialog display and focus requests. The header toggles a search
 * box that sits over the list and opens a menu; the destructive and bulk items in that menu go
 * through a confirm dialog first. DialogAddVpnGate keeps its own field state and reports host,
 * protocol flag and port only when Agree is pressed.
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.sevpn.ui.ext.DropdownMenu
import com.sydetia.sevpn.ui.ext.DropdownMenuData
import com.sydetia.sevpn.ui.ext.HLSpacer
import com.sydetia.sevpn.ui.ext.HSpacer
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType
import com.sydetia.sevpn.ui.ext.VLSpacer
import com.sydetia.sevpn.ui.ext.VSpacer
import com.sydetia.sevpn.ui.ext.localDialogTrigger
import com.sydetia.sevpn.ui.theme.backgroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor1
import com.sydetia.sevpn.ui.theme.foregroundColor2
import com.sydetia.sevpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

/**
 * Full-screen list of custom servers. The NavController is used only to pop back. viewMain is
 * taken as a parameter but is not read in this function's body.
 */
@Composable
fun ScreenCustom(navController: NavController,viewMain: viewMain) {
    // Sử dụng ViewModel với viewModelStoreOwner
    val viewModelStoreOwner = LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // The view model is scoped to the current store owner, so it outlives recomposition and
    // configuration changes within that owner. The line above throws at composition time if no
    // owner is provided.
    val screenCustomViewModel: ScreenCustomViewModel = viewModel(viewModelStoreOwner = viewModelStoreOwner)

    // Lấy giá trị trigger hiển thị dialog cục bộ
    val localDialogTrigger = localDialogTrigger.current
    // The context is kept because the dialogs and ServerCustom rows need it for clearing data and
    // adding servers.
    val context = LocalContext.current
    // The safe cast yields null when the composition is not hosted directly by an Activity, for
    // example under a wrapped context, and initialization is then skipped.
    val activity = context as? Activity
    // This scope is tied to this composition and is cancelled when the screen leaves it, which
    // also cancels pending scrolls and launched clears.
    val coroutineScope = rememberCoroutineScope()
    // The scroll state is hoisted here so the menu's "Scroll top" action can drive the same
    // LazyColumn.
    val lazyListState = rememberLazyListState()

    // Khởi tạo viewModel
    LaunchedEffect(Unit) {
        // Keyed on Unit, so initialize runs once each time the screen enters composition and not
        // on every recomposition.
        activity?.let {
            screenCustomViewModel.initialize(it)
        }
    }

    // Theo dõi trạng thái localDialogData
    val localDialogData = screenCustomViewModel.localDialogData
    // Keyed on the dialog data value, so each new request from the view model is forwarded once to
    // the shared dialog trigger.
    LaunchedEffect(localDialogData) {
        screenCustomViewModel.localDialogData?.let {
            localDialogTrigger(it)
            // Clearing after forwarding keeps the same dialog from being shown again. The
            // resulting change to null restarts this effect, but the null check makes that restart
            // do nothing.
            screenCustomViewModel.clearLocalDialogData()
        }
    }

    // Navigation is driven by a flag, so both the view model and the "Dashboard" menu item can
    // request leaving the screen by setting popBackStack to true.
    LaunchedEffect(screenCustomViewModel.popBackStack) {
        if (screenCustomViewModel.popBackStack) {
            // Nothing here resets the flag after popping; it stays true in the view model.
            navController.popBackStack()
        }
    }

    // With enabled = false this handler never intercepts back presses, so the system back action
    // goes to whatever handles it further up.
    BackHandler(enabled = false) {
        navController.popBackStack()
    }
    // Local helper used by the "Scroll top" menu item. animateScrollToItem suspends, so it has to
    // run in a coroutine.
    fun scrollToTop() {
        coroutineScope.launch {
            lazyListState.animateScrollToItem(0)
        }
    }
    // Sử dụng Scaffold để cố định header
    Scaffold(
        modifier = Modifier.fillMaxSize()
        , topBar = { // Header cố định trên cùng
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = backgroundColor1)
                .windowInsetsPadding(WindowInsets.statusBars) // Tránh status bar
                .padding(horizontal = 16.dp)
                .height(height = 48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggle tìm kiếm
            val interactionSource = remember { MutableInteractionSource() }
            // Clickable row with a shared interaction source and indication set to null, so
            // tapping the icon or title gives no ripple.
            Row(
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // Flipping this flag shows or hides the search box below, adds or removes the
                    // list's top padding, and starts the focus effect when it turns true.
                    screenCustomViewModel.showSearch = !screenCustomViewModel.showSearch
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_search_24dp),
                    modifier = Modifier
                        .size(size = 24.dp)
                        .clip(CircleShape),
                    contentDescription = null,
                    tint = foregroundColor1
                )
                HSpacer(width = 8.dp)
                // The title text comes from the view model, so its value is set there rather than
                // in this screen.
                Text(text = screenCustomViewModel.titleServers, color = foregroundColor1)
            }

            // The weighted spacer takes all remaining width, which pushes the add and menu icons
            // to the right edge of the header.
            Spacer(modifier = Modifier.weight(1f))
            Icon(
                painter = painterResource(R.drawable.ic_add_24dp),
                contentDescription = null,
                tint = foregroundColor1,
                modifier = Modifier
                    .size(size = 24.dp)
                    .clip(CircleShape)
                    .clickable {
                        // addServer is the only entry point to adding a server from this screen;
                        // the add dialog at the end appears while showDialogAdd is true.
                        screenCustomViewModel.addServer()
                    }
            )
            HSpacer()
            // Wrapping the icon and the menu in one Box anchors the dropdown to the icon's
            // position.
            Box(
                contentAlignment = Alignment.TopStart // Căn chỉnh con ở góc trên cùng bên trái
            ) {


                // The more icon only sets showMenu; the dropdown closes through onDismissRequest,
                // which resets the flag.
                Icon(
                    painter = painterResource(R.drawable.ic_more_vert_24dp),
                    contentDescription = null,
                    tint = foregroundColor1,
                    modifier = Modifier
                        .size(size = 24.dp)
                        .clip(CircleShape)
                        .clickable {
                            screenCustomViewModel.showMenu = true
                        }
                )

                // Actions are listed in display order. Reping and Clear are routed through a
                // CONFIRM dialog, and their work runs only from onClickConfirm. The sort items
                // pass "NO" for the New label and "ON" for the Old label.
                DropdownMenu(
                    expanded = screenCustomViewModel.showMenu,
                    itemData = listOf(
                        DropdownMenuData(
                            icon = R.drawable.ic_shuffle_24dp,
                            onClick = { screenCustomViewModel.shuffleServers() },
                            name = "Shuffle"
                        ),
                        DropdownMenuData(
                            icon = R.drawable.ic_123_24dp,
                            onClick = { screenCustomViewModel.sortByTime(sort = "NO") },
                            name = "Sort by New"
                        ),
                        DropdownMenuData(
                            icon = R.drawable.ic_123_24dp,
                            onClick = { screenCustomViewModel.sortByTime(sort = "ON") },
                            name = "Sort by Old"
                        ),
                        DropdownMenuData(
                            icon = R.drawable.ic_network_ping_24dp,
                            onClick = { localDialogTrigger.invoke(LocalDialogData(
                                isTypeConfirmStart = true,
                                content = "Do you want to do this?",
                                buttonCancel = "Cancel",
                                dialogDismiss = {},
                                buttonConfirm = "Agree",
                                onClickConfirm = {
                                            screenCustomViewModel.pingAllServers()
                                },
                                titleConfirm = "Reping list",
                                type = LocalDialogType.CONFIRM
                            )) },
                            name = "Reping list"
                        ),
                        DropdownMenuData(
                            icon = R.drawable.ic_delete_24dp,
                            onClick = { localDialogTrigger.invoke(LocalDialogData(
                                isTypeConfirmStart = true,
                                content = "Your custom servers will be cleared. Do you want to do this?",
                                buttonCancel = "Cancel",
                                dialogDismiss = {},
                                buttonConfirm = "Agree",
                                onClickConfirm = {
                                    coroutineScope.launch {
                                        // The clear call runs inside a coroutine launched from the
                                        // screen scope, so it is cancelled if the screen leaves
                                        // composition before it finishes.
                                        screenCustomViewModel.clearCustomServers(context)
                                    }
                                },
                                titleConfirm = "Clear custom",
                                type = LocalDialogType.CONFIRM
                            )) },
                            name = "Clear data"
                        ),
                        DropdownMenuData(
                            icon = R.drawable.ic_vertical_align_top_24dp,
                            onClick = { scrollToTop() },
                            name = "Scroll top"
                        ),
                        DropdownMenuData(
                            icon = R.drawable.ic_arrow_back_ios_new_24dp,
                            onClick = { screenCustomViewModel.popBackStack = true },
                            name = "Dashboard"
                        )
                    ),
                    onDismissRequest = { screenCustomViewModel.showMenu = false }
                )
            }
        }
    }
    ) { innerPadding ->

// Danh sách cuộn
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ,contentAlignment = Alignment.TopStart
        ) {

            // The list and the search box are siblings in a Box, so the search box is drawn over
            // the list instead of pushing it down.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState, contentPadding = PaddingValues(
                    top = if (screenCustomViewModel.showSearch) 64.dp else 0.dp // Thêm padding khi tìm kiếm hiển thị
                )
            ) {
                // Each row gets view model method references rather than the view model itself, so
                // ServerCustom only sees the actions it needs. The index is passed as well, so row
                // callbacks can refer to positions in listCustomData.
                itemsIndexed(
                    items = screenCustomViewModel.listCustomData,
                    itemContent = { index, itemData ->
                        ServerCustom(
                            itemData = itemData,
                            index = index,
                            removeServer = screenCustomViewModel::removeServer,
                            sharedPrefix = screenCustomViewModel.sharedPrefix,
                            onEditRequest = screenCustomViewModel::editServer,
                            onEditLabelRequest = screenCustomViewModel::editLabel,
                            localDialogTrigger = localDialogTrigger,
                            context = context,
                            coroutineScope = coroutineScope,
                            selectServer = screenCustomViewModel::selectServer
                        )
                    }
                )
            }
            // Ô tìm kiếm với AnimatedVisibility
            AnimatedVisibility(
                modifier = Modifier.fillMaxWidth(),
                visible = screenCustomViewModel.showSearch,
                enter = slideInVertically(
                    initialOffsetY = { -it }
                ) + fadeIn(),
                exit = slideOutVertically(
                    targetOffsetY = { -it }
                ) + fadeOut()
            ) {
                // The first padding sets the outer margin, the border is drawn around that area,
                // and the second padding sets the inner spacing; changing the order would move the
                // border.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(color = backgroundColor1)
                        .padding(vertical = 8.dp, horizontal = 16.dp)
                        .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val focusManager = LocalFocusManager.current
                    val focusRequester = remember { FocusRequester() }
                    val keyboardController = LocalSoftwareKeyboardController.current

                    // Keyed on showSearch, so the effect restarts each time the box opens or
                    // closes; when it closes nothing is done. requestFocus throws if the requester
                    // is not yet attached, for example while the enter animation is still setting
                    // up the field.
                    LaunchedEffect(screenCustomViewModel.showSearch) {
                        if (screenCustomViewModel.showSearch) {
                            val startTime = System.currentTimeMillis()
                            var isFocused = false

                            // Retries focus for up to 10 seconds. After a requestFocus call that
                            // does not throw and a 300 ms pause, the loop ends as focused. A
                            // failing call is retried at once.
                            while (System.currentTimeMillis() - startTime < 10_000 && !isFocused) {
                                try {
                                    focusRequester.requestFocus()

                                    kotlinx.coroutines.delay(300)
                                    isFocused = true
                                } catch (e: Exception) {
                                    // Cancellation must be rethrown so that closing the search box
                                    // or leaving the screen stops this loop instead of letting it
                                    // keep retrying.
                                    if (e is kotlinx.coroutines.CancellationException) throw e
                                }
                            }

                            if (!isFocused) {
                                // If focus never succeeds within the time limit, the box is hidden
                                // again rather than left open without focus.
                                screenCustomViewModel.showSearch = false
                            }
                        }
                    }
                    // Local TextFieldValue state keeps the cursor and selection across
                    // recompositions. It starts from the view model's text with the cursor at the
                    // end; for "abc" the cursor sits at 3.
                    var textFieldValue by remember {
                        mutableStateOf(TextFieldValue(screenCustomViewModel.searchText, TextRange(screenCustomViewModel.searchText.length)))
                    }
                    // Restarts when the view model's search text changes. The field is overwritten
                    // only when the texts differ, so the user's own typing, already applied below,
                    // does not reset the cursor.
                    LaunchedEffect(screenCustomViewModel.searchText) {
                        if (textFieldValue.text != screenCustomViewModel.searchText) {
                            textFieldValue = TextFieldValue(
                                text = screenCustomViewModel.searchText,
                                selection = TextRange(screenCustomViewModel.searchText.length)
                            )
                        }
                    }
                    // Key handling runs in onPreviewKeyEvent, ahead of the text field, and only
                    // for key-down events. Returning true consumes the key so the field does not
                    // also act on it.
                    BasicTextField(
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (event.key) {
                                    // Down moves focus out of the field toward the content below,
                                    // which lets hardware or directional keys reach the list.
                                    Key.DirectionDown -> {
                                        focusManager.moveFocus(FocusDirection.Down)
                                        true
                                    }

                                    // Enter closes the keyboard and drops focus but leaves the
                                    // search text and the box as they are.
                                    Key.Enter -> {
                                        keyboardController?.hide()
                                        focusManager.clearFocus()
                                        true
                                    }

                                    // Escape clears both the local field and the view model's
                                    // text, then drops focus; the box itself stays open.
                                    Key.Escape -> {
                                        textFieldValue = TextFieldValue("", selection = TextRange.Zero)
                                        screenCustomViewModel.clearSearchText()
                                        focusManager.clearFocus()
                                        true
                                    }

                                    else -> false
                                }
                            },
                        value = textFieldValue,
                        onValueChange = {
                            textFieldValue = it
                            screenCustomViewModel.onSearchTextChanged(it.text)
                        },
                        singleLine = true,
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder is drawn only while the field is empty, and it
                                // sits under innerTextField in the same Box so the cursor still
                                // shows.
                                if (textFieldValue.text.isEmpty()) {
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
                    // The clear icon fades in only while there is text to clear.
                    AnimatedVisibility(
                        visible = textFieldValue.text.isNotEmpty(),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        Row(
                            verticalAlignment = Alignment.Top
                        ) {
                            HSpacer()

                            Icon(
                                painter = painterResource(R.drawable.ic_cancel_24dp),
                                contentDescription = null,
                                tint = foregroundColor1,
                                modifier = Modifier
                                    .size(size = 18.dp)
                                    .clip(CircleShape)
                                    .clickable {
                                        // Clearing resets the local value with the cursor at 0 and
                                        // also clears the view model text, so the sync effect
                                        // above sees matching values.
                                        textFieldValue = TextFieldValue("", selection = TextRange.Zero)
                                        screenCustomViewModel.clearSearchText()
                                    }
                            )
                        }
                    }
                }
            }
        }

    }


    // Hiển thị DialogAddVpnGate
    if (screenCustomViewModel.showDialogAdd) {
        // The add dialog stays composed while showDialogAdd is true. Dismissing resets the flag
        // here; the confirm path only hands the three values to confirmAddServer.
        DialogAddVpnGate(
            onConfirmRequest = { ipServer, protoServer, portServer ->
                screenCustomViewModel.confirmAddServer(context = context,ipServer = ipServer, protoServer = protoServer, portServer = portServer)
            },
            onDismissRequest = {
                screenCustomViewModel.showDialogAdd = false
            }
        )
    }

}
    ///////////////DialogAdd////////////////////////
@Composable
fun DialogAddVpnGate(
    onConfirmRequest: (String,Boolean,String) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Biến lưu trạng thái
    var ipServer by remember { mutableStateOf("") }
    // Protocol is a Boolean: true stands for the TCP radio button and false for UDP, and it starts
    // on TCP.
    var protoServer by remember { mutableStateOf(true) }
    // The port is kept as text, so an empty field stays empty instead of becoming 0.
    var portServer by remember { mutableStateOf("") }

    // Hộp thoại
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        ) // Không cho phép đóng khi bấm ra ngoài
    ) {
        // usePlatformDefaultWidth is off in the properties above, so the card's own horizontal
        // padding and fillMaxWidth set the dialog width. Back presses and outside taps are
        // ignored, so only the buttons can close it.
        Card(modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .wrapContentHeight()
            ,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = backgroundColor1.copy(alpha = 0.95f), // Mờ hóa màu nền
                contentColor = foregroundColor1
            ),
            border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Tiêu đề
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {

                    Text(
                        text = "Custom VPN Gate Server",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                VSpacer()
                Text(
                    text = "IPv6/IPv4 or Domain:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp)
                    ,
                    contentAlignment = Alignment.TopStart
                ) {
                    // The host field keeps its own TextFieldValue for cursor state. ipServer is
                    // updated alongside it, and that is what the Agree button reads.
                    var textFieldValue by remember {
                        mutableStateOf(
                            TextFieldValue(
                                ipServer,
                                TextRange(ipServer.length)
                            )
                        )
                    }
                    BasicTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                        ,
                        value = textFieldValue,
                        onValueChange = {
                            textFieldValue = it
                            ipServer=textFieldValue.text
                        },
                        singleLine = true,
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        decorationBox = { innerTextField ->
                            Box(
                                contentAlignment = Alignment.TopStart // Căn chỉnh con ở góc trên cùng bên trái
                            ) {

                                // Placeholder shown only while the host field is empty.
                                if (textFieldValue.text.isEmpty()) {
                                    Text(
                                        text = "Input here...", style = TextStyle(
                                            color = surfaceColor,
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                        )
                                    )
                                }
                                innerTextField() // Đây là nơi nhập text thực tế
                            }
                        }
                    )
                }
                // Radio buttons for TCP and UDP
                VSpacer()
                Text(
                    text = "Protocol:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The whole label row is clickable without a ripple, so tapping "TCP" selects
                    // it the same as tapping the radio button.
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { protoServer = true },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = protoServer,
                            onClick = { protoServer = true }
                        )
                        Text(text = "TCP")
                    }
                    HSpacer(width = 32.dp)
                    // The UDP row mirrors the TCP row, setting the flag to false.
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { protoServer = false },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = !protoServer,
                            onClick = { protoServer = false }
                        )
                        Text(text = "UDP")
                    }
                }
                VSpacer()

                Text(
                    text = "Port:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp)
                    ,
                    contentAlignment = Alignment.TopStart
                ) {
                    // The value is rebuilt from portServer on each composition with the cursor at
                    // the end, so edits in the middle of the text jump the cursor to the end.
                    BasicTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                        ,
                        value = TextFieldValue(portServer, TextRange(portServer.length)),
                        onValueChange = { newValue ->
                            val portString = newValue.text
                            // Chỉ nhận chữ số, giới hạn cổng trong khoảng 1..65535
                            if (portString.isNotEmpty()) {
                                // Input containing any non-digit, such as "44a" or "-1", is
                                // dropped and the previous port text stays.
                                if (portString.all { it.isDigit() }) {
                                    // Digit-only text too long for a Long, such as
                                    // "99999999999999999999", gives null here and is then treated
                                    // as 0.
                                    val portNumber = portString.toLongOrNull() ?: 0L
                                    when {
                                        // Clamping examples: "70000" becomes "65535", "0" or "000"
                                        // becomes "1", and "0443" becomes "443" because the number
                                        // is written back without leading zeros.
                                        portNumber > 65535 -> portServer="65535"
                                        portNumber == 0L -> portServer = "1"
                                        else -> portServer = portNumber.toString()
                                    }
                                }
                            }else{
                                // Deleting everything is allowed and leaves an empty port, so the
                                // field can be retyped from scratch.
                                portServer=portString
                            }
                        },
                        singleLine = true,
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        decorationBox = { innerTextField ->
                            Box(
                                contentAlignment = Alignment.TopStart // Căn chỉnh con ở góc trên cùng bên trái
                            ) {
                                // The placeholder is driven by portServer, since this field has no
                                // separate TextFieldValue state.
                                if (portServer.isEmpty()) {
                                    Text(
                                        text = "e.g., 443...", style = TextStyle(
                                            color = surfaceColor,
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                        )
                                    )
                                }
                                innerTextField() // Đây là nơi nhập text thực tế
                            }
                        }
                    )
                }
                HLSpacer()
                Column(modifier = Modifier
                    .fillMaxWidth(),
                    horizontalAlignment = Alignment.End) {
                    // Các nút Cancel và Agree
                    Row(
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        // Cancel calls the dismiss callback directly, which in ScreenCustom sets
                        // showDialogAdd to false.
                        TextButton(
                            onClick = onDismissRequest
                        ) {
                            Text("Cancel")
                        }
                        VLSpacer()
                        // Agree passes the current host text, protocol flag and port text without
                        // further checks here. The port is already limited to empty or 1 to 65535,
                        // while the host may still be empty.
                        TextButton(
                            onClick = { onConfirmRequest(ipServer,protoServer,portServer) }
                        ) {
                            Text("Agree")
                        }
                    }
                }
            }
        }
    }
}
