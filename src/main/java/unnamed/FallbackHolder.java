/*
 * A ValueHolder that also implements HolderType and passes its HeldValue up to the superclass
 * constructor.
 */
package unnamed;

public final class FallbackHolder extends ValueHolder implements HolderType {
    public FallbackHolder() {
        super(java.util.Objects.requireNonNull((HeldValue) null));
    }

    public FallbackHolder(HeldValue value) {
        super(value);
    }
}
