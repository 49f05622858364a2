package com.evvilio.banner

import unnamed.JsonName

data class BannerQueuedEvent(
    @JsonName("event_id") val eventId: String,
    @JsonName("refresh_id") val refreshId: String? = null,
    @JsonName("requestId") val requestId: String? = null,

    @JsonName("is_from_refresh") val isFromRefresh: Boolean = false,
    @JsonName("refreshNumber") val refreshNumber: Int? = null,

    @JsonName("appId") val appId: String,
    @JsonName("adapterId") val adapterId: String,
    @JsonName("placementId") val placementId: String,
    @JsonName("adType") val adType: String = "Banner",

    @JsonName("event") val event: String,
    @JsonName("sdkVersion") val sdkVersion: String,
    @JsonName("errorMessage") val errorMessage: String?,
    @JsonName("partner") val partner: String,
    @JsonName("result") val result: String,
    @JsonName("versionId") val versionId: String?,
    @JsonName("response_id") val responseId: String?,
    @JsonName("adapter_name") val adapterName: String,
    @JsonName("timestamp_utc") val timestampUtc: String,

    @JsonName("sizeId") val sizeId: String,
    @JsonName("country") val country: String,
    @JsonName("adPartner") val adPartner: String,
    @JsonName("amount") val amount: Long = 0L,
    @JsonName("placementName") val placementName: String? = null
)
