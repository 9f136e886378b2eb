/*
 * Shows a loading screen and carries out the one-time requests that ScreenLoadingViewModel raises.
 * The view model is initialized once with the hosting Activity. Its dialog and navigation requests
 * act as effect keys: each is handled, then cleared. A finish flag closes every activity in the
 * task. A back press either closes the app or moves the task to the background, depending on a
 * flag held by the view model. The layout draws a cropped background under a dark overlay, with a
 * centered icon, two titles, a spinner and a footer.
 */
package com.sydetia.sevpn

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.sevpn.ui.ext.VSpacer
import com.sydetia.sevpn.ui.ext.localDialogTrigger
import com.sydetia.sevpn.ui.theme.positiveColor

@Composable
fun ScreenLoading(
    navController: NavController,
    viewMain: viewMain
) {
    // viewModel() returns the instance tied to the current ViewModelStoreOwner, so recomposition
    // reuses it and does not create a new one.
    val viewModel = viewModel<ScreenLoadingViewModel>()
    val triggerLocalDialog = localDialogTrigger.current
    // The as? cast gives null when the context is not an Activity; then initialize, finishAffinity
    // and moveTaskToBack are all skipped.
    val activity = LocalContext.current as? Activity

    // The Unit key runs this block once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (activity != null) viewModel.initialize(activity, viewMain)
    }

    // show a pending dialog requested by the view model
    LaunchedEffect(viewModel.localDialogData) {
        // The effect restarts whenever this value changes. Clearing it after the dialog is
        // triggered keeps the same request from being handled twice.
        viewModel.localDialogData?.let { data ->
            triggerLocalDialog(data)
            viewModel.clearLocalDialogData()
        }
    }

    // navigate once the view model requests a screen
    LaunchedEffect(viewModel.navigateToScreen) {
        viewModel.navigateToScreen?.let { data ->
            if (data.isNotEmpty()) {
                Utils.navigateToScreen(navController, data, true)
                viewModel.clearNavigateToScreen()
            }
        }
    }

    LaunchedEffect(viewModel.finishAffinity) {
        // The explicit == true check means that only true closes the task; false or null does
        // nothing.
        if (viewModel.finishAffinity == true) activity?.finishAffinity()
    }

    BackHandler {
        // before the AdMob SDK is initialized, simply close the app
        if (!viewModel.initializeAdMobSdk.get()) viewModel.finishAffinity()
        // otherwise just move the task to back
        else activity?.moveTaskToBack(true)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            modifier = Modifier.fillMaxSize(),
            painter = painterResource(id = R.drawable.app_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
        )

        // Black at 0.95 alpha almost hides the background image, so the positiveColor text keeps
        // its contrast.
        Box(modifier = Modifier
            .matchParentSize()
            .background(Color.Black.copy(alpha = 0.95f))
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                modifier = Modifier.size(128.dp),
                painter = painterResource(id = R.drawable.app_icon),
                contentDescription = null,
            )

            VSpacer(32.dp)

            Text(
                text = "VPN GATE",
                fontSize = 36.sp,
                color = positiveColor,
                textDecoration = TextDecoration.Underline
            )

            Text(
                text = "SOFTWARE ETHERNET",
                fontSize = 24.sp,
                color = positiveColor
            )

            VSpacer(32.dp)

            CircularProgressIndicator(
                modifier = Modifier.size(64.dp),
                color = positiveColor,
                strokeWidth = 8.dp,
                trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.95f)
            )

        }

        // This text aligns to the bottom center of the outer Box, outside the centered Column, so
        // the column's content does not move it.
        Text(
            modifier = Modifier
                .padding(bottom = 8.dp)
                .align(Alignment.BottomCenter),
            text = "Enabling Private DNS will help secure your queries!\nCopyright \u00a9 2008~2026 Example Labs. All rights reserved.",
            fontSize = 8.sp,
            color = positiveColor,
            textAlign = TextAlign.Center
        )
    }
}
