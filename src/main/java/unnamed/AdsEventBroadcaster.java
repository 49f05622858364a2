/*
 * Sends broadcast events for every entry of the inherited payloads map. Each of the three handlers
 * walks each key/payload entry, wraps it in a keyed event of its own kind, and launches a
 * BroadcastRequest in the inherited scope on the shared DispatcherHolder dispatcher. There is one
 * launch per entry, so an empty map launches nothing. Each handler returns UnitResult.INSTANCE
 * without waiting for the launched work.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public final class AdsEventBroadcaster extends BroadcastBase implements BroadcastHandler {
    @Override
    public final Object broadcastFirst(FirstBroadcastEvent source) {
        Set set = ((Map) payloads).entrySet();
        for (Object item : set) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            AdPayload payload = (AdPayload) entry.getValue();
            // The byte tag 1 marks this event as the first kind; broadcastSecond passes 2, and the
            // third event type takes no tag.
            dramerex.KeyedFirstEvent event = new dramerex.KeyedFirstEvent(key, payload, null, (byte) 1);
            // scope and payloads come from BroadcastBase and are set through the constructor
            // below. Both are cast on every pass, so they must be an AdsScope and a Map of String
            // to AdPayload.
            AdsScope scp = (AdsScope) scope;
            dramerex.BroadcastRequest req = new dramerex.BroadcastRequest(event, null);
            CoroutineLauncher.launch(scp, DispatcherHolder.dispatcher, null, req, 2);
        }
        return UnitResult.INSTANCE;
    }

    @Override
    public final UnitResult broadcastSecond(BroadcastEvent source) {
        Set set = ((Map) payloads).entrySet();
        for (Object item : set) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            AdPayload payload = (AdPayload) entry.getValue();
            dramerex.KeyedSecondEvent event = new dramerex.KeyedSecondEvent(key, payload, null, (byte) 2);
            AdsScope scp = (AdsScope) scope;
            dramerex.BroadcastRequest req = new dramerex.BroadcastRequest(event, null);
            CoroutineLauncher.launch(scp, DispatcherHolder.dispatcher, null, req, 2);
        }
        return UnitResult.INSTANCE;
    }

    @Override
    public final UnitResult broadcastThird(BroadcastEvent source) {
        Set set = ((Map) payloads).entrySet();
        for (Object item : set) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            AdPayload payload = (AdPayload) entry.getValue();
            dramerex.KeyedThirdEvent event = new dramerex.KeyedThirdEvent(key, payload, null);
            AdsScope scp = (AdsScope) scope;
            dramerex.BroadcastRequest req = new dramerex.BroadcastRequest(event, null);
            CoroutineLauncher.launch(scp, DispatcherHolder.dispatcher, null, req, 2);
        }
        return UnitResult.INSTANCE;
    }

    public AdsEventBroadcaster(AdsScope scope, Map map, dramerex.BroadcastJob caller) {
        super(scope, map, caller);
    }
}
