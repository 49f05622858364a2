/*
 * On task failure, writes the timestamp captured at construction into the tracker's shared
 * lastFailureTime, not the time the failure arrived.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureTimestampListener implements OnFailureListener {
    public final TimestampTracker owner;
    public final long timestamp;

    public FailureTimestampListener(TimestampTracker tracker, long time) {
        this.owner = tracker;
        this.timestamp = time;
    }

    @Override
    public final void onFailure(Exception exc) {
        this.owner.lastFailureTime.set(this.timestamp);
    }
}
