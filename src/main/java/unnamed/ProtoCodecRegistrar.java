/*
 * A singleton encoder. Its static block builds, and does not keep, a copy of a one-entry
 * collection pairing FieldTag.class with a FieldTagValue of 1.
 */
package unnamed;

import java.io.IOException;

public final class ProtoCodecRegistrar implements ProtoEncoder {
    public static final ProtoCodecRegistrar INSTANCE = new ProtoCodecRegistrar();

    static {
        CollectionUtils.unmodifiableCopy(Entries.of(FieldTag.class, new FieldTagValue(1)));
    }

    @Override
    public final void encode(Object value, Object handle) throws IOException {
        ProtoMessage2 message = (ProtoMessage2) value;
        throw null;
    }
}
