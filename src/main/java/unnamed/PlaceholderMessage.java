package unnamed;

public final class PlaceholderMessage extends WrapperBase implements MessageAccessor {
    public PlaceholderMessage() {
        super(unsupported());
    }

    public PlaceholderMessage(WrappedMessage message) {
        super(message);
    }

    // The no-argument constructor always fails before the base class is initialized
    private static WrappedMessage unsupported() {
        throw null;
    }
}
