/*
 * Creates a class loader that defines classes from the given in-memory dex buffers and delegates
 * to the supplied parent.
 */
package unnamed;

import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

public final class InMemoryDexLoaders {
    public static InMemoryDexClassLoader createInMemoryLoader(ByteBuffer[] dexBuffers, ClassLoader parent) {
        return new InMemoryDexClassLoader(dexBuffers, parent);
    }
}
