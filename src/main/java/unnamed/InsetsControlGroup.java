/*
 * Claims a list of InsetsConsumer objects for one group and listens to an InsetsTracker.
 * activeCount counts the animations that have started and not yet ended. Each consumer belongs to
 * at most one group, recorded in its group field.
 */
package unnamed;

import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.List;

public final class InsetsControlGroup implements InsetsTracker.Listener {
    public final ArrayList<InsetsConsumer> controllers = new ArrayList<>();
    public final InsetsTracker host;
    public int activeCount;
    public boolean started;

    /**
     * The first pass claims each consumer and throws IllegalStateException if one already has a
     * group; consumers earlier in the list stay claimed. The second pass only touches each entry.
     * The group registers with host only if not already listed, and then receives host's current
     * start and end insets and onPrepare at once.
     */
    public InsetsControlGroup(InsetsTracker host, ArrayList list) {
        attachControllers(list, false);
        attachControllers(list, true);
        ArrayList<InsetsTracker.Listener> listeners = host.listeners;
        if (!listeners.contains(this)) {
            listeners.add(this);
            onInsetsChanged(host.startInsets, host.endInsets);
            onPrepare();
        }
        this.host = host;
    }

    @Override
    public final void onAnimationEnd() {
        // Only ends that follow starts matter. After two starts, the first end leaves 1 and the
        // second reaches 0 and touches the last controller. An end at count 0 drops the count to
        // -1 and does nothing else.
        int count = this.activeCount;
        boolean wasActive = count > 0;
        int remaining = count - 1;
        this.activeCount = remaining;
        if (wasActive && remaining == 0) {
            ArrayList<InsetsConsumer> controllers = this.controllers;
            int last = controllers.size() - 1;
            if (last >= 0) {
                controllers.get(last).getClass();
            }
        }
    }

    @Override
    public final void onAnimationStart() {
        this.activeCount++;
    }

    @Override
    public final void onPrepare() {
        ArrayList<InsetsConsumer> controllers = this.controllers;
        for (int index = controllers.size() - 1; index >= 0; index--) {
            controllers.get(index).getClass();
        }
    }

    @Override
    public final void onCancel() {
        ArrayList<InsetsConsumer> controllers = this.controllers;
        for (int index = controllers.size() - 1; index >= 0; index--) {
            controllers.get(index).getClass();
        }
    }

    @Override
    public final void onInsetsChanged(Insets startInsets, Insets endInsets) {
        ArrayList<InsetsConsumer> controllers = this.controllers;
        int last = controllers.size() - 1;
        if (last >= 0) {
            controllers.get(last).getClass();
        }
    }

    public final void attachControllers(List<InsetsConsumer> list, boolean secondPass) {
        int size = list.size();
        for (int index = 0; index < size; index++) {
            InsetsConsumer consumer = list.get(index);
            consumer.getClass();
            if (!secondPass) {
                InsetsControlGroup owner = consumer.group;
                if (owner != null) {
                    throw new IllegalStateException(consumer + " is already controlled by " + owner);
                }
                consumer.group = this;
                this.controllers.add(consumer);
            }
        }
    }
}
