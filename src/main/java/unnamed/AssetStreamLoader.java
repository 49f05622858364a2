/*
 * Supplies asset data as raw streams for AssetFetcher. loadData opens the given path through the
 * AssetManager, dataClass reports InputStream as the produced type, and closeData casts whatever
 * it receives to InputStream before closing it.
 */
package unnamed;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public final class AssetStreamLoader extends AssetFetcher<InputStream> {
    @Override
    public final Class<InputStream> dataClass() {
        return InputStream.class;
    }

    @Override
    public final void closeData(Object data) throws IOException {
        ((InputStream)data).close();
    }

    @Override
    public final Object loadData(AssetManager assetManager, String path) throws IOException {
        return assetManager.open(path);
    }

    public AssetStreamLoader(AssetManager assetManager, String path) {
        super(assetManager, path);
    }
}
