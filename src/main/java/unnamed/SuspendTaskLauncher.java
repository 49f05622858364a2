/*
 * A two-argument suspend block whose variant byte selects one of three actions on its receiver and
 * argument. Both create and invoke build a fresh instance with the same receiver, argument and
 * variant but the new completion. invoke then runs invokeSuspend on that instance at once with
 * UnitValue.INSTANCE. Variant 0 passes the string to the receiver's storage, variant 1 loads it as
 * a URL on the receiver, and any other variant starts a separate coroutine.
 */
package unnamed;

import com.amplitude.android.sessionreplay.SessionReplayInternal;

public final class SuspendTaskLauncher extends SuspendBlock
    implements BinaryFunction {
  public final Object argument;
  public final byte variant;
  public final Object receiver;

  public SuspendTaskLauncher(Object receiver, Object argument, Continuation completion, byte variant) {
    super(2, completion);
    this.variant = variant;
    this.receiver = receiver;
    this.argument = argument;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    // The casts in each branch require the receiver and argument types that the variant expects.
    // Any variant other than 0 or 1 is treated as 2.
    switch (variant) {
      case 0:
        return new SuspendTaskLauncher(
            ((SessionReplayInternal) receiver), ((String) argument), completion, (byte) 0);
      case 1:
        return new SuspendTaskLauncher(
            ((dramerex.r31) receiver), ((String) argument), completion, (byte) 1);
      default:
        return new SuspendTaskLauncher(
            ((CryptoPrimitive) receiver), ((LaunchPayload) argument), completion, (byte) 2);
    }
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    Continuation completion = (Continuation) continuation;
    switch (variant) {
      case 0:
        return new SuspendTaskLauncher(
            ((SessionReplayInternal) receiver), ((String) argument), completion, (byte) 0)
            .invokeSuspend(UnitValue.INSTANCE);
      case 1:
        return new SuspendTaskLauncher(
            ((dramerex.r31) receiver), ((String) argument), completion, (byte) 1)
            .invokeSuspend(UnitValue.INSTANCE);
      default:
        return new SuspendTaskLauncher(
            ((CryptoPrimitive) receiver), ((LaunchPayload) argument), completion, (byte) 2)
            .invokeSuspend(UnitValue.INSTANCE);
    }
  }

  @Override
  public final Object invokeSuspend(Object result) {
    switch (variant) {
      case 0:
        // Each branch checks the incoming result first, so a failed result throws before any side
        // effect runs.
        ResultChecks.throwOnFailure(result);
        ((SessionReplayInternal) receiver).storage.c(((String) argument));
        return UnitValue.INSTANCE;
      case 1:
        ResultChecks.throwOnFailure(result);
        ((dramerex.r31) receiver).loadUrl(((String) argument));
        return UnitValue.INSTANCE;
      default:
        ResultChecks.throwOnFailure(result);
        Object shared = dramerex.o21.f;
        LaunchDispatcher dispatcher = LaunchDispatcher.INSTANCE;
        ExecutionContext context = getContext();
        // The new scope is built from the dispatcher combined with the current context, minus the
        // rs3.b key, the interceptor key and the job key. Because the job is removed, the launched
        // block is not tied to this coroutine's job.
        CoroutineLauncher.launch(
            ScopeFactory.create(
                ExecutionContext.Combiner.INSTANCE
                    .combine(dispatcher, context)
                    .minusKey(dramerex.rs3.b)
                    .minusKey(InterceptorElement.Key.INSTANCE)
                    .minusKey(JobElement.Key.INSTANCE)),
            null, null,
            new dramerex.kx2(((CryptoPrimitive) receiver), ((LaunchPayload) argument), null), 3);
        return UnitValue.INSTANCE;
    }
  }
}
