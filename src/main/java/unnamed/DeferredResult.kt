package unnamed

class DeferredResult<T> : StateJob(true), CompletableResult<T> {

    override suspend fun await(): T = awaitResult() as T

    init {
      // Called with null, so this result has no parent job.
      initParent(null)
    }

    // Completes this result with the given exception.
    override fun completeExceptionally(e: Throwable): Boolean {
        return tryComplete(FailedCompletion(e, false))
    }
}
