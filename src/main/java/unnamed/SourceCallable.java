/*
 * Runs a ModelTask's processor on one TaskInput inside a trace scope and returns the TaskResult.
 * The scope is begun before processing and closed on both success and failure.
 */
package unnamed;

import com.google.mlkit.common.MlKitException;

import java.util.HashMap;
import java.util.concurrent.Callable;

public final class SourceCallable implements Callable {
    public final ModelTask source;
    public final TaskInput request;

    public SourceCallable(ModelTask source, TaskInput request) {
        this.source = source;
        this.request = request;
    }

    @Override
    public final Object call() throws MlKitException {
        ModelTaskBase task = this.source;
        TaskInput input = this.request;
        HashMap scopes = TraceScope.SCOPES;
        TraceSetup.ensureInitialized();
        int level = TraceLevel.CURRENT;
        TraceSetup.ensureInitialized();
        TraceScope scope;
        // Uses the default scope, or one cached in TraceScope.SCOPES under a fixed key that is
        // created and stored on first use so later calls share it.
        if (!Boolean.parseBoolean("")) {
            scope = TraceDefaults.SCOPE;
        } else {
            HashMap namedScopes = TraceScope.SCOPES;
            if (namedScopes.get("") == null) {
                TraceScope created = new TraceScope("");
                namedScopes.put("", created);
            }

            scope = (TraceScope) namedScopes.get("");
        }

        scope.begin();

        TaskResult result;
        try {
            result = task.processor.process(input);
        } catch (Throwable error) {
            // On failure the scope is still closed. A close error is attached as suppressed
            // through reflection, any failure of that reflection is dropped, and the original
            // error is rethrown.
            try {
                scope.close();
            } catch (Throwable closeError) {
                try {
                    Object[] args = new Object[]{closeError};
                    Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(error, args);
                } catch (Exception ignored) {
                }
            }

            throw error;
        }

        scope.close();
        return result;
    }
}
