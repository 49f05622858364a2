package unnamed;

import java.io.IOException;

public final class ProtoRegistration implements ProtoEncoder {
    public static final ProtoRegistration INSTANCE = new ProtoRegistration();

    static {
        Class<EncodedType> first = EncodedType.class;
        Class<EncodedType> second = EncodedType.class;
        Class<EncodedType> third = EncodedType.class;
        Class<EncodedType> fourth = EncodedType.class;
        BindingRegistry.register(ClassBindings.bind(EncodedType.class, BindingChains.next(ClassBindings.bind(fourth, BindingChains.next(ClassBindings.bind(third, BindingChains.next(ClassBindings.bind(second, BindingChains.next(ClassBindings.bind(first, new BindingNode(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        EncodedRecord record = (EncodedRecord) obj;
        throw null;
    }
}
