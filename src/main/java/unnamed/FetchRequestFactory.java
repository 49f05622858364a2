/*
 * Builds fetch requests that cover everything up to the clock's current time. It produces the
 * async fetch result by chaining a read of stored FetchResult data onto whatever cachedTask holds.
 * cachedTask starts as CompletedResults.EMPTY.
 */
package unnamed;

public final class FetchRequestFactory {
    public static final FetchResult defaultInstance = FetchResult.getDefaultInstance();
    public AsyncResult<FetchResult> cachedTask = (AsyncResult<FetchResult>) (AsyncResult) CompletedResults.EMPTY;
    public final ResponseStore client;
    public final TimeSource clock;

    public FetchRequestFactory(ResponseStore client, TimeSource clock) {
        this.client = client;
        this.clock = clock;
    }

    public final AsyncResult<FetchResult> getOrFetchTask() {
        AsyncResult<FetchResult> cached = this.cachedTask;
        ReadTask readTask = this.client.read(FetchResult.parser());
        ResultCallback callback = new ResultCallback(this, (byte) 3);
        DirectExecutors.Direct executor = DirectExecutors.DIRECT;
        // Each call chains onto the value cachedTask has at that moment, and every stage runs on
        // the direct executor.
        AsyncResult chained = cached.then(new ChainedTask<>(readTask, callback, executor));
        return new ChainedTask<>(chained, executor, new ResultHandler(this, (byte) 5));
    }

    public final FetchRequest buildRequest() {
        com.google.protobuf.n.a builder = FetchRequest.newBuilder();
        builder.n();
        ((FetchRequest) builder.b).setStartTime(0L);
        // The window starts at 0 and ends at the clock's reading; for example, a reading of 5000
        // gives start 0 and end 5000.
        long now = this.clock.now();
        builder.n();
        ((FetchRequest) builder.b).setEndTime(now);
        return (FetchRequest) builder.l();
    }
}
