/*
 * Abstract read-only view of a snapshot: subclasses supply its trigger, events, priority, name,
 * state, and start and end times.
 */
package unnamed;

import java.util.List;

public abstract class AbstractSnapshot {
    public abstract Trigger getTrigger();

    public abstract List<Event> getEvents();

    public abstract Integer getPriority();

    public abstract String getName();

    public abstract SnapshotState getState();

    public abstract long getStartTime();

    public abstract long getEndTime();
}
