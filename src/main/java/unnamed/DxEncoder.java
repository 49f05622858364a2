/*
 * Singleton ProtoEncoder for DxMessage values. Its static initializer builds field descriptors
 * once from FieldTag properties with FieldTagValue(1).
 */
package unnamed;

import java.io.IOException;

public final class DxEncoder implements ProtoEncoder {
    public static final DxEncoder INSTANCE = new DxEncoder();

    static {
        FieldDescriptors.build(FieldProperties.with(FieldTag.class, new FieldTagValue(1)));
    }

    @Override
    public final void encode(Object rawObject, Object rawWriter) throws IOException {
        DxMessage message = (DxMessage) rawObject;
        throw null;
    }
}
