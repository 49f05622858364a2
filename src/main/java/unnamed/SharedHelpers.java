/*
 * A collection of stateless static helpers plus two interface implementations. The statics map
 * small indices to one-based numbers, combine hashes, build annotation sets, forward to Health
 * Connect and DNS option builders, build strings, and throw exceptions with concatenated messages.
 * As a parameter parser it turns a serialized KMS AEAD key template into parameters, and as a
 * primitive factory it returns one shared default instance.
 */
package unnamed;

import android.health.connect.datatypes.BodyTemperatureRecord;
import android.health.connect.datatypes.BoneMassRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.RespiratoryRateRecord;
import android.health.connect.datatypes.SkinTemperatureRecord;
import android.health.connect.datatypes.WheelchairPushesRecord;
import android.net.http.DnsOptions;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.concurrent.ExecutorsRegistrar;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public final class SharedHelpers
    implements PrimitiveFactory, ParameterParsers.ParameterParser {

  /**
   * Maps 0 through 13 to 1 through 14, so 5 gives 6. Any other input, including negatives and
   * values of 14 or more, gives 0.
   */
  public static int toOneBased(int zeroBased) {
    switch (zeroBased) {
      case 0:
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 4;
      case 4:
        return 5;
      case 5:
        return 6;
      case 6:
        return 7;
      case 7:
        return 8;
      case 8:
        return 9;
      case 9:
        return 10;
      case 10:
        return 11;
      case 11:
        return 12;
      case 12:
        return 13;
      case 13:
        return 14;
    }
    return 0;
  }

  /**
   * Adds initialId to the list's content hash and multiplies by seed, and int overflow wraps
   * silently. For example, an empty ArrayList hashes to 1, so initialId 2 and seed 3 give 9.
   */
  public static int hashCombine(ArrayList list, int initialId, int seed) {
    return (list.hashCode() + initialId) * seed;
  }

  /**
   * Puts value under the AttributeKey class in the builder's map, creating the map on first use
   * and replacing any earlier entry. This mutates the builder. The result pairs the builder's ids
   * with a read-only copy of the attributes, so later builder changes do not reach it.
   */
  public static AnnotationSet withAttribute(int value, AnnotationSet.AnnotationsBuilder builder) {
    IntegerAttribute attr = new IntegerAttribute(value);
    HashMap attributes = builder.attributes;
    if (attributes == null) {
      attributes = new HashMap<>();
      builder.attributes = attributes;
    }
    attributes.put(AttributeKey.class, attr);
    Map snapshot = builder.attributes;
    snapshot = (snapshot == null) ? Collections.EMPTY_MAP :
         Collections.unmodifiableMap(new HashMap<>(builder.attributes));
    return new AnnotationSet(builder.ids, snapshot);
  }

  /**
   * This helper and the next two only call the platform builder's setter and return whatever it
   * returns, so chaining behaves as it does with the setter.
   */
  public static HydrationRecord.Builder withEndZoneOffset(HydrationRecord.Builder builder, ZoneOffset endZoneOffset) {
    return builder.setEndZoneOffset(endZoneOffset);
  }

  public static WheelchairPushesRecord.Builder withStartZoneOffset(
      WheelchairPushesRecord.Builder builder,
      ZoneOffset startZoneOffset) {
    return builder.setStartZoneOffset(startZoneOffset);
  }

  public static DnsOptions.Builder withPersistHostCachePeriod(
      DnsOptions.Builder builder,
      Duration persistHostCachePeriod) {
    return builder.setPersistHostCachePeriod(persistHostCachePeriod);
  }

  /**
   * Appends to the caller's builder, which keeps the added text, and returns its whole contents
   * rather than only the new part. For example, sb holding "a" with prefix "b" and 'c' returns
   * "abc".
   */
  public static String appendChar(StringBuilder sb, String prefix, char c) {
    sb.append(prefix);
    sb.append(c);
    return sb.toString();
  }

  public static String appendBoolean(StringBuilder sb, boolean value, String suffix) {
    sb.append(value);
    sb.append(suffix);
    return sb.toString();
  }

  public static Instant getBodyTemperatureTime(BodyTemperatureRecord record) {
    return record.getTime();
  }

  public static Instant getSkinTemperatureEndTime(SkinTemperatureRecord record) {
    return record.getEndTime();
  }

  public static ZoneOffset getHeartRateZoneOffset(HeartRateVariabilityRmssdRecord record) {
    return record.getZoneOffset();
  }

  /**
   * Always throws. The message comes first, then value, which appears as "null" when null.
   */
  public static void failIllegalArgument(Object value, String message) {
    throw new IllegalArgumentException(new StringBuilder(message).append(value).toString());
  }

  /**
   * Always throws. The message is a plain concatenation of message, first and second with no
   * separators, so any spacing must come from the arguments.
   */
  public static void failAssertion(String message, Object first, Object second) {
    throw new AssertionError(new StringBuilder(message).append(first).append(second).toString());
  }

  /**
   * Always throws UnexpectedStateException and ends the message with ')'. For example, "f(", 1, ",
   * ", 2 gives "f(1, 2)".
   */
  public static void failWithArgs(String message, Object first, Object second, Object third) {
    throw new UnexpectedStateException(new StringBuilder(message).append(first).append(second)
        .append(third).append(')').toString());
  }

  public static void unmodifiableCopy(HashMap map) {
    Collections.unmodifiableMap(new HashMap<>(map));
  }

  public static void failIllegalState(String message, Object first, Object second) {
    throw new IllegalStateException(new StringBuilder(message).append(first).append(second).toString());
  }

  public static boolean isBoneMassRecord(Object value) {
    return value instanceof BoneMassRecord;
  }

  public static boolean isRespiratoryRateRecord(Object value) {
    return value instanceof RespiratoryRateRecord;
  }

/**
 * Rejects any template whose type URL is not the KMS AEAD key URL. It then parses the template
 * value as a KmsAeadKeyFormat and pairs its key URI with the variant derived from the output
 * prefix type. Malformed bytes surface as a GeneralSecurityException that wraps the parse error.
 */
@Override
  public KeyTemplateSpec parseParameters(SerializedParameters serialization) throws GeneralSecurityException {
     KeyTemplateBuilder template =serialization.keyTemplate;
      if(!template.getTypeUrl().equals("type.googleapis.com/google.crypto.tink.KmsAeadKey")){
         // always throws
         failIllegalArgument(template.getTypeUrl(),
                 "Wrong type URL in call to LegacyKmsAeadProtoSerialization.parseParameters: ");
      }
      KmsAeadKeyFormat format;
      try{
          format = KmsAeadKeyFormat.parseFrom(template.getValue(),
              ExtensionRegistryLite.getEmptyRegistry());
      }catch(InvalidProtocolBufferException e) {
          throw new GeneralSecurityException("Parsing KmsAeadKeyFormat failed: ",e);
      }
      String keyUri = format.getKeyUri();
      KmsAeadParameters.Variant variant = VariantConverter.toVariant(template.getOutputPrefixType());
      return new KmsAeadParameters(keyUri, variant);
  }

  /**
   * Ignores the executor context and returns the same shared default instance on every call.
   */
  @Override
  public Object getDefaultInstance(ExecutorContext executorContext) {
    // reading the field makes sure ExecutorsRegistrar is initialised
    LazyValue<ScheduledExecutorService> scheduler = ExecutorsRegistrar.a;
    return DefaultInstance.INSTANCE;
  }
}
