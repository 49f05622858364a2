/*
 * Protobuf message class on Tink's shaded runtime that carries an int version and a ParamsProto
 * params, declared as fields 1 and 2. Instances come from newBuilder, from parseFrom or from the
 * shared DEFAULT_INSTANCE. The j method dispatches on an ordinal and returns a builder, the
 * parser, a ProtoMessageInfo naming the backing fields, or a fresh instance.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

public final class VersionedParams extends com.google.crypto.tink.shaded.protobuf.n<VersionedParams, VersionedParams.Builder> implements ProtoMessageOrBuilder {
    public static final int PARAMS_FIELD_NUMBER = 2;
    /**
     * Created lazily by j and marked volatile, so the double-checked locking there publishes a
     * fully built parser to other threads.
     */
    private static volatile ProtoParser<VersionedParams> PARSER;
    /**
     * Bit 1 records that params_ was set; setParams turns it on.
     */
    private int bitField0_;
    private ParamsProto params_;
    private int version_;
    /**
     * Declared before the static block, so it is already constructed when it is passed to n.y
     * there.
     */
    private static final VersionedParams DEFAULT_INSTANCE = new VersionedParams();
    public static final int VERSION_FIELD_NUMBER = 1;

    static {
        com.google.crypto.tink.shaded.protobuf.n.y(VersionedParams.class, DEFAULT_INSTANCE);
    }

    public static VersionedParams getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final void setParams(ParamsProto params) {
        this.params_ = params;
        this.bitField0_ |= 1;
    }

    public static VersionedParams.Builder newBuilder() {
        return (VersionedParams.Builder) DEFAULT_INSTANCE.i();
    }

    public static VersionedParams parseFrom(ProtoBytes bytes, com.google.crypto.tink.shaded.protobuf.i registry) throws InvalidProtocolBufferException {
        return com.google.crypto.tink.shaded.protobuf.n.v(DEFAULT_INSTANCE, bytes, registry);
    }

    public static ProtoParser<VersionedParams> parser() {
        return DEFAULT_INSTANCE.m();
    }

    /**
     * An unset params_ reads as ParamsProto's default instance instead of null.
     */
    public final ParamsProto getParams() {
        ParamsProto params = this.params_;
        return params == null ? ParamsProto.getDefaultInstance() : params;
    }

    /**
     * Zero on a freshly constructed instance.
     */
    public final int getVersion() {
        return this.version_;
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.n getDefaultInstanceForType() {
        return l();
    }

    /**
     * Ordinal 0 returns the byte 1, 2 the field-name table, 3 a new empty message, 4 a new
     * Builder, 5 the shared default and 6 the parser.
     */
    @Override
    public final Object j(com.google.crypto.tink.shaded.protobuf.n.f method) {
        int ordinal = method.ordinal();
        if (ordinal != 0) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    if (ordinal != 4) {
                        if (ordinal != 5) {
                            if (ordinal == 6) {
                                ProtoParser<VersionedParams> parser = PARSER;
                                // Double-checked locking: the fast path returns the cached parser
                                // without taking the lock, and the recheck under the class lock
                                // ensures only one parser is ever created.
                                if (parser == null) {
                                    ProtoParser created;
                                    synchronized (VersionedParams.class) {
                                        created = PARSER;
                                        if (created == null) {
                                            created = new com.google.crypto.tink.shaded.protobuf.n.b<>();
                                            PARSER = created;
                                        }
                                    }
                                    return created;
                                }
                                return parser;
                            }
                            throw null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new VersionedParams.Builder();
                }
                return new VersionedParams();
            }
            return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"bitField0_", "version_", "params_"});
        }
        return (byte) 1;
    }

    @Override
    public final com.google.crypto.tink.shaded.protobuf.n.a newBuilderForType() {
        return s();
    }

    public static final class Builder extends com.google.crypto.tink.shaded.protobuf.n.a<VersionedParams, VersionedParams.Builder> implements ProtoMessageOrBuilder {
        /**
         * Every builder starts from the shared default instance.
         */
        public Builder() {
            super(VersionedParams.getDefaultInstance());
        }

        @Override
        public final com.google.crypto.tink.shaded.protobuf.n getDefaultInstanceForType() {
            return a;
        }

        @Override
        public final com.google.crypto.tink.shaded.protobuf.n u() {
            return c();
        }
    }
}
