package com.evvilio.network

import com.google.gson.annotations.SerializedName

/**
 * A null s, or any value other than 1, makes isSuccess false.
 */
data class ImpressionResponseV3(
    @SerializedName("s")
    val s: Int? = null // 1 means success
) {
    // Convenience property: Returns true if s == 1
    fun isSuccess(): Boolean = s == 1
}
