/*
 * A fragment that fans its lifecycle events out to callbacks stored by key in a LifecycleManager.
 * addCallback stores a callback and getCallback looks one up by name and casts it to the requested
 * type. Each lifecycle override runs the fragment's own handling first, then records a stage
 * number in the manager, then invokes every stored callback. onCreate and onSaveInstanceState hand
 * their Bundle to the manager's restore and save methods.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.WeakHashMap;

/**
 * The Fragment that hosts {@link LifecycleCallback LifecycleCallbacks} and forwards its lifecycle
 * calls to them.
 */
public final class LifecycleDelegateFragment extends Fragment implements CallbackHost {
    /**
     * Keys are held weakly, so an entry can disappear once nothing else references its key.
     */
    public static final WeakHashMap registry = new WeakHashMap<>();
    public final LifecycleManager lifecycleCallbacks = new LifecycleManager();

    @Override // unnamed.CallbackHost
    public final void addCallback(
            String key, LifecycleCallback callback) {
        lifecycleCallbacks.addCallback(key, callback);
    }

    @Override // unnamed.CallbackHost
    public final LifecycleCallback getCallback(
            Class type, String name) {
        // Returns null when no callback is stored under the name, and throws ClassCastException
        // when the stored one is not of the requested type.
        return (LifecycleCallback) type.cast(lifecycleCallbacks.callbacks.get(name));
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // The fragment's own dump is written first, then each callback writes with the same prefix
        // and writer.
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) lifecycleCallbacks.callbacks.values()) {
            lifecycleCallback.dump(prefix, fd, writer, args);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every callback receives each result whatever its request code, so each callback must
        // filter for the codes it owns.
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) lifecycleCallbacks.callbacks.values()) {
            lifecycleCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation savedInstanceState is null, so restore must accept a missing bundle.
        lifecycleCallbacks.restore(savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        LifecycleManager delegate = lifecycleCallbacks;

        // The stage is set before the loop, so the manager already shows the destroyed stage, 5,
        // while callbacks run.
        delegate.state = 5;
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) delegate.callbacks.values()) {
            lifecycleCallback.onDestroy();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        LifecycleManager delegate = lifecycleCallbacks;

        // Resume is recorded as 3, between start (2) and stop (4).
        delegate.state = 3;
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) delegate.callbacks.values()) {
            lifecycleCallback.onResume();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleCallbacks.save(outState);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onStart() {
        super.onStart();
        LifecycleManager delegate = lifecycleCallbacks;

        // Start is recorded as 2, the lowest stage these overrides set.
        delegate.state = 2;
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) delegate.callbacks.values()) {
            lifecycleCallback.onStart();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void onStop() {
        super.onStop();
        LifecycleManager delegate = lifecycleCallbacks;

        // Stop is recorded as 4, after resume (3) and before destroy (5).
        delegate.state = 4;
        for (LifecycleCallback lifecycleCallback : (Collection<LifecycleCallback>) delegate.callbacks.values()) {
            lifecycleCallback.onStop();
        }
    }
}
