/*
 * Holds one or more IDs and one or more URIs plus an optional privacy profile, created from direct
 * arguments or from a JSON object and written back to JSON under the same keys. Single and list
 * values are stored side by side. The getters prefer the list form after filtering it, then fall
 * back to the single value, then to an empty list. isValid needs both getters to return something,
 * and every field is final and set once by the private constructor.
 */
package com.kochava.core.module.internal;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kochava.core.json.internal.JsonArray;
import com.kochava.core.json.internal.JsonArrayApi;
import com.kochava.core.json.internal.JsonObject;
import com.kochava.core.json.internal.JsonObjectApi;
import com.kochava.core.util.internal.ObjectUtil;
import com.kochava.core.util.internal.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("SimplifiableIfStatement")
public final class ModuleDetailsUrl
        implements ModuleDetailsUrlApi
{
    /**
     * Each build overload sets either this or ids and leaves the other null, but buildWithJson can
     * set both from the JSON.
     */
    private final String id;

    /**
     * Takes precedence over id in getIds when it has any non-blank entry; the caller's list
     * reference is stored directly, so later changes to that list show through.
     */
    private final List<String> ids;

    private final Uri url;

    /**
     * Takes precedence over url in getUrls when any entry passes ObjectUtil.isUriValid; stored by
     * reference like ids.
     */
    private final List<Uri> urls;

    private final String privacyProfile;

    private ModuleDetailsUrl(
            @Nullable final String id,
            @Nullable final List<String> ids,
            @Nullable final Uri url,
            @Nullable final List<Uri> urls,
            @Nullable final String privacyProfile)
    {
        this.id = id;
        this.ids = ids;
        this.url = url;
        this.urls = urls;
        this.privacyProfile = privacyProfile;
    }

    /**
     * @return A list of all non-blank IDs or null.
     */
    @Nullable
    private List<String> nonBlankIds()
    {
        // Returns null rather than an empty list so getIds can fall back to the single id; a list
        // of only blanks such as ["", " "] also ends up null.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        final List<String> outputIds = new ArrayList<>();

        for (final String id : ids) {
            if (TextUtil.isNullOrBlank(id)) {
                continue;
            }
            outputIds.add(id);
        }
        if (outputIds.isEmpty()) {
            return null;
        }
        return outputIds;
    }

    /**
     * @return A list of valid urls or null.
     */
    @Nullable
    private List<Uri> validUrls()
    {
        // Same shape as nonBlankIds: null for an absent or empty list, or when no entry passes
        // ObjectUtil.isUriValid.
        if (urls == null || urls.isEmpty()) {
            return null;
        }
        final List<Uri> outputUrls = new ArrayList<>();

        for (final Uri url : urls) {
            if (!ObjectUtil.isUriValid(url)) {
                continue;
            }
            outputUrls.add(url);
        }
        if (outputUrls.isEmpty()) {
            return null;
        }
        return outputUrls;
    }

    /**
     * Builds a module details url object.
     */
    @AnyThread
    @NonNull
    public static ModuleDetailsUrlApi build(
            @NonNull final String id,
            @NonNull final Uri url,
            @Nullable final String privacyProfile)
    {
        return new ModuleDetailsUrl(id, null, url, null, privacyProfile);
    }

    /**
     * Builds a module details url object.
     */
    @AnyThread
    @NonNull
    public static ModuleDetailsUrlApi build(
            @NonNull final String id,
            @NonNull final List<Uri> urls,
            @Nullable final String privacyProfile)
    {
        return new ModuleDetailsUrl(id, null, null, urls, privacyProfile);
    }

    /**
     * Builds a module details url object.
     */
    @AnyThread
    @NonNull
    public static ModuleDetailsUrlApi build(
            @NonNull final List<String> ids,
            @NonNull final Uri url,
            @Nullable final String privacyProfile)
    {
        return new ModuleDetailsUrl(null, ids, url, null, privacyProfile);
    }

    /**
     * Builds a module details url object.
     */
    @AnyThread
    @NonNull
    public static ModuleDetailsUrlApi build(
            @NonNull final List<String> ids,
            @NonNull final List<Uri> urls,
            @Nullable final String privacyProfile)
    {
        return new ModuleDetailsUrl(null, ids, null, urls, privacyProfile);
    }

    /**
     * Builds a module details url object.
     */
    @AnyThread
    @NonNull
    public static ModuleDetailsUrlApi buildWithJson(@NonNull final JsonObjectApi json)
    {
        // Each key is read on its own and a missing string key gives null, so an object holding
        // only "ids" and "urls" builds with a null id and url.
        final String id = json.getString("id", null);
        final JsonArrayApi jsonIds = json.getJsonArray("ids", false);
        final List<String> ids = jsonIds == null ? null : ObjectUtil.jsonArrayToStringList(jsonIds);
        final Uri url = ObjectUtil.optUri(json.getString("url", null));
        final JsonArrayApi jsonUrls = json.getJsonArray("urls", false);
        final List<Uri> urls = jsonUrls == null ? null : ObjectUtil.jsonArrayToUriList(jsonUrls);
        final String privacyProfile = json.getString("privacy_profile", null);
        // No validation happens here; an object with no usable ID or URI still builds, and its
        // isValid returns false.
        return new ModuleDetailsUrl(id, ids, url, urls, privacyProfile);
    }

    /**
     * Builds a list of module details url objects.
     */
    @AnyThread
    @NonNull
    public static List<ModuleDetailsUrlApi> jsonArrayToList(@NonNull final JsonArrayApi jsonArray)
    {
        final List<ModuleDetailsUrlApi> moduleDetailsUrls = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Entries for which getJsonObject returns null are skipped, so the result can be
            // shorter than the array; invalid objects are still kept.
            final JsonObjectApi data = jsonArray.getJsonObject(i, false);
            if (data == null) {
                continue;
            }
            moduleDetailsUrls.add(buildWithJson(data));
        }
        return moduleDetailsUrls;
    }

    /**
     * Converts a list of module details url objects to a json array.
     */
    @AnyThread
    @NonNull
    public static JsonArrayApi listToJsonArray(@NonNull final List<ModuleDetailsUrlApi> moduleDetailsUrls)
    {
        final JsonArrayApi jsonArray = JsonArray.build();

        for (final ModuleDetailsUrlApi moduleDetailsUrl : moduleDetailsUrls) {
            // Null list elements are dropped instead of written as JSON nulls.
            if (moduleDetailsUrl == null) {
                continue;
            }
            jsonArray.addJsonObject(moduleDetailsUrl.toJson(), true);
        }
        return jsonArray;
    }

    @AnyThread
    @Override
    @NonNull
    public List<String> getIds()
    {
        // Example: ids ["", "a"] with id "b" gives ["a"]; ids [" "] with id "b" gives ["b"]; if
        // both are blank or absent the result is an empty list.
        final List<String> nonBlankIds = nonBlankIds();
        if (nonBlankIds != null) {
            return nonBlankIds;
        }
        if (!TextUtil.isNullOrBlank(id)) {
            return Collections.singletonList(id);
        }
        // The singleton and empty lists are immutable, while the list from nonBlankIds is a new
        // ArrayList on each call.
        return Collections.emptyList();
    }

    @AnyThread
    @Override
    @Nullable
    public String getPrivacyProfile()
    {
        return privacyProfile;
    }

    @AnyThread
    @Override
    @NonNull
    public List<Uri> getUrls()
    {
        // Example: urls holding only invalid URIs with a valid url gives just that url; with no
        // valid URI anywhere the result is empty.
        final List<Uri> validUrls = validUrls();
        if (validUrls != null) {
            return validUrls;
        }
        if (ObjectUtil.isUriValid(url)) {
            return Collections.singletonList(url);
        }
        return Collections.emptyList();
    }

    @AnyThread
    @Override
    public boolean isValid()
    {
        // Both getters rebuild their filtered lists on every call, so this does that work again
        // each time.
        return !getIds().isEmpty() && !getUrls().isEmpty();
    }

    @AnyThread
    @Override
    @NonNull
    public JsonObjectApi toJson()
    {
        final JsonObjectApi jsonObject = JsonObject.build();

        // The ids and urls lists are written as stored, without the blank and validity filtering
        // the getters apply, while the single id, url and privacy profile are left out when blank
        // or invalid.
        if (!TextUtil.isNullOrBlank(id)) {
            jsonObject.setString("id", id);
        }
        if (ids != null && !ids.isEmpty()) {
            jsonObject.setJsonArray("ids", ObjectUtil.stringListToJsonArray(ids));
        }
        if (ObjectUtil.isUriValid(url)) {
            jsonObject.setString("url", url.toString());
        }
        if (urls != null && !urls.isEmpty()) {
            jsonObject.setJsonArray("urls", ObjectUtil.uriListToJsonArray(urls));
        }
        if (!TextUtil.isNullOrBlank(privacyProfile)) {
            jsonObject.setString("privacy_profile", privacyProfile);
        }
        // Keys match those read by buildWithJson, so the output can be read back into an
        // equivalent object.
        return jsonObject;
    }
}
