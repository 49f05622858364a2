/*
 * Exposes the first length bytes of an array as a byte source that can be reopened any number of
 * times, each stream covering the same range.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A {@link ByteSource} whose contents are the first {@code length} bytes of a byte array.
 */
public final class ByteArrayDataSource extends ByteSource {
    public final byte[] bytes;
    public final int length;

    public ByteArrayDataSource(String name, byte[] bytes, int length) {
        super(name);
        // Dereferences the array so a null argument fails here, before anything is stored.
        bytes.getClass();
        this.bytes = bytes;
        // The length must lie in 0..bytes.length; for a 10-byte array, 0 through 10 pass and 11 is
        // rejected.
        Checks.checkArgument(length >= 0 && length <= bytes.length, "offset %s, length %s, array length %s", 0, length, bytes.length);
        this.length = length;
    }

    @Override
    public final InputStream openStream() {
        return new ByteArrayInputStream(bytes, 0, length);
    }

    @Override
    public final boolean retrySupported() {
        return true;
    }

    @Override
    public final long getLength() {
        return length;
    }

}
