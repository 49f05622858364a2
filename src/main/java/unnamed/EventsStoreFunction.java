/*
 * Function object bound to a SessionReplayInternal receiver. invoke casts its argument to a List,
 * passes it to storeEventsForSessionInBackgroundQueue and returns UnitResult.INSTANCE.
 */
package unnamed;

import com.amplitude.android.sessionreplay.SessionReplayInternal;

import java.util.List;

public final class EventsStoreFunction extends BoundFunctionReference implements Transform {
    @Override
    public final Object invoke(Object arg) {
        List events = (List) arg;
        ((SessionReplayInternal)this.receiver).storeEventsForSessionInBackgroundQueue(events);
        return UnitResult.INSTANCE;
    }

    public EventsStoreFunction(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
