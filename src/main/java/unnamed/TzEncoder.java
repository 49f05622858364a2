package unnamed;

import java.io.IOException;

public final class TzEncoder implements ProtoEncoder {
    public static final TzEncoder INSTANCE = new TzEncoder();

    static {
        Class<ProtoTag> firstClass = ProtoTag.class;
        Class<ProtoTag> secondClass = ProtoTag.class;
        FieldDescriptors.build(TagProperties.with(ProtoTag.class, TagChain.next(TagProperties.with(secondClass, TagChain.next(TagProperties.with(firstClass, new ProtoTagValue(1)), 2)), 3)));
    }

    @Override
    public final void encode(Object rawObject, Object rawWriter) throws IOException {
        TzMessage message = (TzMessage) rawObject;
        throw null;
    }
}
