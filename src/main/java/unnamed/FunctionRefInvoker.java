/*
 * Callable function reference of arity one that passes its single argument through to
 * ReferenceTarget.apply.
 */
package unnamed;

public final class FunctionRefInvoker extends FunctionReferenceBase implements UnaryFunction {
    public FunctionRefInvoker(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object p1) {
        // The argument must be a ReferenceInput, or a ClassCastException is thrown before apply
        // runs.
        ReferenceInput input = (ReferenceInput) p1;
        return ReferenceTarget.apply(input);
    }
}
