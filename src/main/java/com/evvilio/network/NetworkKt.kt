/*
 * Turns a compact bid-request JSON object, whose top-level fields use the keys "1" to "6", into an
 * AdData holding DataItem adapters, each with AdSize entries. parseBidRequestV3CompactObject is
 * the entry point: it passes each adapter object to parseBidRequestV3Adapter, which passes each
 * size object to parseBidRequestV3Size. All three read fields through pickString and
 * jsonElementToString. Entries in either array that are not JSON objects are skipped rather than
 * failing.
 */
@file:JvmName("NetworkKt")

package com.evvilio.network

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Returns the value of the first key, in the order given, that holds a JSON string; numbers,
 * booleans and nulls are passed over, so {"u": 5, "ad_unit_id": "x"} gives "x".
 */
private fun pickString(obj: JsonObject, vararg keys: String): String? {
    for (key in keys) {
        val element = obj.get(key)
        if (element != null && !element.isJsonNull && element is JsonPrimitive && element.isString) {
            return element.asString
        }
    }
    return null
}

private fun jsonElementToString(element: JsonElement?): String? {
    if (element == null || element.isJsonNull) {
        return null
    }

    // Expects a primitive, because Gson's asJsonPrimitive throws for an object or an array.
    val primitive = element.asJsonPrimitive
    return when {
        primitive.isString -> primitive.asString
        // Numbers keep their JSON text, so an id of 12 becomes "12".
        primitive.isNumber -> primitive.asNumber.toString()
        primitive.isBoolean -> primitive.asBoolean.toString()
        else -> primitive.toString()
    }
}

// Each compact key falls back to its long name when absent or unusable.
private fun parseBidRequestV3Adapter(obj: JsonObject): DataItem {
    val sizes = mutableListOf<AdSize>()
    // An "s" that is present but not an array falls back to "sizes"; if neither is an array, the
    // list stays empty.
    val sizeSource = obj.get("s")?.takeIf { it is JsonArray } ?: obj.get("sizes")
    when (sizeSource) {
        is JsonArray -> sizeSource.forEach { sizeElement ->
            if (sizeElement is JsonObject) {
                sizes.add(parseBidRequestV3Size(sizeElement))
            }
        }
    }

    return DataItem(
        adUnitId = pickString(obj, "u", "ad_unit_id"),
        partner = pickString(obj, "p", "partner"),
        priority = when {
            obj.get("pr") != null && !obj.get("pr").isJsonNull -> obj.get("pr").asInt
            obj.get("priority") != null && !obj.get("priority").isJsonNull -> obj.get("priority").asInt
            else -> null
        },
        adapterId = jsonElementToString(obj.get("a") ?: obj.get("adapterId")),
        sizes = sizes
    )
}

private fun parseBidRequestV3Size(obj: JsonObject): AdSize {
    return AdSize(
        id = jsonElementToString(obj.get("i") ?: obj.get("id")),
        width = when {
            obj.get("w") != null && !obj.get("w").isJsonNull -> obj.get("w").asInt
            obj.get("width") != null && !obj.get("width").isJsonNull -> obj.get("width").asInt
            else -> null
        },
        height = when {
            obj.get("h") != null && !obj.get("h").isJsonNull -> obj.get("h").asInt
            obj.get("height") != null && !obj.get("height").isJsonNull -> obj.get("height").asInt
            else -> null
        }
    )
}

fun parseBidRequestV3CompactObject(root: JsonObject): AdData {
    val adapters = mutableListOf<DataItem>()
    val rawAdapters = root.get("2")
    if (rawAdapters is JsonArray) {
        rawAdapters.forEach { adapterJson ->
            if (adapterJson is JsonObject) {
                adapters.add(parseBidRequestV3Adapter(adapterJson))
            }
        }
    }

    return AdData(
        sessionId = jsonElementToString(root.get("3")),
        userId = jsonElementToString(root.get("4")),
        bidRequestId = when {
            root.get("1") != null && !root.get("1").isJsonNull -> root.get("1").asString
            else -> null
        },
        attestationToken = when {
            root.get("5") != null && !root.get("5").isJsonNull -> root.get("5").asString
            else -> null
        },
        adPlacement = jsonElementToString(root.get("6")),
        adapters = adapters
    )
}
