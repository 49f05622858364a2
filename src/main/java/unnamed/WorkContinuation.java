/*
 * Groups work requests to be enqueued under the KEEP policy and collects each request's id string,
 * in list order, into both ids and allIds. The enqueued flag and the operation start unset.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class WorkContinuation extends WorkContinuationBase {
    public static final String TAG;
    public final List<? extends WorkRequestSpec> work;
    public final WorkManagerImpl workManagerImpl;
    public final ArrayList ids;
    public final ArrayList allIds;
    
    public final ExistingWorkPolicy existingWorkPolicy;
    public boolean enqueued;
    
    public WorkOperation operation;
    
    static {
        TAG = Logger2.tag("WorkContinuationImpl");
    }
    
    public WorkContinuation(final WorkManagerImpl workManagerImpl, final List<? extends WorkRequestSpec> work) {
        this.workManagerImpl = workManagerImpl;
        this.existingWorkPolicy = ExistingWorkPolicy.KEEP;
        this.work = work;
        // allIds is presized to the request count, and both lists start out holding the same ids.
        this.allIds = new ArrayList<>(work.size());
        this.ids = new ArrayList<>();
        for (int i = 0; i < work.size(); ++i) {
            final String id = work.get(i).id.toString();
            this.allIds.add(id);
            this.ids.add(id);
        }
    }
    
    /**
     * Always returns an empty set, and the getClass call throws NullPointerException when the
     * argument is null.
     */
    public static HashSet createIdSet(final WorkContinuation workContinuation) {
        final HashSet set = new HashSet();
        workContinuation.getClass();
        return set;
    }
    
    // Not usable: always throws.
    public WorkContinuation() {
        throw null;
    }
    
}
