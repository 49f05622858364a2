/*
 * Holds one banner ad event as a flat record that Gson maps to and from JSON through explicit key
 * names. Its fields cover event and refresh identifiers, app and placement context, the outcome,
 * and size, country and amount data.
 */
package com.evvilio.banner

import com.google.gson.annotations.SerializedName

/**
 * JSON keys mix snake_case, such as "event_id", with camelCase, such as "sizeId", so each key
 * comes from its annotation rather than the property name. Building it in Kotlin without adType,
 * isFromRefresh or amount gives "Banner", false and 0.
 */
data class BannerQueuedEvent(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("refresh_id") val refreshId: String? = null,
    @SerializedName("requestId") val requestId: String? = null,

    @SerializedName("is_from_refresh") val isFromRefresh: Boolean = false,
    @SerializedName("refreshNumber") val refreshNumber: Int? = null,

    @SerializedName("appId") val appId: String,
    @SerializedName("adapterId") val adapterId: String,
    @SerializedName("placementId") val placementId: String,
    @SerializedName("adType") val adType: String = "Banner",

    @SerializedName("event") val event: String,
    @SerializedName("sdkVersion") val sdkVersion: String,
    @SerializedName("errorMessage") val errorMessage: String?,
    @SerializedName("partner") val partner: String,
    @SerializedName("result") val result: String,
    @SerializedName("versionId") val versionId: String?,
    @SerializedName("response_id") val responseId: String?,
    @SerializedName("adapter_name") val adapterName: String,
    @SerializedName("timestamp_utc") val timestampUtc: String,

    @SerializedName("sizeId") val sizeId: String,
    @SerializedName("country") val country: String,
    @SerializedName("adPartner") val adPartner: String,
    @SerializedName("amount") val amount: Long = 0L,
    @SerializedName("placementName") val placementName: String? = null
)
