/*
 * Singleton ProtoEncoder for PxMessage values. Its static initializer builds field descriptors
 * once, nesting FieldTag properties three levels deep around FieldTagValue(1), with
 * FieldChain.next steps for 2 and 3.
 */
package unnamed;

import java.io.IOException;

public final class PxEncoder implements ProtoEncoder {
    public static final PxEncoder INSTANCE = new PxEncoder();

    static {
        FieldDescriptors.build(FieldProperties.with(FieldTag.class, FieldChain.next(FieldProperties.with(FieldTag.class, FieldChain.next(FieldProperties.with(FieldTag.class, new FieldTagValue(1)), 2)), 3)));
    }

    @Override
    public final void encode(Object rawObject, Object rawWriter) throws IOException {
        PxMessage message = (PxMessage) rawObject;
        throw null;
    }
}
