package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An executor backed by a single worker thread that may time out when idle. A task submitted
 * from that worker thread runs directly instead of being queued.
 */
public final class SerialExecutor implements Executor {
    public final ThreadPoolExecutor executor;

    public final AtomicInteger activeCount = new AtomicInteger(1);

    public SerialExecutor() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // One thread at most, so tasks run one at a time in submission order; with core timeout
        // allowed, it exits after 30 idle seconds and is recreated on demand.
        executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, queue, new ExecutorThreadFactory(this));
        executor.allowCoreThreadTimeOut(true);
        this.threadRef = new WeakReference<>(null);
    }

    public WeakReference threadRef;

    @Override
    public final void execute(Runnable r) {
        // threadRef starts empty and a current thread is never null, so until it is set every task
        // goes through the queue.
        if (Thread.currentThread() == threadRef.get()) {
            r.run();
        } else {
            executor.execute(r);
        }
    }

}
