/*
 * Exposes one shared encoder instance. Its static block builds a field descriptor from three
 * nested field tags numbered 1, 2 and 3, using the AnnotationMaps and FieldTags helpers.
 */
package unnamed;

import java.io.IOException;

public final class NoOpEncoder implements ProtoEncoder {
    public static final NoOpEncoder INSTANCE = new NoOpEncoder();

    static {
        SharedHelpers.build(AnnotationMaps.put(ProtoField.class,
                FieldTags.tagged(AnnotationMaps.put(ProtoField.class,
                        FieldTags.tagged(AnnotationMaps.put(ProtoField.class, new FieldTag(1)), 2)), 3)));
    }

    @Override
    public final void encode(Object data, Object writer) throws IOException {
        // The cast fails with ClassCastException when data is not an EncodedMessage.
        EncodedMessage message = (EncodedMessage) data;
        throw null;
    }
}
