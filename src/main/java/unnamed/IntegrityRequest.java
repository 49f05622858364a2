/*
 * JSON model with one field marked for serialization, the integrity token. Its set and clone
 * overrides only cast the superclass result to narrow the return type.
 */
package unnamed;

public final class IntegrityRequest extends JsonModel {

    @JsonField
    private String integrityToken;

    public final void setIntegrityToken(String integrityToken) {
        this.integrityToken = integrityToken;
    }

    @Override
    public final IntegrityRequest set(String fieldName, Object value) {
        return (IntegrityRequest) super.set(fieldName, value);
    }

    @Override
    public final IntegrityRequest clone() {
        return (IntegrityRequest) super.clone();
    }

}
