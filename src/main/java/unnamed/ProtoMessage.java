/*
 * Protobuf-lite style message with one shared default instance, which is registered with
 * LiteMessageBase when the class loads.
 */
package unnamed;

public final class ProtoMessage extends LiteMessageBase implements LiteMessageView {
    private static final ProtoMessage DEFAULT_INSTANCE;
    private int zzd;
    private int zze;
    private boolean zzf;
    private boolean zzg;
    private int zzh;
    private int zzi;
    private int zzj;

    static {
        ProtoMessage protoMessage = new ProtoMessage();
        DEFAULT_INSTANCE = protoMessage;
        LiteMessageBase.registerDefault(ProtoMessage.class, protoMessage);
    }

    @Override
    public final Object dispatch(int i) {
        // The selector is shifted down by one before matching, so dispatch(1) hits case 0 and
        // returns byte 1, and dispatch(6) returns the shared default instance; unmatched selectors
        // such as 2 throw NullPointerException.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", Logging.verifier, "", "", "", ProtoEnumSupport.verifier, "", ProtoEnumChecks.verifier, "", ProtoEnumRules.verifier});
            case 3:
                return new ProtoMessage();
            case 4:
                return new LiteMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
