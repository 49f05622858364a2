/*
 * Clears a frame layout and fills it with a view that a remote delegate from the host produces.
 * attachView copies the saved state into a fresh bundle and calls the remote createAdView with the
 * wrapped inflater and parent. It then copies any changes back into savedState before adding the
 * unwrapped view.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Objects;

/**
 * Replaces the container's content with a view created by the remote delegate.
 */
public final class FragmentHostView implements DeferredOperation {
    public final FrameLayout container;
    public final LayoutInflater inflater;
    public final ViewGroup parent;
    public final Bundle savedState;
    public final RemoteViewHost host;

    public FragmentHostView(RemoteViewHost host, FrameLayout frameLayout, LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.container = frameLayout;
        this.inflater = layoutInflater;
        this.parent = viewGroup;
        this.savedState = bundle;
        // Fails at construction on a null host rather than later inside attachView.
        Objects.requireNonNull(host);
        this.host = host;
    }

    @Override
    public final int getPageCount() {
        return 2;
    }

    @Override
    public final void attachView() {
        // Cleared first, so on a RemoteException the container is left empty rather than showing
        // an earlier view.
        this.container.removeAllViews();
        RemoteDelegateWrapper wrapper = this.host.delegateWrapper;
        RemoteObjectHandle viewHandle;
        try {
            Bundle remoteState = new Bundle();
            BundleUtils.copyBundle(this.savedState, remoteState);
            StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
            // Lift all thread restrictions while the remote view is created
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
            try {
                viewHandle = wrapper.remote.createAdView(new WrappedObject<>(this.inflater), new WrappedObject<>(this.parent), remoteState);
            } finally {
                // Restored in finally so the relaxed policy never outlives the remote call, even
                // when that call throws.
                StrictMode.setThreadPolicy(threadPolicy);
            }
            BundleUtils.copyBundle(remoteState, this.savedState);
        } catch (RemoteException e) {
            ErrorReporter.report(e);
            return;
        }
        this.container.addView((View) WrappedObject.unwrap(viewHandle));
    }
}
