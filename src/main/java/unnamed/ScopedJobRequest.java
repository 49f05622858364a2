/*
 * A job request that passes params, constraints, flag and count to its base and also holds the
 * given dispatcher.
 */
package unnamed;

public final class ScopedJobRequest extends ScopedJobBase
{
    public final JobDispatcher dispatcher;
    
    public ScopedJobRequest(final JobDispatcher dispatcher, final WorkerParams params, final Constraint[] constraints, final boolean b, final int n) {
        super(params, constraints, b, n);
        this.dispatcher = dispatcher;
    }
}
