/*
 * Message type with one shared default instance, which is registered with BaseMessage when the
 * class loads.
 */
package unnamed;

public final class DefaultMessage extends BaseMessage implements DynamicMethod {
    private static final DefaultMessage DEFAULT_INSTANCE = new DefaultMessage();
    private int value;
    private int bitField0_;
    private MessageField field;

    @Override
    public final Object dynamicMethod(int which) {
        // Dispatches on which minus one: 1 gives the byte 1, 3 gives message info, 4 a fresh
        // instance, 5 a wrapper and 6 the default; any other value throws.
        switch (which - 1) {
            case 0: return (byte) 1;
            case 2:
                Object[] objs = new Object[]{"", "", FieldTypes.FIELD_TYPE, ""};
                return new MessageInfo(DEFAULT_INSTANCE, "", objs);
            case 3: return new DefaultMessage();
            case 4: return new InstanceWrapper(DEFAULT_INSTANCE);
            case 5: return DEFAULT_INSTANCE;
            default: throw null;
        }
    }

    static {
        BaseMessage.registerDefaultInstance(DefaultMessage.class, DEFAULT_INSTANCE);
    }
}
