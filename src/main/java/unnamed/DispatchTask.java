/*
 * Runs a wrapped Runnable while keeping the scheduling executor's state in step. Kind 0 runs it
 * through QueueExecutor.runTask. Any other kind runs it directly while recording the current
 * thread in a ThreadConfinedExecutor. Both paths reset that state, and the recorded-thread path
 * also calls release(), even when the task throws.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DispatchTask implements Runnable {
    public final Object target;
    public final Runnable task;
    public final byte kind;


    public DispatchTask(Object target, Runnable task, byte kind) {
        this.kind = kind;
        this.target = target;
        this.task = task;
    }
    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                QueueExecutor queueExecutor = (QueueExecutor)this.target;
                AtomicBoolean draining = queueExecutor.draining;
                try {
                    queueExecutor.runTask(this.task);
                } finally {
                    draining.set(false);
                }

                return;
            default:
                ThreadConfinedExecutor confinedExecutor = (ThreadConfinedExecutor)this.target;
                boolean wasIdle = false;
                AtomicReference runningThread = confinedExecutor.runningThread;
                // getAndSet records this thread first; check receives true only if no thread was
                // recorded before.
                Thread previousThread = (Thread)runningThread.getAndSet(Thread.currentThread());
                if (previousThread == null) {
                    wasIdle = true;
                }

                StateChecks.check(wasIdle);

                try {
                    this.task.run();
                } catch (Throwable error) {
                    try {
                        runningThread.set(null);
                        confinedExecutor.release();
                    } catch (Throwable releaseError) {
                        // Cleanup errors are attached as suppressed, so the task's own error is
                        // the one that propagates.
                        error.addSuppressed(releaseError);
                    }

                    throw error;
                }

                runningThread.set(null);
                confinedExecutor.release();
                return;
        }
    }
}
