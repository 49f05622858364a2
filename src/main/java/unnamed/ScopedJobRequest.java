package unnamed;

public final class ScopedJobRequest extends ScopedJobBase
{
    public final JobDispatcher dispatcher;
    
    /**
     * Everything except the dispatcher is handed to the base class unchanged.
     */
    public ScopedJobRequest(final JobDispatcher dispatcher, final WorkerParams params, final Constraint[] array, final boolean b, final int n) {
        super(params, array, b, n);
        this.dispatcher = dispatcher;
    }
}
