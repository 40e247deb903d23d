/*
 * Hosts the client's single screen: the activity builds the API client, session store, config
 * store and VPN controller on each onCreate and hands them to a composable that owns the UI state.
 * That composable shows an activation form while no device token is stored or while the user asks
 * for a new key, and a dashboard otherwise. Form and dashboard actions launch suspend functions on
 * the screen's coroutine scope and pass them MutableState holders, so their results land in the
 * same state the UI reads. A broadcast receiver, registered while the screen is composed, re-reads
 * the VPN service's state, and a permission launcher starts the tunnel after the system consent
 * dialog.
 */
package com.lannotra.client

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.session.ClientSession
import com.lannotra.client.session.PendingAccessRequest
import com.lannotra.client.session.SessionStore
import com.lannotra.client.ui.VpnDashboard
import com.lannotra.client.ui.resolveRestoredRuntimeState
import com.lannotra.client.ui.resolveVpnVisualState
import com.lannotra.client.ui.selectVpnLayoutMode
import com.lannotra.client.vpn.AndroidVpnService
import com.lannotra.client.vpn.SingBoxConfigStore
import com.lannotra.client.vpn.VpnController
import java.io.File
import kotlinx.coroutines.launch

/**
 * Creates the dependencies before setContent so that a single set of instances is shared by every
 * recomposition of the screen for the life of this activity instance.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The API keeps its own default address unless the launch intent names another one.
        val apiClient = intent.getStringExtra(EXTRA_API_BASE_URL)?.let(::VpnApiClient) ?: VpnApiClient()
        val sessionStore = SessionStore(this)
        val configStore = SingBoxConfigStore(this)
        val vpnController = VpnController(this)
        setContent {
            MaterialTheme {
                VpnClientScreen(sessionStore, apiClient, configStore, vpnController)
            }
        }
    }

    companion object {
        /**
         * Intent extra key read in onCreate; a launch intent without it, or with a null value,
         * falls back to the no-argument VpnApiClient constructor.
         */
        const val EXTRA_API_BASE_URL = "com.lannotra.client.API_BASE_URL"
    }
}

/**
 * Chooses between the activation form and the dashboard on every recomposition from the token and
 * form flag, and wires each button to an action that updates the state holders declared below.
 */
@Composable
fun VpnClientScreen(
    sessionStore: SessionStore,
    apiClient: VpnApiClient,
    configStore: SingBoxConfigStore,
    vpnController: VpnController
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Each state has a MutableState holder, since the action functions read and write them.
    val sessionHolder = remember { mutableStateOf(sessionStore.load()) }
    var session by sessionHolder
    val activationKeyHolder = remember { mutableStateOf("") }
    var activationKey by activationKeyHolder
    val promoCodeHolder = remember { mutableStateOf("") }
    var promoCode by promoCodeHolder
    val accessRequestContactHolder = remember { mutableStateOf("") }
    var accessRequestContact by accessRequestContactHolder
    val pendingAccessRequestHolder = remember { mutableStateOf(sessionStore.loadPendingAccessRequest()) }
    var pendingAccessRequest by pendingAccessRequestHolder
    // Computed once from the loaded session: for example, no token and no pending request gives
    // the choose-activation text, while a stored token gives the ready text.
    val statusHolder = remember { mutableStateOf(defaultStatus(session, pendingAccessRequest)) }
    var status by statusHolder
    // Restored once from the service's last recorded state and whether it is running, so reopening
    // the screen with the tunnel already up starts in the connected look without waiting for a
    // broadcast.
    val initialRuntimeState = remember {
        resolveRestoredRuntimeState(
            AndroidVpnService.readLastKnownState(context),
            AndroidVpnService.isRunning(context)
        )
    }
    val runtimeStateHolder = remember { mutableStateOf(initialRuntimeState) }
    var runtimeState by runtimeStateHolder
    val isConnectedHolder = remember { mutableStateOf(initialRuntimeState == "running") }
    var isConnected by isConnectedHolder
    // Needs no holder because only the lifecycle observer below writes it and only the dashboard
    // reads it.
    var motionEnabled by remember { mutableStateOf(true) }
    val isBusyHolder = remember { mutableStateOf(false) }
    var isBusy by isBusyHolder
    val pendingConfigFileHolder = remember { mutableStateOf<File?>(null) }
    var pendingConfigFile by pendingConfigFileHolder
    val showingActivationFormHolder = remember { mutableStateOf(false) }
    var showingActivationForm by showingActivationFormHolder

    // Keyed on the context, so a new context unregisters the old receiver and observer in
    // onDispose before registering fresh ones; without onDispose the receiver would outlive the
    // screen.
    DisposableEffect(context) {
        // When the context is not a ComponentActivity the lifecycle is null, no observer is added
        // and motionEnabled stays true.
        val lifecycleOwner = context as? ComponentActivity
        val lifecycle = lifecycleOwner?.lifecycle
        // Animations run only while the activity is in the foreground.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> motionEnabled = true
                Lifecycle.Event.ON_PAUSE -> motionEnabled = false
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        // The intent's contents are ignored; each broadcast triggers a fresh read of the service's
        // recorded state, so a missed broadcast is corrected by the next one.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                val state = resolveRestoredRuntimeState(
                    AndroidVpnService.readLastKnownState(receiverContext),
                    AndroidVpnService.isRunning(receiverContext)
                )
                runtimeState = state
                isConnected = state == "running"
                // Only running and stopped replace the status text; any other state, such as
                // starting, leaves the last message (for example the one set by the permission
                // callback) on screen.
                when (state) {
                    "running" -> status = "VPN подключен."
                    "stopped" -> status = "Disconnected"
                    else -> Unit
                }
            }
        }
        // Registers the receiver through the helper at the bottom, which keeps it not exported on
        // API 33 and later.
        context.registerNotExportedReceiver(receiver, IntentFilter(AndroidVpnService.ACTION_STATE_CHANGED))
        onDispose {
            context.unregisterReceiver(receiver)
            lifecycle?.removeObserver(observer)
        }
    }

    // Receives the answer to the system VPN consent dialog; the config file to start with comes
    // from pendingConfigFileHolder, which is handed to startVpn.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Copied into a local so the null check smart-casts; the delegated property could not
            // be smart-cast directly.
            val configFile = pendingConfigFile
            if (configFile != null) {
                vpnController.connect(configFile)
                runtimeState = "starting"
                // Stays false after connect so the UI shows starting; it becomes true only when a
                // broadcast reports running.
                isConnected = false
                status = "Starting VPN..."
            } else {
                runtimeState = "failed"
                status = "VPN config is missing."
            }
        } else {
            runtimeState = "failed"
            status = "VPN permission was not granted."
        }
    }

    val hasDeviceToken = !session.deviceToken.isNullOrBlank()
    val canReturnFromActivation = hasDeviceToken && showingActivationForm
    // Worked cases: no token gives the form whatever the flag; a token with the flag false gives
    // the dashboard; a token with the flag true gives the form with a back button, since
    // canReturnFromActivation is then true.
    val shouldShowActivationFormNow = shouldShowActivationForm(
        hasDeviceToken = hasDeviceToken,
        usingNewKey = showingActivationForm
    )

    // Closes the form without touching the session, restoring the connected text if the tunnel is
    // up or else the default status for the current session and pending request.
    fun showDashboard() {
        showingActivationForm = false
        status = if (isConnected) "VPN подключен." else defaultStatus(session, pendingAccessRequest)
    }

    // Enabled only when a token exists to return to; on a first activation the system back action
    // proceeds as usual instead of being swallowed.
    BackHandler(enabled = canReturnFromActivation) {
        showDashboard()
    }

    if (shouldShowActivationFormNow) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("VPN Client", style = MaterialTheme.typography.headlineMedium)
            Text(status, style = MaterialTheme.typography.bodyLarge)

            // ActivationForm has no layout of its own, so its children are stacked by this Column
            // with 16 dp spacing and scroll with the keyboard padding applied above.
            ActivationForm(
                activationKey = activationKey,
                promoCode = promoCode,
                accessRequestContact = accessRequestContact,
                pendingAccessRequest = pendingAccessRequest,
                isBusy = isBusy,
                onKeyChange = { activationKey = it },
                onPromoCodeChange = { promoCode = it },
                onContactChange = { accessRequestContact = it },
                canCancel = canReturnFromActivation,
                onCancel = ::showDashboard,
                onActivate = {
                    val normalizedKey = activationKey.trim()
                    when {
                        // A key in the 8-4-4-4-12 hex form is rejected locally with a hint and no
                        // request is made; anything else goes to activateWithKey.
                        looksLikeGuid(normalizedKey) ->
                            status = "Use the one-time key that starts with vpn_..."

                        else ->
                            scope.launch {
                                // Receives holders rather than values so it can read and write the
                                // live state after suspending.
                                activateWithKey(
                                    apiClient = apiClient,
                                    sessionStore = sessionStore,
                                    vpnController = vpnController,
                                    busy = isBusyHolder,
                                    statusText = statusHolder,
                                    activationKey = activationKeyHolder,
                                    session = sessionHolder,
                                    usingNewKey = showingActivationFormHolder,
                                    runtimeState = runtimeStateHolder,
                                    connected = isConnectedHolder
                                )
                            }
                    }
                },
                onRedeemPromoCode = {
                    scope.launch {
                        // Receives the contact holder too, alongside the promo code and
                        // pending-request holders.
                        redeemPromo(
                            apiClient = apiClient,
                            sessionStore = sessionStore,
                            vpnController = vpnController,
                            busy = isBusyHolder,
                            statusText = statusHolder,
                            promoCode = promoCodeHolder,
                            session = sessionHolder,
                            accessRequestContact = accessRequestContactHolder,
                            usingNewKey = showingActivationFormHolder,
                            runtimeState = runtimeStateHolder,
                            connected = isConnectedHolder,
                            pendingAccessRequest = pendingAccessRequestHolder
                        )
                    }
                },
                onRequestAccess = {
                    scope.launch {
                        // Gets no VPN controller or runtime-state holders, so submitting a request
                        // by itself does not touch the tunnel state.
                        submitAccessRequest(
                            apiClient = apiClient,
                            sessionStore = sessionStore,
                            busy = isBusyHolder,
                            statusText = statusHolder,
                            session = sessionHolder,
                            accessRequestContact = accessRequestContactHolder,
                            pendingAccessRequest = pendingAccessRequestHolder
                        )
                    }
                },
                onCheckRequest = {
                    val currentPendingRequest = pendingAccessRequest
                    if (currentPendingRequest == null) {
                        status = "Сначала отправьте заявку."
                    } else {
                        scope.launch {
                            // Receives the snapshot taken before launch, so the request checked is
                            // the one that was pending when the button was pressed, even if the
                            // holder changes while the coroutine runs.
                            checkAccessRequest(
                                apiClient = apiClient,
                                pending = currentPendingRequest,
                                sessionStore = sessionStore,
                                vpnController = vpnController,
                                busy = isBusyHolder,
                                statusText = statusHolder,
                                usingNewKey = showingActivationFormHolder,
                                runtimeState = runtimeStateHolder,
                                connected = isConnectedHolder,
                                pendingAccessRequest = pendingAccessRequestHolder,
                                session = sessionHolder
                            )
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.height(16.dp))
        }
    } else {
        // Masks uiMode down to its type bits so night-mode and other flags do not affect the
        // television test.
        val isTelevision =
            (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        // Depends on the current configuration, so a rotation or resize recomposes with a possibly
        // different layout mode.
        val layoutMode = selectVpnLayoutMode(
            isTelevision,
            configuration.screenWidthDp,
            configuration.screenHeightDp
        )

        VpnDashboard(
            session = session,
            deviceName = sessionStore.deviceName(),
            status = status,
            visualState = resolveVpnVisualState(runtimeState, isConnected),
            layoutMode = layoutMode,
            isBusy = isBusy,
            motionEnabled = motionEnabled,
            onCheckStatus = {
                val token = session.deviceToken ?: return@VpnDashboard
                scope.launch {
                    refreshStatus(
                        apiClient = apiClient,
                        token = token,
                        busy = isBusyHolder,
                        statusText = statusHolder
                    )
                }
            },
            onReconnect = {
                val token = session.deviceToken ?: return@VpnDashboard
                scope.launch {
                    // Gets the launcher and the pending-file holder so that the permission
                    // callback above can finish the start with the same file.
                    startVpn(
                        apiClient = apiClient,
                        token = token,
                        configStore = configStore,
                        vpnController = vpnController,
                        vpnPermissionLauncher = vpnPermissionLauncher,
                        busy = isBusyHolder,
                        runtimeState = runtimeStateHolder,
                        statusText = statusHolder,
                        pendingConfigFile = pendingConfigFileHolder,
                        connected = isConnectedHolder
                    )
                }
            },
            onDisconnect = {
                vpnController.disconnect()
                runtimeState = "stopped"
                isConnected = false
                status = "Disconnected"
            },
            onActivateNew = {
                showingActivationForm = true
                status = "Выберите способ активации."
            },
            onOpenSite = {
                // Ignore failures, e.g. when no browser can handle the site.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-site.example/"))
                    )
                }
            }
        )
    }
}

/**
 * Stateless: every value and callback comes from the caller, and while isBusy is true every field
 * and button is disabled so a second request cannot start during the first.
 */
@Composable
private fun ActivationForm(
    activationKey: String,
    promoCode: String,
    accessRequestContact: String,
    pendingAccessRequest: PendingAccessRequest?,
    isBusy: Boolean,
    onKeyChange: (String) -> Unit,
    onPromoCodeChange: (String) -> Unit,
    onContactChange: (String) -> Unit,
    canCancel: Boolean,
    onCancel: () -> Unit,
    onActivate: () -> Unit,
    onRedeemPromoCode: () -> Unit,
    onRequestAccess: () -> Unit,
    onCheckRequest: () -> Unit
) {
    // The back button appears only when a token exists to return to, matching the BackHandler
    // condition.
    if (canCancel) {
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy
        ) {
            Text("Назад")
        }
    }

    Text("Активация Android", style = MaterialTheme.typography.titleLarge)
    Text("Введите ключ, используйте промокод или отправьте заявку владельцу VPN.")
    Text("Ключ активации", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = activationKey,
        onValueChange = onKeyChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy,
        label = { Text("Одноразовый ключ") },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.Ascii
        ),
        singleLine = true
    )
    // Requires a non-blank key; whitespace-only input keeps the button disabled, and the trimming
    // happens in the caller's onActivate.
    Button(
        onClick = onActivate,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy && activationKey.isNotBlank()
    ) {
        Text(if (isBusy) "Активация..." else "Активировать ключ")
    }

    Spacer(modifier = Modifier.height(12.dp))
    Text("Промокод", style = MaterialTheme.typography.titleMedium)
    // Characters capitalization makes the soft keyboard start in upper case; typed text is passed
    // on unchanged.
    OutlinedTextField(
        value = promoCode,
        onValueChange = onPromoCodeChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy,
        label = { Text("ВВ-5АВО9КО9") },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            keyboardType = KeyboardType.Ascii
        ),
        singleLine = true
    )
    Button(
        onClick = onRedeemPromoCode,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy && promoCode.isNotBlank()
    ) {
        Text(if (isBusy) "Проверка..." else "Активировать промокод")
    }

    Spacer(modifier = Modifier.height(12.dp))
    Text("Заявка на доступ", style = MaterialTheme.typography.titleMedium)
    Text("После одобрения приложение активируется само, ключ вводить не нужно.")
    // Uses the default keyboard because the contact can be a handle or any other free text.
    OutlinedTextField(
        value = accessRequestContact,
        onValueChange = onContactChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy,
        label = { Text("Telegram или контакт") },
        singleLine = true
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = onRequestAccess,
            modifier = Modifier.weight(1f),
            enabled = !isBusy
        ) {
            Text("Отправить заявку")
        }
        // Enabled only while a request is pending; the caller's onCheckRequest also checks for
        // null and shows a hint.
        OutlinedButton(
            onClick = onCheckRequest,
            modifier = Modifier.weight(1f),
            enabled = !isBusy && pendingAccessRequest != null
        ) {
            Text("Проверить статус")
        }
    }
}

/**
 * Truth table: no token gives true whatever the flag; a token gives true only while the user has
 * asked for a new key.
 */
fun shouldShowActivationForm(
    hasDeviceToken: Boolean,
    usingNewKey: Boolean
): Boolean = !hasDeviceToken || usingNewKey

/**
 * The branches are tested in order, so the second one is reached only when a pending request
 * exists but no token does; any non-blank token gives the ready text whatever the pending request.
 */
private fun defaultStatus(
    session: ClientSession,
    pendingAccessRequest: PendingAccessRequest?
): String =
    when {
        session.deviceToken.isNullOrBlank() && pendingAccessRequest == null -> "Выберите способ активации."
        session.deviceToken.isNullOrBlank() -> "Заявка ожидает одобрения."
        else -> "Готово."
    }

/**
 * The pattern is anchored at both ends and the Regex is compiled on each call; for example
 * 123e4567-e89b-12d3-a456-426614174000 matches, while the same text with a prefix or with braces
 * does not.
 */
private fun looksLikeGuid(value: String): Boolean = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
).matches(value)

/**
 * API 33 and later get RECEIVER_NOT_EXPORTED; older versions have no flag parameter, and the lint
 * suppression covers that unflagged branch.
 */
@SuppressLint("UnspecifiedRegisterReceiverFlag")
private fun Context.registerNotExportedReceiver(
    receiver: BroadcastReceiver,
    filter: IntentFilter
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, filter)
    }
}
