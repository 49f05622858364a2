/*
 * Serves two roles, chosen by which method is used on its two untyped fields. As an
 * InstanceProvider, get() asks the source provider first and the target provider second, then
 * pairs the results as a ServicePair. As an OnCompleteListener, it treats source as an
 * IntegrityServiceConnector and target as a TaskCompletionSource, and drops that source from the
 * connector's pending set.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CompletionCleanup implements InstanceProvider, OnCompleteListener {
    public final Object source;
    public final Object target;

    public CompletionCleanup(Object source, Object target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public Object get() {
        DependencyProvider targetProvider = (DependencyProvider)this.target;
        Object first = ((DependencyProvider)this.source).get();
        Object second = targetProvider.get();
        return new ServicePair((PrimaryService)first, (SecondaryService)second);
    }

    @Override
    public void onComplete(Task task) {
        IntegrityServiceConnector connector = (IntegrityServiceConnector)this.source;
        TaskCompletionSource completionSource = (TaskCompletionSource)this.target;
        // Holds the connector's own lock, the same one completeTask takes when it edits
        // pendingTasks.
        synchronized(connector.lock) {
            connector.pendingTasks.remove(completionSource);
        }
    }

    /**
     * Fills the same two fields from the opposite parameter order, so the stored types must match
     * whichever method later casts them.
     */
    public CompletionCleanup(TargetProvider target, SourceProvider source) {
        this.target = target;
        this.source = source;
    }
}
