package unnamed;

import java.util.List;

/**
 * The "internal.appMetadata" function: returns the supplied application metadata, or an empty
 * result if the supplier throws.
 */
public final class AppMetadataFunction extends BaseFunction {
    public final MetadataProvider metadataSupplier;

    public AppMetadataFunction(MetadataProvider metadataProvider) {
        super("internal.appMetadata");
        this.metadataSupplier = metadataProvider;
    }

    @Override // unnamed.BaseFunction
    public final FunctionResult call(FunctionContext ctx, List args) {
        // Any exception from the supplier, checked or unchecked, becomes EMPTY; the arguments are
        // ignored.
        try {
            return ResultFactory.wrap(this.metadataSupplier.call());
        } catch (Exception unused) {
            return FunctionResult.EMPTY;
        }
    }
}
