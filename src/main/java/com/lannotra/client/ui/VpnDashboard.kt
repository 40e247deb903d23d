/*
 * Draws the dashboard of an activated device in Compose: the session details, a coloured state
 * mark with its label, the status text and five buttons that only call back to the caller. Every
 * value and handler comes in as a parameter, so the only state kept here is the scroll positions
 * and the pulsing animation of the mark. layoutMode chooses between one scrolling column for Phone
 * and two equal columns for WideScreen and Television, and Television also gets larger sizes.
 * isBusy turns all five buttons off together.
 */
package com.lannotra.client.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lannotra.client.R
import com.lannotra.client.session.ClientSession

@Composable
fun VpnDashboard(
    session: ClientSession,
    deviceName: String,
    status: String,
    visualState: VpnVisualState,
    layoutMode: VpnLayoutMode,
    isBusy: Boolean,
    motionEnabled: Boolean,
    onCheckStatus: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onActivateNew: () -> Unit,
    onOpenSite: () -> Unit,
) {
    val television = layoutMode == VpnLayoutMode.Television
    // A TV is read from the sofa, so it gets a larger logo, title and buttons.
    val buttonHeight = if (television) 64.dp else 48.dp
    // info and actions are lambdas with a ColumnScope receiver, so the same content can go into
    // one shared column or into two separate ones. A null displayName shows "VPN Client" and a
    // null expiry shows a dash, so a session with no saved activation still renders.
    val info: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.cto_city_logo),
            contentDescription = "Логотип",
            modifier = Modifier.size(if (television) 96.dp else 64.dp)
        )
        Text(
            session.displayName ?: "VPN Client",
            style = if (television) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineMedium
        )
        Text("Доступ до: ${session.expiresAtUtc ?: "—"}")
        Text("Устройство: $deviceName")
        VpnStateMark(visualState, motionEnabled)
        Text(status, style = MaterialTheme.typography.bodyLarge)
    }
    // heightIn sets only a minimum, so a button can grow past buttonHeight if its text needs more
    // room. All five share enabled = !isBusy, so a running operation blocks every action, opening
    // the site included.
    val actions: @Composable ColumnScope.() -> Unit = {
        val buttonModifier = Modifier.fillMaxWidth().heightIn(min = buttonHeight)
        Button(onClick = onReconnect, modifier = buttonModifier, enabled = !isBusy) { Text("Подключить") }
        OutlinedButton(onClick = onDisconnect, modifier = buttonModifier, enabled = !isBusy) { Text("Отключить") }
        OutlinedButton(onClick = onCheckStatus, modifier = buttonModifier, enabled = !isBusy) { Text("Обновить статус") }
        OutlinedButton(onClick = onActivateNew, modifier = buttonModifier, enabled = !isBusy) { Text("Новый ключ") }
        OutlinedButton(onClick = onOpenSite, modifier = buttonModifier, enabled = !isBusy) { Text("Открыть сайт") }
    }

    // Only Phone gets the single column; WideScreen and Television both take the else branch.
    if (layoutMode == VpnLayoutMode.Phone) {
        // The whole column scrolls, so the buttons below the info can still be reached on a short
        // screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            info()
            actions()
        }
    } else {
        // Wide screens and TVs show the session on the left and the actions on the right.
        val spacing = if (television) 48.dp else 24.dp
        Row(
            modifier = Modifier.fillMaxSize().padding(spacing),
            horizontalArrangement = Arrangement.spacedBy(spacing)
        ) {
            // Each column has its own scroll state, so the two scroll apart; weight(1f) on both
            // splits the width left after spacing evenly between them.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = info
            )
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = actions
            )
        }
    }
}

/**
 * The when has a branch for each of the four VpnVisualState values and no else, so a new state
 * added to the enum stops compilation here until it gets a colour and a label.
 */
@Composable
private fun VpnStateMark(visualState: VpnVisualState, motionEnabled: Boolean) {
    val (color, label) = when (visualState) {
        VpnVisualState.Connected -> Color(0xFF15803D) to "Подключено"
        VpnVisualState.Connecting -> Color(0xFFCA8A04) to "Подключение..."
        VpnVisualState.Failed -> Color(0xFFB91C1C) to "Ошибка подключения"
        VpnVisualState.Disconnected -> Color(0xFF6B7280) to "Отключено"
    }
    // The mark pulses while connecting, and only while motion is enabled (the activity resumed).
    val alpha = if (motionEnabled && visualState == VpnVisualState.Connecting) {
        // The transition is remembered only inside this branch, so it leaves composition once the
        // state stops being Connecting or motion is turned off, and the alpha goes back to 1. The
        // tween takes 800 ms from 1 down to 0.3, and Reverse brings it back, so one pulse lasts
        // 1.6 s.
        rememberInfiniteTransition(label = "state-mark").animateFloat(
            initialValue = 1f,
            targetValue = 0.3f,
            animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
            label = "state-mark-alpha"
        ).value
    } else {
        1f
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // alpha comes before background in the chain, so the fading applies to the filled 16 dp
        // circle.
        Box(Modifier.size(16.dp).alpha(alpha).background(color, CircleShape))
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}
