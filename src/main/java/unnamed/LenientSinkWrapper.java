/*
 * Wraps a StreamWriter, switching it to lenient mode on construction, and forwards close and flush
 * to it.
 */
package unnamed;

import java.io.IOException;

public final class LenientSinkWrapper extends SinkBase {
    public final StreamWriter writer;

    public LenientSinkWrapper(StreamWriter writer) {
        this.writer = writer;
        writer.mode = ParseMode.LENIENT;
    }

    @Override
    public final void close() throws IOException {
        this.writer.close();
    }

    @Override
    public final void flush() throws IOException {
        this.writer.flush();
    }
}
