/*
 * Runs one of two jobs chosen by mode and rethrows anything they throw unchanged, checked or not.
 * Mode 0 builds a SessionReplaySnapshot from a SessionReplayMapper's fields. Any other mode calls
 * a() on the target between opening a scope and closing it, and converts a failure into another
 * exception type before it leaves.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.TimeoutCancellationException;

public final class ProtectedInvoker extends LambdaBase implements Producer {
    public final byte mode;
    public final Object target;

    public ProtectedInvoker(Object target, byte mode) {
        super(0);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        try {
            // default is written first but matches only modes other than 0; case 0 returns the
            // snapshot.
            switch (mode) {
                default:
                    dramerex.ao2 invoker = (dramerex.ao2) target;
                    dramerex.g83 tracer = invoker.e_3;
                    dramerex.s11 eventName = dramerex.s11.CUI_NAME_USER_CLOSED_PIP_AD;
                    TraceOrigin origin = TraceOrigin.DEFAULT;
                    dramerex.ks3 traceContext = invoker.f;
                    UnitValue result;
                    // The scope's source depends on whether hs3.b().a is null. If it is, g83.a
                    // gets the tracer, event name, origin and traceContext; otherwise hs3.a gets
                    // the event name, origin and true. Both branches then treat errors the same
                    // way.
                    if (dramerex.hs3.b().a == null) {
                        dramerex.rr3 scope = dramerex.g83.a(tracer, eventName, origin, traceContext);
                        try {
                            invoker.a();
                            result = UnitValue.INSTANCE;
                        } catch (Throwable error) {
                            // scope.b always sees the error first. A PassThroughException leaves
                            // unchanged without reaching scope.a, and every other error except a
                            // cancellation goes to scope.a. TimeoutCancellationException is tested
                            // before CancellationException because it is a subclass, so a timeout
                            // becomes i21 and any other cancellation becomes wz0. A w01 passes
                            // through unchanged, and anything else is wrapped in b01.
                            try {
                                scope.b(error);
                                if (error instanceof PassThroughException) {
                                    throw error;
                                }
                                if (!(error instanceof TimeoutCancellationException) && !(error instanceof CancellationException)) {
                                    scope.a(error);
                                }
                                if (error instanceof TimeoutCancellationException) {
                                    throw new dramerex.i21((TimeoutCancellationException) error);
                                }
                                if (error instanceof CancellationException) {
                                    throw new dramerex.wz0((CancellationException) error);
                                }
                                if (error instanceof dramerex.w01) {
                                    throw error;
                                }
                                throw new dramerex.b01(error);
                            } catch (Throwable failure) {
                                try {
                                    throw failure;
                                } finally {
                                    Closeables.closeFinally(scope, failure);
                                }
                            }
                        }
                        scope.close();
                    } else {
                        dramerex.rr3 scope = dramerex.hs3.a(eventName, origin, true);
                        try {
                            invoker.a();
                            result = UnitValue.INSTANCE;
                        } catch (Throwable error) {
                            try {
                                scope.b(error);
                                if (error instanceof PassThroughException) {
                                    throw error;
                                }
                                if (!(error instanceof TimeoutCancellationException) && !(error instanceof CancellationException)) {
                                    scope.a(error);
                                }
                                if (error instanceof TimeoutCancellationException) {
                                    throw new dramerex.i21((TimeoutCancellationException) error);
                                }
                                if (error instanceof CancellationException) {
                                    throw new dramerex.wz0((CancellationException) error);
                                }
                                if (error instanceof dramerex.w01) {
                                    throw error;
                                }
                                throw new dramerex.b01(error);
                            } catch (Throwable failure) {
                                try {
                                    throw failure;
                                } finally {
                                    Closeables.closeFinally(scope, failure);
                                }
                            }
                        }
                        scope.close();
                    }
                    // Reached only when a() returned normally, so the result is always
                    // UnitValue.INSTANCE.
                    return result;
                case 0:
                    SessionReplayMapper sessionReplayMapper = (SessionReplayMapper) target;
                    return new SessionReplaySnapshot(sessionReplayMapper.scope, sessionReplayMapper.idRegistry, sessionReplayMapper.eventStore, sessionReplayMapper.embeddedEventStore, sessionReplayMapper.unmaskEnabled);
            }
        } catch (Throwable thrown) {
            // sneakyThrow's type parameter is inferred as RuntimeException, so a checked throwable
            // leaves invoke without wrapping or a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
