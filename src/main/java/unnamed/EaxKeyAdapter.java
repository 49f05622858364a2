/*
 * Combines small static helpers with the adapter methods that turn AES-EAX key data into keys and
 * primitives. The helpers map integer codes, read Health Connect record fields, set builder
 * options and throw exceptions. parseKey checks the type URL and version, then builds AesEaxParams
 * from the key length, IV size, default tag size and output prefix variant. It returns a key
 * message holding the secret and the ID requirement. createPrimitive reads a key request's record,
 * looks up its template, parses the record value and wraps the resulting cipher together with the
 * request's key bytes. The other interface methods create an empty deque, return a scheduled
 * executor and log failures.
 */
package unnamed;

import android.health.connect.datatypes.BodyFatRecord;
import android.health.connect.datatypes.BodyWaterMassRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.PowerRecord;
import android.health.connect.datatypes.StepsCadenceRecord;
import android.health.connect.datatypes.WheelchairPushesRecord;
import android.health.connect.datatypes.units.Mass;
import android.net.http.DnsOptions;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.concurrent.ExecutorsRegistrar;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.cookie.MalformedCookieException;

/**
 * Declares no fields, so calls share no state and one instance can serve every interface role.
 */
public final class EaxKeyAdapter implements OnFailureListener, KeyTypeHandler, InstanceFactory, ValueConverter, TaskHandler.Callback {
    // Maps 0..8 and 20..22 onto the consecutive codes 1..12; anything else gives 0.
    public static int mapIntToCode(int value) {
        // Each nested test peels off one value, so mapIntToCode(5) returns 6 and mapIntToCode(21)
        // reaches the switch and returns 11, while 9 or -1 return 0.
        if (value != 0) {
            if (value != 1) {
                if (value != 2) {
                    if (value != 3) {
                        if (value != 4) {
                            if (value != 5) {
                                if (value != 6) {
                                    if (value != 7) {
                                        if (value != 8) {
                                            switch (value) {
                                                case 20:
                                                    return 10;
                                                case 21:
                                                    return 11;
                                                case 22:
                                                    return 12;
                                                default:
                                                    return 0;
                                            }
                                        }
                                        return 9;
                                    }
                                    return 8;
                                }
                                return 7;
                            }
                            return 6;
                        }
                        return 5;
                    }
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    // Inverse of mapIntToCode for the codes 1..12.
    public static byte mapCodeToByte(int code) {
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 20;
            case 11:
                return 21;
            case 12:
                return 22;
            default:
                // throw null raises a NullPointerException for any code outside 1..12, including
                // the 0 that mapIntToCode returns, so only mapped values round-trip.
                throw null;
        }
    }

    public static PowerRecord.Builder withStartZoneOffset(PowerRecord.Builder builder, ZoneOffset startZoneOffset) {
        // Returns the builder that setStartZoneOffset returns, so calls can be chained.
        return builder.setStartZoneOffset(startZoneOffset);
    }

    public static PowerRecord asPowerRecord(Object value) {
        // An object of another type causes a ClassCastException, while null passes through
        // unchanged.
        return (PowerRecord)value;
    }

    public static Mass asMass(Object value) {
        return (Mass)value;
    }

    public static DnsOptions.StaleDnsOptions.Builder withFreshLookupTimeout(DnsOptions.StaleDnsOptions.Builder builder, Duration timeout) {
        return builder.setFreshLookupTimeout(timeout);
    }

    public static Instant getRmssdTime(HeartRateVariabilityRmssdRecord record) {
        return record.getTime();
    }

    public static Instant getSampleTime(StepsCadenceRecord.StepsCadenceRecordSample sample) {
        return sample.getTime();
    }

    public static ZoneOffset getBodyFatZoneOffset(BodyFatRecord record) {
        return record.getZoneOffset();
    }

    public static ZoneOffset getEndZoneOffset(WheelchairPushesRecord record) {
        return record.getEndZoneOffset();
    }

    public static void throwNoSuchElement() {
        throw new NoSuchElementException();
    }

    public static void throwIoException(Object value, String message) throws IOException {
        // The message comes first and the value is appended after it; append(Object) writes "null"
        // for a null value.
        throw new IOException(new StringBuilder(message).append(value).toString());
    }

    public static void throwMalformedCookie(Object value, String message) throws MalformedCookieException {
        // Unlike throwIoException, a null value raises a NullPointerException from toString()
        // before the cookie exception is built; the value is followed by a closing quote.
        throw new MalformedCookieException(new StringBuilder(message).append(value.toString()).append("'")
                .toString());
    }

    public static boolean isWaterMassRecord(Object value) {
        return value instanceof BodyWaterMassRecord;
    }

    public static String describeUploadStatus(int status) {
        switch (status) {
            case 1:
                // Any status outside 1..12 reaches the default branch and throws a
                // NullPointerException instead of returning a label.
                return "CLIENT_UPLOAD_ELIGIBILITY_UNKNOWN";
            case 2:
                return "CLIENT_UPLOAD_ELIGIBLE";
            case 3:
                return "MEASUREMENT_SERVICE_NOT_ENABLED";
            case 4:
                return "ANDROID_TOO_OLD";
            case 5:
                return "NON_PLAY_MODE";
            case 6:
                return "SDK_TOO_OLD";
            case 7:
                return "MISSING_JOB_SCHEDULER";
            case 8:
                return "NOT_ENABLED_IN_MANIFEST";
            case 9:
                return "CLIENT_FLAG_OFF";
            case 10:
                return "SERVICE_FLAG_OFF";
            case 11:
                return "PINNED_TO_SERVICE_UPLOAD";
            case 12:
                return "MISSING_SGTM_SERVER_URL";
            default:
                throw null;
        }
    }

    @Override
    public Object createQueue() {
        // Each call returns a new, empty ArrayDeque, and ArrayDeque rejects null elements.
        return new ArrayDeque<>();
    }

    @Override
    public Object createPrimitive(CryptoPrimitive keyMsg) throws GeneralSecurityException {
        KeyRequest keyRequest = (KeyRequest) keyMsg;
        KeyRecord keyData = keyRequest.keyRecord;
        String typeUrl = keyData.typeUrl;
        KeyValueBytes byteString = keyData.value;
        // The template comes from the registry entry for the record's type URL, while the key
        // bytes are read separately from the request.
        KeyTemplateInfo template = KeyTemplateRegistry.lookup(typeUrl).getTemplate();
        byte[] defaultBytes = AesEaxCipher.DEFAULT_BYTES;
        KeyTemplateBuilder keyTemplate;
        try {
            // The record value is parsed as protobuf, and a malformed value is rethrown as
            // GeneralSecurityException so callers handle one exception type.
            keyTemplate = KeyTemplateBuilder.parseFrom(ByteUtil.toByteString(byteString), com.google.crypto.tink.shaded.protobuf.i.a());
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException(e);
        }
        AesEaxCipher aesEaxCipher = new AesEaxCipher(keyTemplate, template);
        KeyBytes keyBytes = keyRequest.keyBytes;
        // Pairs the cipher with the request's key bytes as a byte array.
        return new AesEaxPrimitiveWrapper(aesEaxCipher, keyBytes.toBytes());
    }

    @Override
    public Object createExecutor(SessionDataSource handler) {
        // The handler argument is ignored, and the cast fails with ClassCastException if the
        // stored object is not a ScheduledExecutorService.
        return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
    }

    @Override
    public CryptoPrimitive parseKey(KeySerialization keySerialization) throws GeneralSecurityException {
        KeyWrapper keySerializationWrapper = (KeyWrapper) keySerialization;
        if (!keySerializationWrapper.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
            // The type URL is checked before any parsing, and null is returned if fail returns
            // normally.
            SecurityChecks.fail("Wrong type URL in call to AesEaxProtoSerialization.parseKey");
            return null;
        }
        try {
            AesEaxKeyProto keyProto = AesEaxKeyProto.parseFrom(keySerializationWrapper.value, com.google.crypto.tink.shaded.protobuf.i.a());
            // Any version other than 0 is refused before parameters are built.
            if (keyProto.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }
            AesEaxParams.Builder keyFormatBuilder = AesEaxParams.builder();
            // The key size is the length of the stored key value, so a 16-byte value gives 16,
            // with no separate size field consulted.
            keyFormatBuilder.setKeySizeBytes(keyProto.getKeyValue().size());
            keyFormatBuilder.setIvSizeBytes(keyProto.getParams().getIvSize());
            keyFormatBuilder.setDefaultTagSize();
            // The variant depends only on the serialization's output prefix type and not on the
            // proto contents.
            keyFormatBuilder.variant = VariantMapper.toVariant(keySerializationWrapper.outputPrefixType);
            AesEaxParams params = keyFormatBuilder.build();
            AesEaxKeyMsg.Builder keyBuilder = new AesEaxKeyMsg.Builder();
            // The material and ID requirement are cleared first, so the builder holds only the
            // values set below when build runs.
            keyBuilder.keyMaterial = null;
            keyBuilder.idRequirement = null;
            keyBuilder.parameters = params;
            byte[] secret = keyProto.getKeyValue().toByteArray();
            SecretWrapper secretWrapper = new SecretWrapper(KeyBytes.copyFrom(secret));
            keyBuilder.keyMaterial = secretWrapper;
            // The ID requirement comes from the serialization wrapper, not from the parsed proto.
            keyBuilder.idRequirement = keySerializationWrapper.idRequirement;
            return keyBuilder.build();
        } catch (InvalidProtocolBufferException e) {
            // Protobuf parse errors go to throwSecurityException, and null is returned only if
            // that call returns.
            CompositeAdapter.throwSecurityException("Parsing AesEaxcKey failed");
            return null;
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Logs at error level with both the exception text and its stack trace, and does not
        // rethrow.
        Log.e("Rou", "Integrity6: " + e.toString(), e);
    }
}
