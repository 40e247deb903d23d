/*
 * Cleans up after a Compose disposable effect: dispose unregisters the broadcast receiver from the
 * context and, if a lifecycle was given, removes the observer from it.
 */
package com.lannotra.client

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val lifecycle: Lifecycle?,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Android throws if the receiver is not registered, so each registration should be
        // disposed once.
        context.unregisterReceiver(receiver)
        lifecycle?.removeObserver(lifecycleObserver)
    }
}
