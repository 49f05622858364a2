/*
 * Exposes a shared singleton encoder. Loading the class runs a static block that registers five
 * nested EncodedType bindings with BindingRegistry, built from alternating bind and next calls
 * around a BindingNode.
 */
package unnamed;

import java.io.IOException;

public final class ProtoRegistration implements ProtoEncoder {
    public static final ProtoRegistration INSTANCE = new ProtoRegistration();

    static {
        BindingRegistry.register(ClassBindings.bind(EncodedType.class, BindingChains.next(ClassBindings.bind(EncodedType.class, BindingChains.next(ClassBindings.bind(EncodedType.class, BindingChains.next(ClassBindings.bind(EncodedType.class, BindingChains.next(ClassBindings.bind(EncodedType.class, new BindingNode(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void encode(Object data, Object writer) throws IOException {
        EncodedRecord record = (EncodedRecord) data;
        throw null;
    }
}
