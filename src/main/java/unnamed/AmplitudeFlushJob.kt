/*
 * Waits for the client's setup to finish, then flushes each plugin that is an EventPlugin and
 * skips the others.
 */
package unnamed

import com.amplitude.core.platform.EventPlugin

class AmplitudeFlushJob(
    val amplitude: AnalyticsClient
) {
    suspend fun flushPlugins() {
        amplitude.setupComplete.await()
        amplitude.plugins.applyToAll { plugin ->
            (plugin as? EventPlugin)?.flush()
        }
    }
}
