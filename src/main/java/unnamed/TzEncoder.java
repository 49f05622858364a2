/*
 * Singleton ProtoEncoder for TzMessage values. Its static initializer builds field descriptors
 * once, nesting ProtoTag properties three levels deep around ProtoTagValue(1), with TagChain.next
 * steps for 2 and 3.
 */
package unnamed;

import java.io.IOException;

public final class TzEncoder implements ProtoEncoder {
    public static final TzEncoder INSTANCE = new TzEncoder();

    static {
        FieldDescriptors.build(TagProperties.with(ProtoTag.class, TagChain.next(TagProperties.with(ProtoTag.class, TagChain.next(TagProperties.with(ProtoTag.class, new ProtoTagValue(1)), 2)), 3)));
    }

    @Override
    public final void encode(Object rawObject, Object rawWriter) throws IOException {
        TzMessage message = (TzMessage) rawObject;
        throw null;
    }
}
