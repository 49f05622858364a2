/*
 * Collects the yq0 instances from dg() into a list once at initialization, rethrowing any failure
 * as ServiceConfigurationError.
 */
package unnamed

import java.util.Arrays
import java.util.ServiceConfigurationError

internal object Providers {
    @JvmField
    val providers: List<yq0>

    init {
        val iterator = try {
            Arrays.asList<yq0>(dg()).iterator()
        } catch (e: Throwable) {
            throw ServiceConfigurationError(e.message, e)
        }
        providers = iterator.asSequence().toList()
    }
}
