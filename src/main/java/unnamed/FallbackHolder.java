package unnamed;

public final class FallbackHolder extends ValueHolder implements HolderType {
    /**
     * This constructor always throws; only the HeldValue constructor produces instances.
     */
    public FallbackHolder() {
        if (true) {
            throw null;
        }
        super(null);
    }

    public FallbackHolder(HeldValue value) {
        super(value);
    }
}
