/*
 * Builds an AES key object from an AesKeyParams template. The size is checked first, and then the
 * builder is filled with the params, the optional id requirement and two secrets sized by keySize
 * and params.secondarySize.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class AesKeyCreator implements KeyCreator {
  @Override
  public CryptoPrimitive createKey(KeyTemplateSpec spec, Integer idRequirement)
      throws GeneralSecurityException {
    // The spec must be an AesKeyParams; any other KeyTemplateSpec fails here with a
    // ClassCastException.
    AesKeyParams params = (AesKeyParams) spec;
    int keySize = params.keySize;
    // Only 16 and 32 pass, so a size of 24 is rejected.
    if (keySize != 16 && keySize != 32) {
      CompositeAdapter.throwSecurityException("AES key size must be 16 or 32 bytes");
      return null;
    }

    AesGcmKeyFormat.Builder keyFormatBuilder = new AesGcmKeyFormat.Builder();
    keyFormatBuilder.keyBytes = null;
    keyFormatBuilder.secondaryBytes = null;
    keyFormatBuilder.params = params;
    keyFormatBuilder.idRequirement = idRequirement;
    keyFormatBuilder.keyBytes = SecretWrapper.ofSize(keySize);
    keyFormatBuilder.secondaryBytes = SecretWrapper.ofSize(params.secondarySize);

    return keyFormatBuilder.build();
  }
}
