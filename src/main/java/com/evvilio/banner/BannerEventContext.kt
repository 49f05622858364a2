/*
 * Holds the identifiers and refresh state attached to a banner event.
 */
package com.evvilio.banner

data class BannerEventContext(
    val sessionId: String,
    val requestId: String?,
    val placementName: String?,
    val refreshNumber: Int,
    val isFromRefresh: Boolean,
)
