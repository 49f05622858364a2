/*
 * Models a reply parsed by Gson; every field is nullable, so a key missing from the JSON stays
 * null.
 */
package com.evvilio.network

import com.google.gson.annotations.SerializedName

data class ImpressionResponse(
    @SerializedName("success")
    val success: Boolean? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("data")
    val data: ImpressionData? = null
)
