package com.evvilio.network

import unnamed.gz4

/**
 * All fields default to null, so a missing success means neither true nor false.
 */
data class ImpressionResponse(
    @gz4("success")
    val success: Boolean? = null,

    @gz4("message")
    val message: String? = null,

    @gz4("data")
    val data: ImpressionData? = null
)
