/*
 * Represents a key as its parameters, secret key material, output prefix and optional ID
 * requirement, all fixed at construction. The nested Builder checks the pieces against each other.
 * It requires parameters and material, matches the material length to the parameters' key size,
 * and matches the presence of an ID requirement to what the parameters demand. It then derives the
 * output prefix from the parameters' variant before calling the constructor.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class AesGcmKeyHolder extends AeadKeyBase {
    public final GcmKeyParameters parameters;
    public final SecretKeyBytes keyMaterial;
    public final KeyBytes outputPrefix;
    /**
     * Null when the key has no ID requirement; build only allows null when the parameters report
     * that they need none.
     */
    public final Integer idRequirement;

    /**
     * Performs no checks, so a caller that bypasses Builder must supply a consistent prefix and ID
     * requirement itself.
     */
    public AesGcmKeyHolder(GcmKeyParameters parameters, SecretKeyBytes keyMaterial, KeyBytes outputPrefix, Integer idRequirement) {
        this.parameters = parameters;
        this.keyMaterial = keyMaterial;
        this.outputPrefix = outputPrefix;
        this.idRequirement = idRequirement;
    }

    @Override
    public final Integer getIdRequirement() {
        return this.idRequirement;
    }

    @Override
    public final KeyParameters getParameters() {
        return this.parameters;
    }

    @Override
    public final KeyBytes getOutputPrefix() {
        return this.outputPrefix;
    }

    public static final class Builder {
        public GcmKeyParameters parameters;
        public SecretKeyBytes keyMaterial;
        public Integer idRequirement;

        public final AesGcmKeyHolder build() throws GeneralSecurityException {
            GcmKeyParameters params = this.parameters;
            if (params != null) {
                SecretKeyBytes material = this.keyMaterial;
                if (material != null) {
                    // Example: parameters with keySizeBytes 16 and 32 bytes of material fall
                    // through to the key size mismatch error.
                    if (params.keySizeBytes == ((KeyBytes) material.value).bytes.length) {
                        if (params.hasIdRequirement() && this.idRequirement == null) {
                            CompositeAdapter.throwSecurityException("Cannot create key without ID requirement with parameters with ID requirement");
                            return null;
                        }
                        if (!this.parameters.hasIdRequirement() && this.idRequirement != null) {
                            CompositeAdapter.throwSecurityException("Cannot create key with ID requirement with parameters without ID requirement");
                            return null;
                        }
                        // UNPREFIXED gets the shared empty prefix, while the legacy and ID
                        // variants each build their prefix from idRequirement, which the two
                        // checks above have just compared with the parameters.
                        GcmKeyParameters.Variant variant = this.parameters.variant;
                        KeyBytes keyBytes;
                        if (variant == GcmKeyParameters.Variant.UNPREFIXED) {
                            keyBytes = OutputPrefixes.EMPTY;
                        } else if (variant == GcmKeyParameters.Variant.LEGACY_PREFIXED) {
                            keyBytes = OutputPrefixes.legacyPrefix(this.idRequirement);
                        } else {
                            // Any variant other than the three handled ones is reported through
                            // throwUnknown, with the variant added to the message.
                            if (variant != GcmKeyParameters.Variant.ID_PREFIXED) {
                                SecurityErrors.throwUnknown(this.parameters.variant, "Unknown AesGcmParameters.Variant: ");
                                return null;
                            }
                            keyBytes = OutputPrefixes.idPrefix(this.idRequirement);
                        }
                        return new AesGcmKeyHolder(this.parameters, this.keyMaterial, keyBytes, this.idRequirement);
                    }
                    CompositeAdapter.throwSecurityException("Key size mismatch");
                    return null;
                }
            }
            // Reached when either the parameters or the key material is null.
            CompositeAdapter.throwSecurityException("Cannot build without parameters and/or key material");
            return null;
        }
    }
}
