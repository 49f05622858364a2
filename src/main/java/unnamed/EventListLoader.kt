/*
 * Loads a list for the owner's resolved target. If the target resolves to null, or the loader
 * returns null, it returns an empty list.
 */
package unnamed

class EventListLoader(@JvmField val owner: ItemScope, request: Request.Spec, settings: LoadSettings) : ArityFunction(0), NoArgFunction {
    @JvmField
    val request = request
    @JvmField
    val settings = settings

    override fun invoke(): Any? {
        val context = owner.context
        return owner.resolve(context.target)?.let {
            context.components.loader.load(it, this.request, settings)
        } ?: listOf()
    }
}
