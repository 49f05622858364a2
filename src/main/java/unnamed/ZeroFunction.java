/*
 * Named function whose evaluate ignores its context and arguments and always returns the number
 * 0.0.
 */
package unnamed;

import java.util.List;

public final class ZeroFunction extends BaseFunction {
    @Override
    public final FunctionResult evaluate(FunctionContext ctx, List args) {
        return new NumberResult(0.0);
    }

    public ZeroFunction(String name) {
        super(name);
    }
}
