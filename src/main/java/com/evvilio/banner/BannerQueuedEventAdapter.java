/*
 * Converts BannerQueuedEvent to and from a JSON object by hand for Gson. write emits the keys in a
 * fixed order that mixes camelCase and snake_case names. It omits nullable strings that are null,
 * an amount of zero and a null refresh number. read accepts keys in any order, skips unknown ones
 * and uses defaults for absent keys, so an omitted field reads back as its default. Any key
 * renamed on one side must be renamed on the other.
 */
package com.evvilio.banner;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

/**
 * Wire schema for [BannerQueuedEvent]: field order, null handling and skip rules.
 */
public final class BannerQueuedEventAdapter extends TypeAdapter<BannerQueuedEvent> {

    /**
     * Omits the key entirely when the value is null, rather than writing JSON null. The reader's
     * null default then restores it.
     */
    private void writeNullableString(JsonWriter writer, String name, String value) throws IOException {
        if (value != null) {
            writer.name(name).value(value);
        }
    }

    /**
     * Always writes the key. A null value goes out as JSON null through JsonWriter.value.
     */
    private void writeString(JsonWriter writer, String name, String value) throws IOException {
        writer.name(name).value(value);
    }

    /** Reads a possibly-null string; JSON `null` gives `null`. */
    private String nextStringOrNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    @Override
    public BannerQueuedEvent read(JsonReader in) throws IOException {
        // These defaults apply when a key is absent. adType defaults to "Banner", nullable fields
        // default to null, and amount defaults to 0, which matches what write leaves out.
        String appId = "";
        String adapterId = "";
        String placementId = "";
        String adType = "Banner";
        String event = "";
        String sdkVersion = "";
        String errorMessage = null;
        String partner = "";
        String result = "";
        String requestId = null;
        String versionId = null;
        String responseId = null;
        String adapterName = "";
        String timestampUtc = "";
        String sizeId = "";
        String country = "";
        String adPartner = "";
        long amount = 0L;
        String placementName = null;
        String eventId = "";
        String refreshId = null;
        boolean isFromRefresh = false;
        Integer refreshNumber = null;

        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (name == null) { in.skipValue(); continue; }
            switch (name) {
                case "appId":          appId = in.nextString(); break;
                case "adapterId":      adapterId = in.nextString(); break;
                case "placementId":    placementId = in.nextString(); break;
                case "adType":         adType = in.nextString(); break;
                case "event":          event = in.nextString(); break;
                case "sdkVersion":     sdkVersion = in.nextString(); break;
                // Only the fields read through nextStringOrNull accept a JSON null. The others use
                // nextString.
                case "errorMessage":   errorMessage = nextStringOrNull(in); break;
                case "partner":        partner = in.nextString(); break;
                case "result":         result = in.nextString(); break;
                case "requestId":      requestId = nextStringOrNull(in); break;
                case "versionId":      versionId = nextStringOrNull(in); break;
                case "response_id":    responseId = nextStringOrNull(in); break;
                case "adapter_name":   adapterName = in.nextString(); break;
                case "timestamp_utc":  timestampUtc = in.nextString(); break;
                case "sizeId":         sizeId = in.nextString(); break;
                case "country":        country = in.nextString(); break;
                case "adPartner":      adPartner = in.nextString(); break;
                // A missing amount stays 0, so an event with zero amount survives a round trip
                // even though write omits it.
                case "amount":         amount = in.nextLong(); break;
                case "placementName":  placementName = nextStringOrNull(in); break;
                case "event_id":       eventId = in.nextString(); break;
                case "refresh_id":     refreshId = nextStringOrNull(in); break;
                // write always emits is_from_refresh, so the false default matters only for JSON
                // produced elsewhere.
                case "is_from_refresh":isFromRefresh = in.nextBoolean(); break;
                case "refreshNumber":  refreshNumber = in.nextInt(); break;
                // Unknown keys are skipped, so extra fields do not break reading.
                default:               in.skipValue(); break;
            }
        }
        in.endObject();

        // The constructor's argument order differs from the key order: event id, refresh id,
        // request id, refresh flag and refresh number come first. Keep it matched to the
        // BannerQueuedEvent constructor.
        return new BannerQueuedEvent(
            eventId, refreshId, requestId, isFromRefresh, refreshNumber,
            appId, adapterId, placementId, adType, event, sdkVersion,
            errorMessage, partner, result, versionId, responseId,
            adapterName, timestampUtc, sizeId, country, adPartner,
            amount, placementName
        );
    }

    @Override
    public void write(JsonWriter out, BannerQueuedEvent value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        writeString(out, "appId", value.getAppId());
        writeString(out, "adapterId", value.getAdapterId());
        writeString(out, "placementId", value.getPlacementId());
        writeString(out, "adType", value.getAdType());
        writeString(out, "event", value.getEvent());
        writeString(out, "sdkVersion", value.getSdkVersion());
        writeNullableString(out, "errorMessage", value.getErrorMessage());
        writeString(out, "partner", value.getPartner());
        writeString(out, "result", value.getResult());
        writeNullableString(out, "requestId", value.getRequestId());
        writeNullableString(out, "versionId", value.getVersionId());
        writeNullableString(out, "response_id", value.getResponseId());
        writeString(out, "adapter_name", value.getAdapterName());
        writeString(out, "timestamp_utc", value.getTimestampUtc());
        writeString(out, "sizeId", value.getSizeId());
        writeString(out, "country", value.getCountry());
        writeString(out, "adPartner", value.getAdPartner());
        // Zero is left out, and read restores it as 0.
        if (value.getAmount() != 0L) {
            out.name("amount").value(value.getAmount());
        }
        writeNullableString(out, "placementName", value.getPlacementName());
        out.name("event_id").value(value.getEventId());
        writeNullableString(out, "refresh_id", value.getRefreshId());
        out.name("is_from_refresh").value(value.isFromRefresh());
        // Written only when set. A missing key reads back as a null refresh number.
        if (value.getRefreshNumber() != null) {
            out.name("refreshNumber").value(value.getRefreshNumber());
        }
        out.endObject();
    }
}
