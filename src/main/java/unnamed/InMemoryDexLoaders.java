package unnamed;

import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

public final class InMemoryDexLoaders {
    public static InMemoryDexClassLoader createInMemoryLoader(ByteBuffer[] dexBuffers, ClassLoader parent) {
        InMemoryDexClassLoader loader = new InMemoryDexClassLoader(dexBuffers, parent);
        return loader;
    }
}
