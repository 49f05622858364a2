/*
 * Holds an error message and numeric code that Gson reads from JSON.
 */
package com.evvilio.network

import com.google.gson.annotations.SerializedName

data class Error(
    @SerializedName("message")
    val message: String,

    @SerializedName("code")
    val code: Int
)
