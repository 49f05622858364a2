/*
 * Gathers unrelated helpers into one class that implements several callback interfaces. The static
 * methods forward to Health Connect builders and records, throw checked or unchecked exceptions
 * with concatenated messages, look up a boolean mail property and box values into an array. The
 * instance methods hand JSON reading to JsonParser, pass a session data source to
 * FirebaseSessionsRegistrar, build Tink key templates and serialized keys, and answer a task
 * continuation with a fixed value. No state is kept, so any method can be called in any order.
 */
package unnamed;

import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.datatypes.BodyFatRecord;
import android.health.connect.datatypes.ElevationGainedRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.NutritionRecord;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.WeightRecord;
import android.util.JsonReader;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;
import com.sun.mail.util.PropUtil;

import cyralix.medlist.AccountsActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Properties;

public final class CompositeAdapter
        implements JsonParser.Reader, ResultAdapter.Serializer, Continuation, Converter, ListenerAdapter.Serializer {

    public static LocalTimeRangeFilter.Builder setStartTime(LocalTimeRangeFilter.Builder builder, LocalDateTime time) {
        return builder.setStartTime(time);
    }

    public static BodyFatRecord.Builder setZoneOffset(BodyFatRecord.Builder builder, ZoneOffset offset) {
        return builder.setZoneOffset(offset);
    }

    /**
     * Throws ClassCastException when the record is not a HeartRateRecord.
     */
    public static HeartRateRecord asHeartRateRecord(Object record) {
        return (HeartRateRecord) record;
    }

    /**
     * Elevation and nutrition records cover a time span, so their start offset is read; the
     * resting heart rate record carries a single zone offset.
     */
    public static ZoneOffset elevationStartZoneOffset(ElevationGainedRecord record) {
        return record.getStartZoneOffset();
    }

    public static ZoneOffset nutritionStartZoneOffset(NutritionRecord record) {
        return record.getStartZoneOffset();
    }

    public static ZoneOffset restingHeartRateZoneOffset(RestingHeartRateRecord record) {
        return record.getZoneOffset();
    }

    /**
     * Joining through an empty string turns nulls into "null" and adds no separator, so first "a"
     * and second 3 give the message "a3".
     */
    public static void throwIoException(Object first, Object second) throws IOException {
        throw new IOException("" + first + second);
    }

    public static void throwSecurityException(String message) throws GeneralSecurityException {
        throw new GeneralSecurityException(message);
    }

    /**
     * Parts are appended with no separators, so ("bad ", "x", 1, " y", 2) produces "bad x1 y2".
     */
    public static void throwIllegalArgument(String prefix, Object first, int firstValue, Object second, int secondValue) {
        String message = new StringBuilder(prefix).append(first).append(firstValue).append(second).append(secondValue).toString();
        throw new IllegalArgumentException(message);
    }

    /**
     * The property key is the three parts joined directly, so "mail.", "smtp" and ".auth" look up
     * "mail.smtp.auth", with defaultValue passed as the fallback.
     */
    public static boolean getBooleanProperty(String prefix, String middle, String suffix, Properties properties, boolean defaultValue) {
        return PropUtil.getBooleanProperty(properties, new StringBuilder(prefix).append(middle).append(suffix).toString(), defaultValue);
    }

    /**
     * Both doubles are boxed, giving a three-element array ordered as time, first, second.
     */
    public static Object[] toValues(Instant time, double first, double second) {
        return new Object[]{time, first, second};
    }

    public static boolean isWeightRecord(Object record) {
        return record instanceof WeightRecord;
    }

    @Override
    public Object parse(JsonReader reader) throws IOException {
        return JsonParser.read(reader);
    }

    @Override
    public Object convert(SessionDataSource dataSource) {
        return FirebaseSessionsRegistrar.a(dataSource);
    }

    @Override
    public KeysetHandle createKey(KeyTemplateSpec template) throws GeneralSecurityException {
        // Any other template type fails here with ClassCastException.
        EcdsaKeySpec spec = (EcdsaKeySpec) template;
        KeyTemplateBuilder.Builder builder = KeyTemplateBuilder.newBuilder();
        builder.setTypeUrl("type.googleapis.com/google.crypto.tink.Ed25519PrivateKey");
        builder.setValue(KeyGeneratorSpec.getDefaultInstance().g());
        // The output prefix comes from the spec's variant, so two specs that differ only in
        // variant yield different templates.
        builder.setOutputPrefix(KeyParamsSpec.VARIANTS.toProto(spec.variant));
        return KeysetHandle.create(builder.b());
    }

    @Override
    public KeyWrapper serializeKey(CryptoPrimitive primitive) throws GeneralSecurityException {
        // The raw key bytes are copied into a byte string, set on a SymmetricKeyProto, and the
        // built proto's value is then wrapped with the XChaCha20Poly1305 type URL.
        KeySpec key = (KeySpec) primitive;
        com.google.crypto.tink.shaded.protobuf.n.a builder = SymmetricKeyProto.newBuilder();
        byte[] raw = ((SecretBytes) key.keyBytes.value).toByteArray();
        ByteStringReader.Literal keyValue = ByteStringReader.copyFrom(raw, 0, raw.length);
        builder.e();
        ((SymmetricKeyProto) builder.b_3).setKeyValue(keyValue);
        ByteStringReader.Literal value = ((SymmetricKeyProto) builder.b()).g();
        OutputPrefix prefix = KeyIdGenerator.toOutputPrefix(key.parameters.variant);
        // The id requirement is passed through unchanged with the symmetric material type and the
        // variant-derived prefix.
        Integer idRequirement = key.idRequirement;
        return KeyWrapper.create("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key", value, KeyMaterial.Type.SYMMETRIC, prefix,
                idRequirement);
    }

    /**
     * The task is ignored and the boxed Integer -1 is always returned.
     */
    @Override
    public Object then(Task input) {
        return -1;
    }
}
