/*
 * Wraps a measurement listener so it can be registered as an event listener stub. Each event is
 * passed unchanged to the wrapped listener, and the identity hash is the wrapped listener's, so
 * two wrappers of one listener hash alike.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

public final class AppMeasurementListenerAdapter extends EventListenerStub {
    public final MeasurementListener listener;

    public AppMeasurementListenerAdapter(AppMeasurementSdk.a listener) {
        this.listener = listener;
    }

    @Override
    public final int identityHashCode() {
        return System.identityHashCode(this.listener);
    }

    @Override
    public final void onEvent(String origin, String name, Bundle bundle, long timestamp) {
        ((MeasurementEventSink) this.listener).onEvent(origin, name, bundle, timestamp);
    }
}
