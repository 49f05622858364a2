/*
 * Wraps an optional completion listener so that a successful initialization sets the adapter's SDK
 * state to READY before the wrapped listener is notified on the main thread.
 */
package com.evvilio.adapter

import com.evvilio.adapter.listener.EvviLioAdapter

class InitCompletionListener(
    private val adapter: EvviLioMediationAdapter,
    private val listener: EvviLioAdapter.OnCompletionListener?,
) : EvviLioAdapter.OnCompletionListener {
    override fun onCompletion(
        initializationStatus: EvviLioAdapter.InitializationStatus,
        status: String?,
    ) {
        // Any other status leaves sdkInitState unchanged, but the callback is still forwarded.
        if (initializationStatus == EvviLioAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
            adapter.sdkInitState.set(EvviLioMediationAdapter.SdkInitState.READY)
        }
        adapter.onMainThread {
            listener?.onCompletion(initializationStatus, status)
        }
    }
}
