/*
 * Singleton ProtoEncoder for AyMessage values. Its static initializer builds field descriptors
 * once at class load, wrapping FieldTag properties around FieldTagValue(1) and a FieldChain.next
 * step with 2.
 */
package unnamed;

import java.io.IOException;

public final class AyEncoder implements ProtoEncoder {
    public static final AyEncoder INSTANCE = new AyEncoder();

    static {
        FieldDescriptors.build(FieldProperties.with(FieldTag.class, FieldChain.next(FieldProperties.with(FieldTag.class, new FieldTagValue(1)), 2)));
    }

    @Override
    public final void encode(Object rawObject, Object rawWriter) throws IOException {
        AyMessage message = (AyMessage) rawObject;
        throw null;
    }
}
