package com.evvilio.network

import unnamed.gz4

/**
 * A null s, or any value other than 1, makes isSuccess false.
 */
data class ImpressionResponseV3(
    @gz4("s")
    val s: Int? = null // 1 means success
) {
    // Convenience property: Returns true if s == 1
    fun isSuccess(): Boolean = s == 1
}
