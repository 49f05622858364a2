/*
 * Resolves a mapper for an annotation name on an owner. g95.a.m is matched against a jv2.e
 * annotation first, and then typeMappings translates the name to another annotation name.
 * createMapper picks the mapper class by comparing the annotation's h() with vd0.j of each jv2
 * name.
 */
package unnamed

internal object AnnotationMappings {
    @JvmField
    val messageName: cp3 = cp3.e("message")

    @JvmField
    val allowedTargetsName: cp3 = cp3.e("allowedTargets")

    @JvmField
    val valueName: cp3 = cp3.e("value")

    @JvmField
    val typeMappings: Map<b02, b02>

    init {
        typeMappings = mapOf(
            g95.a.t to jv2.c,
            g95.a.w to jv2.d,
            g95.a.x to jv2.f,
        )
    }

    @JvmStatic
    fun findMapper(name: b02, owner: aq2, context: sh): y34? {
        // If the owner lacks a jv2.e annotation, lookup goes on to the table instead of returning
        // null.
        if (name == g95.a.m) {
            val annotation = owner.b(jv2.e)
            if (annotation != null) {
                return tq2(annotation, context)
            }
        }

        val mappedName = typeMappings[name]
        if (mappedName != null) {
            val annotation = owner.b(mappedName)
            if (annotation != null) {
                return createMapper(context, annotation, false)
            }
        }

        return null
    }

    @JvmStatic
    fun createMapper(context: sh, annotation: wp2, isDirect: Boolean): y34? {
        val classId = annotation.h()
        return when (classId) {
            vd0.j(jv2.c) -> or2(annotation, context)
            vd0.j(jv2.d) -> kr2(annotation, context)
            vd0.j(jv2.f) -> yp2(context, annotation, g95.a.x)
            // A jv2.e annotation yields null here; only findMapper builds its tq2.
            vd0.j(jv2.e) -> null
            else -> u23(context, annotation, isDirect)
        }
    }
}
