package com.evvilio.network

import unnamed.gz4

/**
 * Only amount, errorMessage and product may be omitted: amount and errorMessage default to empty
 * strings, product to null. Every value, including the timestamp, is a string.
 */
data class ImpressionRequestV3(
    @gz4("adType")
    val adType: String,

    @gz4("adapterId")
    val adapterId: String,

    @gz4("adapter_name")
    val adapter_name: String,

    @gz4("amount")
    val amount: String = "",

    @gz4("appId")
    val appId: String,

    @gz4("errorMessage")
    val errorMessage: String = "",

    @gz4("event")
    val event: String,

    @gz4("partner")
    val partner: String,

    @gz4("placementId")
    val placementId: String,

    @gz4("requestId")
    val requestId: String,

    @gz4("response_id")
    val response_id: String,

    @gz4("result")
    val result: String,

    @gz4("timestamp_utc")
    val timestamp_utc: String,

    @gz4("versionId")
    val versionId: String,

    @gz4("product") val product: String? = null,
)
