/*
 * Groups unrelated static helpers with one instance that serves several callback interfaces. The
 * static methods wrap Health Connect record accessors and builders, build IllegalArgumentException
 * messages, copy maps into read-only views and release resources according to their runtime type.
 * The instance methods log a message count, parse a parameter rollout from JSON, create an Ed25519
 * signer and forward a target to a receiver. Checked failures are rethrown without being declared,
 * through sneakyThrow.
 */
package unnamed;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.health.connect.datatypes.BasalMetabolicRateRecord;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.FloorsClimbedRecord;
import android.health.connect.datatypes.MenstruationPeriodRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.MindfulnessSessionRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.net.http.QuicException;
import android.util.JsonReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class RolloutHelpers implements ValueConsumer, JsonParser.Decoder, TaskHandler.Callback, PurchasesListener, Dispatchable.Forwarder {
    /**
     * Returns the builder from setZoneOffset so calls can be chained.
     */
    public static BasalMetabolicRateRecord.Builder withZoneOffset(BasalMetabolicRateRecord.Builder builder, ZoneOffset zoneOffset) {
        return builder.setZoneOffset(zoneOffset);
    }

    /**
     * Unchecked cast; a value of any other type throws ClassCastException.
     */
    public static TotalCaloriesBurnedRecord asTotalCaloriesBurnedRecord(Object value) {
        return (TotalCaloriesBurnedRecord) value;
    }

    public static Instant distanceEndTime(DistanceRecord distanceRecord) {
        return distanceRecord.getEndTime();
    }

    public static Instant menstruationEndTime(MenstruationPeriodRecord menstruationPeriodRecord) {
        return menstruationPeriodRecord.getEndTime();
    }

    public static Instant mindfulnessStartTime(MindfulnessSessionRecord mindfulnessSessionRecord) {
        return mindfulnessSessionRecord.getStartTime();
    }

    /**
     * The copy is taken before wrapping, so later changes to the argument don't show in the
     * result, and the result rejects writes with UnsupportedOperationException.
     */
    public static Map unmodifiableCopy(HashMap map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }

    /**
     * Never returns normally. The message is prefix followed directly by value with no separator,
     * e.g. "bad size " and 5 give "bad size 5".
     */
    public static void throwIllegalArgument(int value, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    public static void closeResource(Cursor cursor) {
        // Chooses the action by runtime type. An AutoCloseable is closed, an ExecutorService is
        // shut down, a TypedArray is recycled, and a MediaMetadataRetriever or MediaDrm is
        // released. Null or any other type goes to CloseErrors.unsupported, since instanceof is
        // false for null.
        try {
            if (cursor instanceof AutoCloseable) {
                cursor.close();
                return;
            }
            if (cursor instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) cursor;
                // The common ForkJoinPool is left running; other executors are shut down and then
                // awaited.
                if (executorService != ForkJoinPool.commonPool()) {
                    boolean isTerminated = executorService.isTerminated();
                    if (!isTerminated) {
                        executorService.shutdown();
                        boolean interrupted = false;
                        // Waits in one-day slices until the executor terminates. The first
                        // interrupt escalates to shutdownNow, later ones are ignored, and the loop
                        // keeps waiting either way.
                        while (!isTerminated) {
                            try {
                                isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                            } catch (InterruptedException unused) {
                                if (!interrupted) {
                                    executorService.shutdownNow();
                                    interrupted = true;
                                }
                            }
                        }
                        // The swallowed interrupt is restored on the thread only after the
                        // executor has terminated.
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if (cursor instanceof TypedArray) {
                ((TypedArray) cursor).recycle();
                return;
            }
            if (cursor instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) cursor).release();
                return;
            } else if ((Object) cursor instanceof MediaDrm) {
                ((MediaDrm) (Object) cursor).release();
                return;
            } else {
                CloseErrors.unsupported();
                return;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves this method unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Message is prefix, then the three values, then lastChar cast to a char, with no separators.
     */
    public static void throwIllegalArgumentFormatted(String prefix, Object first, Object second, Object third, int lastChar) {
        // For example, prefix "x=", values 1, 2, 3 and lastChar 41 give "x=123)".
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(second).append(third).append((char) lastChar).toString());
    }

    /**
     * instanceof is false for null, so null gives false; the same holds for isFloorsClimbedRecord.
     */
    public static boolean isQuicException(Object value) {
        return value instanceof QuicException;
    }

    public static Object[] createValuesArray(Metadata metadata, Instant instant, Instant instant2, Energy energy) {
        // The array order is metadata, first instant, second instant, energy.
        return new Object[]{metadata, instant, instant2, energy};
    }

    public static boolean isFloorsClimbedRecord(Object value) {
        return value instanceof FloorsClimbedRecord;
    }

    @Override
    public final void onPurchasesResult(com.android.billingclient.api.d result, List list) {
    }

    @Override
    public final void accept(Object result) {
        // A result of any other type fails here with ClassCastException; with 3 messages the log
        // reads "Successfully fetched 3 messages from backend".
        MessagesResponse response = (MessagesResponse) result;
        DebugLog.log("Successfully fetched " + response.getMessages().size() + " messages from backend");
    }

    @Override
    public final Object readFromJson(JsonReader jsonReader) throws IOException {
        // Reads one JSON object. Keys may come in any order, unknown keys are skipped, and a
        // repeated key overwrites the earlier value.
        ParameterRollout.Builder builder = new ParameterRollout.Builder();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            nextName.getClass();
            switch (nextName) {
                case "parameterKey":
                    // JsonReader.nextString also accepts a number token and returns its text, so a
                    // numeric value here is taken as a string.
                    String parameterKey = jsonReader.nextString();
                    if (parameterKey == null) {
                        NullValueErrors.raise("Null parameterKey");
                        return null;
                    }
                    builder.parameterKey = parameterKey;
                    break;
                case "rolloutVariant":
                    // rolloutVariant is a nested object whose rolloutId and variantId may appear
                    // in any order; any other inner key is skipped.
                    jsonReader.beginObject();
                    String rolloutId = null;
                    String variantId = null;
                    while (jsonReader.hasNext()) {
                        String innerName = jsonReader.nextName();
                        innerName.getClass();
                        if (innerName.equals("variantId")) {
                            variantId = jsonReader.nextString();
                            if (variantId == null) {
                                NullValueErrors.raise("Null variantId");
                                return null;
                            }
                        } else if (!innerName.equals("rolloutId")) {
                            jsonReader.skipValue();
                        } else {
                            rolloutId = jsonReader.nextString();
                            if (rolloutId == null) {
                                NullValueErrors.raise("Null rolloutId");
                                return null;
                            }
                        }
                    }
                    jsonReader.endObject();
                    // Both ids are required, and the message lists each one that is missing; with
                    // neither present, the appended text is " rolloutId variantId".
                    if (rolloutId == null || variantId == null) {
                        StringBuilder missing = new StringBuilder();
                        if (rolloutId == null) {
                            missing.append(" rolloutId");
                        }
                        if (variantId == null) {
                            missing.append(" variantId");
                        }
                        MissingPropertyErrors.raise(StringConcat.concat("Missing required properties:", missing));
                        return null;
                    }
                    builder.rolloutVariant = new RolloutVariant(rolloutId, variantId);
                    break;
                case "parameterValue":
                    String parameterValue = jsonReader.nextString();
                    if (parameterValue == null) {
                        NullValueErrors.raise("Null parameterValue");
                        return null;
                    }
                    builder.parameterValue = parameterValue;
                    break;
                case "templateVersion":
                    // Setting bit 1 of setFlags records that templateVersion was present.
                    builder.templateVersion = jsonReader.nextLong();
                    builder.setFlags |= 1;
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return builder.build();
    }

    @Override
    public final Object signEd25519(CryptoPrimitive cryptoPrimitive) {
        try {
            // The input must be a SigningPrivateKey; any other type fails with ClassCastException,
            // which is rethrown unchanged.
            SigningPrivateKey privateKey = (SigningPrivateKey) cryptoPrimitive;
            FipsUtil.Compatibility compatibility = FipsUtil.Compatibility.ALGORITHM_NOT_FIPS;
            // While compatibility allows it, a signer from NativeSigners is tried first. A
            // GeneralSecurityException from that call switches to Ed25519Signer.
            if (compatibility.isCompatible()) {
                try {
                    return NativeSigners.create(privateKey);
                } catch (GeneralSecurityException unused) {
                    byte[] keyBytes = ((KeyBytes) privateKey.secret.bytes).toByteArray();
                    privateKey.getPublicKey().serialize();
                    privateKey.publicKey.parameters.variant.equals(EcdsaKeySpec.Variant.ALTERNATE);
                    Ed25519Signer signer = new Ed25519Signer();
                    if (compatibility.isCompatible()) {
                        // The fallback accepts only a 32-byte private key; any other length goes
                        // to KeyChecks.fail.
                        if (keyBytes.length != 32) {
                            KeyChecks.fail("Given private key's length is not 32");
                            throw null;
                        }
                        Ed25519Math.derivePublicPoint(Ed25519Math.expandSecret(keyBytes)).toBytes();
                        return signer;
                    }
                    CompositeAdapter.throwSecurityException("Can not use Ed25519 in FIPS-mode.");
                    throw null;
                }
            }
            // When isCompatible is false, no signer is made and the FIPS-mode message is passed to
            // CompositeAdapter.throwSecurityException.
            CompositeAdapter.throwSecurityException("Can not use Ed25519 in FIPS-mode.");
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void forwardTo(Dispatchable.Receiver receiver, Dispatchable target) {
        receiver.receive(target);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
        // treats that path as ending.
        throw (T) thrown;
    }
}
