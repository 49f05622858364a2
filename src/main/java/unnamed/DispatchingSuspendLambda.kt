/*
 * Runs one of five suspend bodies chosen by variant. Variant 0 delays and then queues an upload
 * request for a SessionReplayUploader. The others pass an AdInspectorError message to ok0.a,
 * collect a px2 flow into a collector, invoke a listener after logging, or hand a RewardItem to a
 * sink. create and invoke build a fresh instance with the same argument and variant. invokeSuspend
 * then acts as a two-state machine: the first call does the work and may suspend, and the resumed
 * call passes its result to dq4.b and finishes.
 */
package unnamed

import dramerex.f01
import dramerex.ga3
import dramerex.gp3
import dramerex.ok0
import dramerex.px2
import dramerex.uw2
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorError
import kotlin.KotlinNothingValueException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

internal class DispatchingSuspendLambda(
    private var receiver: Any?,
    private val argument: Any?,
    completion: dq0<Any?>?,
    private val variant: Byte,
) : oe5(2, completion), w22<Any?, Any?, Any?> {
    /**
     * False on the first invokeSuspend call and set just before the suspending call, so a
     * resumption skips the work and runs only the tail of the branch.
     */
    private var hasStarted: Boolean = false

    constructor(uploader: SessionReplayUploader, completion: dq0<Any?>?) : this(null, uploader, completion, 0)

    override fun create(value: Any?, completion: dq0<Any?>): dq0<Any?> =
        when (variant.toInt()) {
            // Only variant 0 keeps the incoming value as receiver, which is later cast to dr0;
            // other variants reuse their captured receiver and ignore value.
            0 -> DispatchingSuspendLambda(argument as SessionReplayUploader, completion).also { it.receiver = value }
            1 -> DispatchingSuspendLambda(receiver, argument, completion, 1)
            2 -> DispatchingSuspendLambda(receiver, argument, completion, 2)
            3 -> DispatchingSuspendLambda(receiver, argument, completion, 3)
            else -> DispatchingSuspendLambda(receiver, argument, completion, 4)
        }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (variant.toInt()) {
            0 -> (DispatchingSuspendLambda(argument as SessionReplayUploader, p2 as dq0<Any?>).also {
                it.receiver = p1
            }).invokeSuspend(Unit)

            1 -> (DispatchingSuspendLambda(receiver, argument, p2 as dq0<Any?>, 1).invokeSuspend(Unit))

            2 -> {
                (DispatchingSuspendLambda(receiver, argument, p2 as dq0<Any?>, 2).invokeSuspend(Unit))
                // invokeSuspend for variant 2 either suspends or throws, so this branch always
                // reports suspension.
                COROUTINE_SUSPENDED
            }

            3 -> (create(p1, p2 as dq0<Any?>) as DispatchingSuspendLambda).invokeSuspend(Unit)
            else -> (DispatchingSuspendLambda(receiver, argument, p2 as dq0<Any?>, 4).invokeSuspend(Unit))
        }

    override fun invokeSuspend(result: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val uploader = argument as SessionReplayUploader
                if (hasStarted) {
                    dq4.b(result)
                } else {
                    dq4.b(result)
                    // Nothing is queued unless er0.d accepts the receiver, the uploader is running
                    // and no other send is in progress; isSending stays true through the delay, so
                    // an overlapping launch returns here.
                    if (!er0.d(receiver as dr0) || !uploader.isRunning || uploader.isSending) {
                        return Unit
                    }
                    uploader.isSending = true
                    hasStarted = true
                    // Waits 10,000 ms before queueing; if n31.a suspends, the resumed call enters
                    // with hasStarted true and goes straight to the send.
                    if (n31.a(10_000L, this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                // The unlimited channel lets trySend queue without suspending; isSending is
                // cleared only afterwards.
                uploader.uploadQueue.trySend(UploadRequest(2, null))
                uploader.isSending = false
                return Unit
            }

            1 -> {
                if (hasStarted) {
                    dq4.b(result)
                } else {
                    dq4.b(result)
                    val pending = receiver as ok0
                    val message = (argument as AdInspectorError).message
                    hasStarted = true
                    if (ok0.a(
                            pending,
                            message,
                            null,
                            false,
                            this,
                            12
                        ) == COROUTINE_SUSPENDED
                    ) return COROUTINE_SUSPENDED
                }
                return Unit
            }

            2 -> {
                if (hasStarted) {
                    dq4.b(result)
                } else {
                    dq4.b(result)
                    val flow = (receiver as px2).l
                    val collector = uw2(argument as a95)
                    hasStarted = true
                    if (flow.collect(
                            collector,
                            this
                        ) == COROUTINE_SUSPENDED
                    ) return COROUTINE_SUSPENDED
                }
                // Reaching this line means collect returned normally, which this branch treats as
                // impossible by throwing.
                throw KotlinNothingValueException()
            }

            3 -> {
                if (hasStarted) {
                    dq4.b(result)
                } else {
                    dq4.b(result)
                    val listenerLogger = f01.a
                    // The receiver string names the listener in the log before listener.h runs.
                    md.o(
                        "Invoking function [onAdDismissedFullscreenContent] asynchronously on listener [",
                        receiver as String,
                        "]",
                        null
                    )
                    val listener = argument as ib6
                    hasStarted = true
                    if (listener.h(this) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                return Unit
            }

            else -> {
                if (hasStarted) {
                    dq4.b(result)
                } else {
                    dq4.b(result)
                    // The RewardItem is wrapped in ga3 and handed to the d field of the gp3
                    // receiver.
                    val rewardSink = (receiver as gp3).d
                    val rewardEvent = ga3(argument as RewardItem)
                    hasStarted = true
                    if (rewardSink.a(
                            rewardEvent,
                            this
                        ) == COROUTINE_SUSPENDED
                    ) return COROUTINE_SUSPENDED
                }
                return Unit
            }
        }
    }
}
