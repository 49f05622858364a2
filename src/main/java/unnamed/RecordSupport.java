/*
 * Gathers unrelated helpers behind one class that implements four callback interfaces. Static
 * helpers map numbered values, join strings, wrap Health Connect record accessors and throw
 * assertion errors. Instance methods fetch an AES-GCM-SIV cipher, log write failures, build KMS
 * envelope key data, list gRPC name resolver provider classes, and turn a fetch result into a
 * completed task. The class has no fields, so each method can be called alone and in any order.
 */
package unnamed;

import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.BoneMassRecord;
import android.health.connect.datatypes.CyclingPedalingCadenceRecord;
import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.MenstruationPeriodRecord;
import android.health.connect.datatypes.SexualActivityRecord;
import android.health.connect.datatypes.WeightRecord;
import android.util.Log;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public final class RecordSupport implements ValueConsumer, SuccessContinuation, ListenerAdapter.Serializer, ValueSupplier {
    /**
     * Maps 1 to 7 onto 0 to 6 by stepping down one; for example, 3 gives 2. A value of 8 first
     * calls dramerex.yh1.a() and then throws, and any value outside 1 to 8 also throws.
     */
    public static final int _getNumber(int value) {
        int number;
        if (value == 8) {
            dramerex.yh1.a();
            throw null;
        } else {
            switch (value) {
                case 1:
                    number = 0;
                    break;
                case 2:
                    number = 1;
                    break;
                case 3:
                    number = 2;
                    break;
                case 4:
                    number = 3;
                    break;
                case 5:
                    number = 4;
                    break;
                case 6:
                    number = 5;
                    break;
                case 7:
                    number = 6;
                    break;
                case 8:
                    number = -1;
                    break;
                default:
                    throw null;
            }
        }

        return number;
    }

    /**
     * Same scheme over 1 to 10: 1 to 9 become 0 to 8, while 10 (after dramerex.yh1.a()) and every
     * other value end in a throw.
     */
    public static final int _getNumber$1(int value) {
        int number;
        if (value == 10) {
            dramerex.yh1.a();
            throw null;
        } else {
            switch (value) {
                case 1:
                    number = 0;
                    break;
                case 2:
                    number = 1;
                    break;
                case 3:
                    number = 2;
                    break;
                case 4:
                    number = 3;
                    break;
                case 5:
                    number = 4;
                    break;
                case 6:
                    number = 5;
                    break;
                case 7:
                    number = 6;
                    break;
                case 8:
                    number = 7;
                    break;
                case 9:
                    number = 8;
                    break;
                case 10:
                    number = -1;
                    break;
                default:
                    throw null;
            }
        }

        return number;
    }

    /**
     * Turns both failure shapes into GeneralSecurityException: a null cipher from
     * AesGcmSivCiphers.CIPHER, and an IllegalStateException from its get(), which is kept as the
     * cause.
     */
    public Cipher getCipher() throws GeneralSecurityException {
        try {
            Cipher cipher = (Cipher)AesGcmSivCiphers.CIPHER.get();
            if (cipher == null) {
                throw new GeneralSecurityException("AES GCM SIV cipher is invalid.");
            } else {
                return cipher;
            }
        } catch (IllegalStateException e) {
            throw new GeneralSecurityException("AES GCM SIV cipher is not available or is invalid.", e);
        }
    }

    @Override
    public void accept(Object error) {
        Log.e("FIAM.Headless", "Rate limiter client write failure");
    }

    /**
     * Serializes the request's parameters as KmsEnvelopeKeyProto bytes. It wraps them with the
     * fixed key type, REMOTE material, an output prefix derived from the parameters' variant, and
     * the request's id requirement. A primitive that is not a KeyRequest fails the cast.
     */
    @Override
    public KeyWrapper createKey(CryptoPrimitive primitive) throws GeneralSecurityException {
        KeyRequest request = (KeyRequest) primitive;
        com.google.crypto.tink.shaded.protobuf.n.a builder = KmsEnvelopeKeyProto.newBuilder();
        KmsEnvelopeParamsProto params = KmsEnvelopeProtoConverter.toParamsProto(request.parameters);
        builder.e();
        ((KmsEnvelopeKeyProto) builder.b_3).setParams(params);
        ProtoBytes.Literal keyBytes = ((KmsEnvelopeKeyProto) builder.b()).toByteString();
        return KeyWrapper.create("type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey", keyBytes, KeyDataProto.MaterialType.REMOTE, KmsEnvelopeProtoConverter.toPrefixType(request.parameters.variant), request.idRequirement);
    }

    @Override
    public Object get() {
        Logger logger = io.grpc.n.d;
        ArrayList providers = new ArrayList();

        Class intentProvider;
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            boolean available = DnsResolverProvider.available;
            providers.add(DnsResolverProvider.class);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "Unable to find DNS NameResolver", e);
        }

        try {
            intentProvider = Class.forName("io.grpc.binder.internal.IntentNameResolverProvider");
            providers.add(intentProvider);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "Unable to find IntentNameResolverProvider", e);
        }

        return Collections.unmodifiableList(providers);
    }

    @Override
    public Task then(Object result) {
        com.google.firebase.remoteconfig.internal.c.a fetchResponse = (com.google.firebase.remoteconfig.internal.c.a) result;
        return Tasks.forResult(null);
    }

    /**
     * Places value between prefix and suffix; for example, (42, "id=", ";") gives "id=42;".
     */
    public static StringBuilder buildString(long value, String prefix, String suffix) {

        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /**
     * This and the following static helpers are single-call pass-throughs to the platform Health
     * Connect record types and builders. Each either casts an Object or returns one getter or
     * setter result unchanged.
     */
    public static Instant getStartTime(ActiveCaloriesBurnedRecord record) {

        return record.getStartTime();
    }

    public static SexualActivityRecord castToSexualActivity(Object record) {

        return (SexualActivityRecord) record;
    }

    public static MenstruationPeriodRecord.Builder setStartZoneOffset(MenstruationPeriodRecord.Builder builder, ZoneOffset offset) {

        return builder.setStartZoneOffset(offset);
    }

    public static CyclingPedalingCadenceRecord castToCyclingRecord(Object record) {

        return (CyclingPedalingCadenceRecord) record;
    }

    public static Instant getEndTime(HydrationRecord record) {

        return record.getEndTime();
    }

    public static ZoneOffset getBoneMassZoneOffset(BoneMassRecord record) {

        return record.getZoneOffset();
    }

    public static ZoneOffset getWeightZoneOffset(WeightRecord record) {

        return record.getZoneOffset();
    }

    /**
     * Always throws an AssertionError carrying detail and never returns normally.
     */
    public static void throwAssertion(Object detail) {
        throw new AssertionError(detail);
    }
}
