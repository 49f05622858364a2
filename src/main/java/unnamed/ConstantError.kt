/*
 * Marks constants that stand for an error: reading their value always throws, and TextError
 * reports its message as an error-constant diagnostic.
 */
package unnamed

abstract class ConstantError(value: Any?) : BaseConstant(value) {

    final override fun getValue(): Any? = throw UnsupportedOperationException()

    class TextError(@JvmField val message: String) : ConstantError(NoValue.INSTANCE) {
        override fun toDiagnostic(with: ModuleScope): ResolvedType = ErrorTypes.create(ErrorKind.ERROR_CONSTANT_VALUE, message)
        override fun toString(): String = message
    }
}
