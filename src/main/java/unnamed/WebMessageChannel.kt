/*
 * Builds a web message channel to the page shown in a WebView. syncChannel checks WebView
 * features, confirms the page URL through JavaScript and runs initScript once per URL. It then
 * creates the port pair in the shared portHolder, listens on the local port, posts the remote port
 * to the page and sends the init message. channelReady and lastUrl record progress, so later calls
 * skip finished steps, and closeChannel resets that progress.
 */
package unnamed

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

class WebMessageChannel(
    messageType: Int,
    val initScript: String,
    activityId: String,
    trackingEngine: TrackingEngine,
    diagnosticsCollector: DiagnosticsCollector,
    initialConfig: ChannelConfig,
    val portHolder: PortHolder,
    sessionManager: SessionManager,
    taskScheduler: TaskScheduler
) : RecordingChannel(messageType, trackingEngine, diagnosticsCollector, sessionManager, taskScheduler) {

    /**
     * Posted to the page with the remote port, one name per activityId.
     */
    val channelName = "activate_recording_channel:$activityId"
    var config = initialConfig
    val pendingQueue = MessageQueue()
    var lastUrl: String? = null
    /**
     * True once initScript returned true for lastUrl; closeChannel clears it.
     */
    var channelReady = false

    override fun isChannelReady() = portHolder.localPort != null && portHolder.remotePort != null

    override fun getTypeName() = "Webview"

    override fun activate() {
        isLocal = false
        JobUtils.cancel(pollJob)
        ScopeUtils.cancelChildren(channelScope)
        outboundMessages?.submit(ChannelAction(this, 0.toByte()))
        CoroutineLaunchers.launch(this, null, null, ActivationTask(this, null), 3)
    }

    suspend fun syncChannel(webView: WebView) {
        if (!WebViewFeatures.isSupported("CREATE_WEB_MESSAGE_CHANNEL")
            || !WebViewFeatures.isSupported("POST_WEB_MESSAGE")
        ) return

        // Leaving local mode first tears down any ports left from before.
        if (isLocal) {
            isLocal = false
            closeChannel()
        }
        if (!webView.settings.javaScriptEnabled) {
            webView.settings.javaScriptEnabled = true
        }

        val currentUrl = webView.url
        if (currentUrl == null || StringHelpers.isBlank(currentUrl) || currentUrl == "about:blank") return

        // Each ensureActive stops a cancelled sync after a suspension, before it changes more
        // state.
        JobUtils.ensureActive(coroutineContext)
        if (currentUrl != lastUrl) {
            closeChannel()
            val href = suspendCancellableCoroutine<String?> {
                webView.evaluateJavascript("window.location.href") { result -> it.resumeWith(Result.success(result)) }
            } ?: return
            val unquoted = if (href.isEmpty() || href.equals("about:blank", ignoreCase = true)) null
            else StringHelpers.unquote(href)
            // Only go on while the page still reports the URL the WebView shows
            if (unquoted == null || unquoted != currentUrl) return
            lastUrl = unquoted
        }

        JobUtils.ensureActive(coroutineContext)
        // Runs initScript for this URL until it returns true; false or an error leaves
        // channelReady false, so the next sync tries again.
        if (lastUrl == currentUrl && !channelReady) {
            val result = suspendCancellableCoroutine<String?> {
                webView.evaluateJavascript(initScript) { result -> it.resumeWith(Result.success(result)) }
            }
            channelReady = "true" == result
        }

        JobUtils.ensureActive(coroutineContext)
        if (lastUrl != currentUrl || !channelReady) return

        // Both ports already present means this page is set up, so nothing more is posted.
        if (portHolder.localPort != null && portHolder.remotePort != null) return

        if (WebViewFeatures.isSupported("CREATE_WEB_MESSAGE_CHANNEL")
            && WebViewFeatures.isSupported("POST_WEB_MESSAGE")
            && (portHolder.localPort == null || portHolder.remotePort == null)
        ) {
            try {
                // Any exception here leaves the ports null, and the checks below then end the
                // sync.
                val ports = WebViewCompat.createWebMessageChannel(webView)
                portHolder.localPort = ports[0]
                portHolder.remotePort = ports[1]
            } catch (e: Exception) { }
        }

        portHolder.messageHandler = EventHandlerReference(
            1, this, WebMessageChannel::class.java, "handleEmbeddedViewEvent",
            "handleEmbeddedViewEvent(Ljava/lang/String;)V", 0
        )

        ScopeUtils.cancelChildren(channelScope)
        val localPort = portHolder.localPort ?: return
        val remotePort = portHolder.remotePort ?: return

        val listener = PortMessageListener(portHolder)
        val localPortImpl = localPort as MessagePortImpl
        // Both branches wrap the same listener, using the boundary callback when the WebView
        // supports it and the framework port's callback otherwise.
        if (WebViewFeatures.WEB_MESSAGE_CALLBACK.isSupportedByWebView()) {
            val boundary: WebMessagePortBoundaryInterface = localPortImpl.boundaryInterface()
            val callback = BoundaryMessageCallback(listener)
            boundary.setWebMessageCallback(BoundaryProxy.Handler(callback))
        } else {
            localPortImpl.frameworkPort().setWebMessageCallback(FrameworkMessageCallback(listener))
        }

        // The remote port goes to the page together with the channel name
        val ports = arrayOf<MessagePort>(remotePort)
        val channelMessage = PortMessage(channelName, ports)

        val targetOrigin = try {
            val uri = Uri.parse(currentUrl)
            val builder = Uri.Builder()
            builder.scheme(uri.scheme ?: "https")
            builder.authority(uri.authority ?: "")
            builder.build()
        } catch (e: Exception) {
            Uri.parse("*")
        }

        WebViewCompat.postWebMessage(webView, channelMessage, targetOrigin)
        postInitMessage()
    }

    /**
     * Only the local port is closed; clearing channelReady makes the next sync rerun initScript.
     */
    fun closeChannel() {
        channelReady = false
        portHolder.localPort?.let { (it as MessagePortImpl).frameworkPort().close() }
        portHolder.localPort = null
        portHolder.remotePort = null
        portHolder.messageHandler = null
    }

    fun postInitMessage() {
        val init = config.initMessage
        val port = portHolder.localPort
        if (port != null) {
            try {
                port.postMessage(PortMessage(init, null))
                return
            } catch (e: Exception) { }
        }
        // Reached when there is no local port or postMessage throws, so the channel is torn down
        // and rebuilt on a later sync.
        closeChannel()
    }
}
