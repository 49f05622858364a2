/*
 * Callback that handles an iterator of items for a TypedKey, given a ProcessSink.
 */
package unnamed;

import java.util.Iterator;

public interface ItemProcessor {
    void process(TypedKey key, Iterator items, ProcessSink sink);
}
