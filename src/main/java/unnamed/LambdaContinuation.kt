/*
 * Base continuation with a fixed arity whose toString uses kk4.a.h when it has no completion.
 */
package unnamed

internal abstract class LambdaContinuation(
    override val arity: Int,
    completion: dq0<Any?>?
) : yp4(completion), i32<Any?> {

    constructor(arity: Int) : this(arity, null)

    override fun toString(): String =
        if (completion == null)
            kk4.a.h(this)
        else
            super.toString()
}
