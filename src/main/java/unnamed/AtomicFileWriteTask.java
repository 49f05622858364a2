/*
 * Serializes value into the file held by target. It writes a sibling temporary file and then
 * renames it over the target, so the target is replaced only after the whole write has finished.
 * Locking on target keeps tasks that share that object from interleaving.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class AtomicFileWriteTask implements Callable {
    public final dramerex.wr0 target;
    public final Object value;

    public AtomicFileWriteTask(dramerex.wr0 target, Object value) {
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object call() throws IOException {
        synchronized (target) {
            FileUtils.ensureParentDirs(target.a);
            // Write to a temporary file first, then move it over the target.
            File tempFile = new File(target.a.getParent(), target.a.getName() + ".temp");
            try {
                try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                    target.c.a(value, stream);
                }
                if (!tempFile.renameTo(target.a)) {
                    throw new IOException("Failed to rename file.");
                }
            } catch (IOException e) {
                // Any failure, including a failed rename, removes the partial temp file before the
                // exception is rethrown.
                tempFile.delete();
                throw e;
            }
        }
        return null;
    }
}
