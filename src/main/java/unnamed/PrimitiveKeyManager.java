/*
 * Key manager whose getPrimitive hands each key to the supplied factory and returns the result,
 * while the key bytes go to the superclass constructor.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class PrimitiveKeyManager extends KeyTypeManagerAdapter<bz4> {
    public final Factory keyFactory;

    public PrimitiveKeyManager(KeyBytes keyBytes, Factory keyFactory) {
        super(keyBytes);
        this.keyFactory = keyFactory;
    }

    @Override
    public final CryptoPrimitive getPrimitive(bz4 key) throws GeneralSecurityException {
        return keyFactory.create(key);
    }
}
