/*
 * Describes one ad event record sent as JSON through Gson, covering the ad, adapter, app,
 * placement, request and response identity, plus the result and timestamp.
 */
package com.evvilio.network

import com.google.gson.annotations.SerializedName

data class ImpressionRequestV3(
    @SerializedName("adType")
    val adType: String,

    @SerializedName("adapterId")
    val adapterId: String,

    @SerializedName("adapter_name")
    val adapter_name: String,

    @SerializedName("amount")
    val amount: String = "",

    @SerializedName("appId")
    val appId: String,

    @SerializedName("errorMessage")
    val errorMessage: String = "",

    @SerializedName("event")
    val event: String,

    @SerializedName("partner")
    val partner: String,

    @SerializedName("placementId")
    val placementId: String,

    @SerializedName("requestId")
    val requestId: String,

    @SerializedName("response_id")
    val response_id: String,

    @SerializedName("result")
    val result: String,

    @SerializedName("timestamp_utc")
    val timestamp_utc: String,

    @SerializedName("versionId")
    val versionId: String,

    @SerializedName("product") val product: String? = null,
)
