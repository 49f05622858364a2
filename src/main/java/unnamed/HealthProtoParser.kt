/*
 * Parses raw bytes with p0.s and wraps the result in a HealthProtoMessage.
 */
package unnamed

import androidx.health.platform.client.proto.p0

class HealthProtoParser : (ByteArray) -> HealthProtoMessage {
    override fun invoke(data: ByteArray): HealthProtoMessage {
        return HealthProtoMessage(p0.s(data))
    }
}
