package unnamed;

/**
 * Static registrations for AES-GCM keys: a factory that pairs AesGcmKeyHolder with KeyTemplate and
 * a PrimitiveBuilder, and a legacy manager for the AES-GCM key type URL with symmetric material
 * parsed by AesGcmKeyProto. It also holds parameter and key serializers, plus a flag marking the
 * algorithm as requiring BoringCrypto.
 */
public final class TinkKeyRegistration {
  public static final PrimitiveFactory AES_GCM_KEY_MANAGER =
      new PrimitiveFactory(
          AesGcmKeyHolder.class,
          KeyTemplate.class,
          new PrimitiveBuilder());

  public static final LegacyKeyManager AES_GCM_KEY_TYPE =
      new LegacyKeyManager<KeyTemplate>(
          "type.googleapis.com/google.crypto.tink.AesGcmKey",
          KeyTemplate.class,
          KeyType.MaterialType.SYMMETRIC,
          AesGcmKeyProto.parser());

  public static final AesGcmParametersSerializer AES_GCM_PARAMETERS_SERIALIZER =
      new AesGcmParametersSerializer();

  public static final AesGcmKeySerializer AES_GCM_KEY_SERIALIZER = new AesGcmKeySerializer();

  public static final FipsUtil.AlgorithmCompatibility boringCryptoFlag =
      FipsUtil.AlgorithmCompatibility.ALGORITHM_REQUIRES_BORINGCRYPTO;
}
