/*
 * Fetches the app's remote settings document (the CLD) from the ad server and rewrites it into the
 * form the SDK stores. load() and load(request) start fetches in the background or after a delay,
 * and shouldFetch gates them on an in-progress flag, a valid cache and two time intervals.
 * fetchAppSettings builds the request and hands it either to ConfigHelper or, behind a flag, to
 * fetchWithRetries, which chains buildConfigRequest, the HTTP retry runner and processResponse.
 * executeCldFetch saves any result, records the refresh time and notifies StateHolder.
 * fetchInProgress, lastFetchTime and lastRefreshTime are shared between these coroutines, and the
 * mutex is held when the refresh time is written or read and when the flag is cleared.
 */
package dramerex

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest
import com.google.android.libraries.ads.mobile.sdk.internal.initialization.ConfigLoaderRequest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.AdUnitIdComparator
import unnamed.AppSettingsLoader
import unnamed.Clock
import unnamed.DefaultLaunchContext
import unnamed.ErrorLogger
import unnamed.FlagDefaults
import unnamed.HttpRetryRunner
import unnamed.InstanceProvider
import unnamed.Outcome
import unnamed.StateHolder

/** `ConfigLoader` retrieves the CLD from the ADS server. */
class ConfigLoader(
  @JvmField val workContext: CoroutineContext,
  @JvmField val scope: CoroutineScope,
  @JvmField val context: Context,
  @JvmField val initConfigProvider: InitConfigProvider,
  @JvmField val sdkVersion: String,
  @JvmField val stateHolder: StateHolder,
  @JvmField val settingsStore: SettingsStore,
  @JvmField val handler: HandlerWrapper,
  @JvmField val errorLogger: ErrorLogger,
  @JvmField val clock: Clock,
  @JvmField val flags: Flags,
  @JvmField val helper: ConfigHelper,
  @JvmField val executor: TaskExecutor,
  @JvmField val retryRunner: HttpRetryRunner,
  @JvmField val languageResolver: LanguageResolver,
  @JvmField val threadLocal: InstanceProvider,
) : LoaderBase(), AppSettingsLoader {
  /**
   * Set by load just before a background fetch starts and cleared by fetchAppSettings when it
   * returns normally; while it is true, shouldFetch refuses every new fetch.
   */
  var fetchInProgress = false
  @JvmField val mutex = Mutex()
  /**
   * Monotonic time (elapsedRealtime) at which load last started a fetch; ZERO means no fetch yet,
   * which skips the throttle check in shouldFetch.
   */
  var lastFetchTime: Duration = Duration.ZERO
  /**
   * Monotonic time of the last stored settings, written by executeCldFetch; ZERO means never,
   * which skips the refresh-interval check and makes elapsedSinceRefresh return 0.
   */
  var lastRefreshTime: Duration = Duration.ZERO

  /** Normalizes a CLD response into the app settings stored by the SDK. */
  fun processResponse(json: JsonObject): Outcome {
    // A missing status or any status other than 1 fails with code 1 before the JSON is changed.
    val status = json.get("status")
    if (status == null || status.asInt != 1) {
      return ErrorOutcome("Response status not OK - " + json.get("status"), 1)
    }

    // Strings that isTruthy accepts as true for the flag-like fields below; a flag override
    // replaces the whole default list.
    val trueishValues =
      flags.read(
        "gads:is_trueish_values",
        listOf("true", "t", "yes", "y", "1"),
        FlagStore.STRING_LIST,
      ) as List<String>
    // common_settings collects the derived values below, starting with the top-level app_id.
    val commonSettings = JsonHelper.getOrCreateObject(json, "common_settings")
    JsonHelper.putIfNotNull(commonSettings, "app_id", json.get("app_id"))
    json.remove("prefetch_directive")
    json.remove("persistable_banner_ad_unit_ids")

    // Any failure to read exp_param as an object, such as a non-object value, is treated as if it
    // were absent.
    val expParam =
      try {
        json.getAsJsonObject("exp_param")
      } catch (e: Exception) {
        null
      }
    val loeidArray = if (expParam != null) JsonHelper.getArray(expParam, "loeid") else null
    // The LinkedHashSet drops duplicate loeids and keeps first-seen order, so ["a","b","a"]
    // becomes ["a","b"].
    val loeids = LinkedHashSet<String>()
    if (loeidArray != null) {
      for (element in loeidArray) {
        loeids.add(element.asString)
      }
    }
    // exp_param is removed only when at least one loeid was moved, so a response without loeids
    // keeps it.
    if (loeids.isNotEmpty()) {
      commonSettings.add("loeid", Gson().toJsonTree(loeids.toList()))
      json.remove("exp_param")
    }

    // A missing TTL is filled from the flag; the default of 3 days is written as 259200 seconds.
    if (!json.has("cache_ttl_sec")) {
      val ttl =
        flags.read(
          "gads:default_cld_ttl_secs",
          3.toDuration(DurationUnit.DAYS),
          FlagStore.DURATION_SECONDS,
        ) as Duration
      json.addProperty("cache_ttl_sec", ttl.toLong(DurationUnit.SECONDS))
    }

    // The legacy key is renamed, so the code below and the stored settings only see
    // ad_unit_id_settings.
    val legacyAdUnitSettings = JsonHelper.getArray(json, "ad_unit_settings")
    if (legacyAdUnitSettings != null) {
      json.add("ad_unit_id_settings", legacyAdUnitSettings)
      json.remove("ad_unit_settings")
    }

    val adUnitIdSettings = JsonHelper.getArray(json, "ad_unit_id_settings")
    if (adUnitIdSettings != null) {
      // A truthy is_mediation is copied unchanged into that entry's request_signals, created if
      // needed, so a value of "yes" stays "yes".
      for (element in adUnitIdSettings) {
        if (element is JsonObject) {
          val isMediation = element.get("is_mediation")
          if (JsonHelper.isTruthy(isMediation, trueishValues)) {
            JsonHelper.getOrCreateObject(element, "request_signals").add("is_mediation", isMediation)
          }
        }
      }

      val inventoryUnitRegex =
        Regex(
          flags.read(
            "gads:ad_manager_inventory_unit_regex",
            "^/(\\d+)(/.*)?$",
            FlagStore.STRING,
          ) as String
        )
      // Groups ids by format in first-seen format order; only entries with a non-empty id and
      // format whose id matches the regex count, so with the default regex "/123/abc" qualifies
      // and "abc" does not.
      val adUnitIdsByFormat = LinkedHashMap<String, MutableList<String>>()
      for (element in adUnitIdSettings) {
        if (element is JsonObject) {
          val adUnitId = element.get("ad_unit_id")?.asString
          val format = element.get("format")?.asString
          if (
            !adUnitId.isNullOrEmpty() &&
              !format.isNullOrEmpty() &&
              inventoryUnitRegex.matches(adUnitId)
          ) {
            adUnitIdsByFormat.getOrPut(format) { ArrayList() }.add(adUnitId)
          }
        }
      }

      if (adUnitIdsByFormat.isNotEmpty()) {
        val matchChildAdUnits =
          flags.read("gads:match_child_ad_unit_regex:enabled", true, FlagStore.BOOLEAN) as Boolean
        val adUnitPatterns = JsonObject()
        for ((format, adUnitIds) in adUnitIdsByFormat) {
          val formatPatterns = JsonArray()
          // Each format gets one pattern entry per id, in the order AdUnitIdComparator gives.
          for (adUnitId in adUnitIds.sortedWith(AdUnitIdComparator())) {
            val including = JsonArray()
            // The escape set is reread from the flags for every id.
            val charsToEscape =
              flags.read(
                "gads:ad_unit_id_chars_to_escape",
                "<([{\\^=$!|]})?*+.>-",
                FlagStore.STRING,
              ) as String
            // Each character in the escape set becomes its hex code, so "a.b" becomes "a\x{2e}b"
            // because '.' is code 46; characters outside the set, including '/', stay as they are.
            val escaped = StringBuilder()
            for (char in adUnitId) {
              if (charsToEscape.contains(char)) {
                // Regex metacharacters are written as \x{hex}.
                escaped.append("\\x{" + char.code.toString(16) + "}")
              } else {
                escaped.append(char)
              }
            }
            val escapedId = escaped.toString()
            // The exact pattern matches the id with an optional trailing slash; the child pattern
            // matches the id, a slash, any number of "//" pairs, then a non-slash character. For
            // "/123/abc" these are "^/123/abc/?$" and "^/123/abc/(//)*[^/]".
            var exactPattern = "^" + escapedId + "/?$"
            var childPattern = "^" + escapedId + "/(//)*[^/]"
            if (matchChildAdUnits) {
              // The first network code may be followed by a comma-separated child network code.
              val digits = Regex("\\d+")
              // Only the first digit run changes, which with the default regex is the network code
              // after the leading slash: "^/123/abc/?$" becomes "^/123(,\d+)?/abc/?$", so
              // "/123,456/abc" also matches.
              val exactMatch = digits.find(exactPattern)
              if (exactMatch != null) {
                exactPattern =
                  exactPattern.replaceRange(exactMatch.range, exactMatch.value + "(,\\d+)?")
              }
              val childMatch = digits.find(childPattern)
              if (childMatch != null) {
                childPattern =
                  childPattern.replaceRange(childMatch.range, childMatch.value + "(,\\d+)?")
              }
            }
            // Both alternatives go into one including entry; excluding is left empty, and
            // effective_ad_unit_id keeps the raw, unescaped id.
            including.add(exactPattern + "|" + childPattern)
            val patternSettings = JsonObject()
            patternSettings.add("including", including)
            patternSettings.add("excluding", JsonArray())
            patternSettings.addProperty("effective_ad_unit_id", adUnitId)
            formatPatterns.add(patternSettings)
          }
          adUnitPatterns.add(format, formatPatterns)
        }
        // ad_unit_patterns is added only when at least one id qualified.
        json.add("ad_unit_patterns", adUnitPatterns)
      }
    }

    // initializer_settings.config is created even when no listed adapter has a config.
    val initializerConfig =
      JsonHelper.getOrCreateObject(JsonHelper.getOrCreateObject(json, "initializer_settings"), "config")
    for (adapterName in
      flags.read(
        "gads:ad_colony_adapters_name_list_for_cld",
        listOf(
          "GADMediationAdapterAdColony",
          "GADMAdapterAdColony",
          "com.google.ads.mediation.adcolony.AdColonyMediationAdapter",
          "com.jirbo.adcolony.AdColonyAdapter",
        ),
        FlagStore.STRING_LIST,
      ) as List<String>) {
      // Adapter names from the flag list that have no config, or no data array in it, are skipped.
      val adapterConfig = JsonHelper.getObject(initializerConfig, adapterName) ?: continue
      val entries = JsonHelper.getArray(adapterConfig, "data") ?: continue
      val validEntries = JsonArray()
      for (element in entries) {
        if (element is JsonObject) {
          // An entry whose data is missing or not an object is dropped.
          val entryData =
            try {
              element.getAsJsonObject("data")
            } catch (e: Exception) {
              null
            } ?: continue
          // The two copies run in this order so that an entry holding only one of zone_id or
          // zone_ids can gain the other before the check below.
          JsonHelper.putIfNotNull(entryData, "zone_ids", entryData.get("zone_id"))
          JsonHelper.putIfNotNull(entryData, "zone_id", entryData.get("zone_ids"))
          // Only object entries with zone_id, zone_ids and app_id survive, and the filtered array
          // replaces data even when it is empty.
          if (entryData.has("zone_id") && entryData.has("zone_ids") && entryData.has("app_id")) {
            validEntries.add(element)
          }
        }
      }
      adapterConfig.add("data", validEntries)
    }

    // publisher_permissions is removed from the response; what it says is moved into
    // common_settings.
    val publisherPermissions = JsonHelper.getArray(json, "publisher_permissions")
    json.remove("publisher_permissions")
    val sameAppKeyOptOutPlatforms = ArrayList<String>()
    val p13nDisabledPlatforms = ArrayList<String>()
    // eoidOptIn starts true only for a non-empty array and stays true only while every object
    // entry has a truthy eoid_enabled; entries "true" and "1" give true, a missing array gives
    // false.
    var eoidOptIn = publisherPermissions != null && publisherPermissions.size() > 0
    for (element in publisherPermissions ?: JsonArray()) {
      if (element is JsonObject) {
        eoidOptIn = eoidOptIn && JsonHelper.isTruthy(element.get("eoid_enabled"), trueishValues)
        // The eoid check above runs first, so an entry without a platform still counts toward
        // eoid_opt_in and only skips the platform lists.
        val platform = element.get("platform")?.asString ?: continue
        if (JsonHelper.isTruthy(element.get("same_app_key_opt_out"), trueishValues)) {
          sameAppKeyOptOutPlatforms.add(platform)
        }
        if (JsonHelper.isTruthy(element.get("same_app_key_p13n_disabled"), trueishValues)) {
          p13nDisabledPlatforms.add(platform)
        }
      }
    }
    // eoid_opt_in is always written, while the two platform lists are written only when non-empty.
    commonSettings.addProperty("eoid_opt_in", eoidOptIn)
    if (sameAppKeyOptOutPlatforms.isNotEmpty()) {
      commonSettings.add("same_app_key_opt_out_platforms", Gson().toJsonTree(sameAppKeyOptOutPlatforms))
    }
    if (p13nDisabledPlatforms.isNotEmpty()) {
      commonSettings.add("same_app_key_p13n_disabled_platforms", Gson().toJsonTree(p13nDisabledPlatforms))
    }

    // platform_settings is removed whether or not it can be read, and only ga_settings.gmp_app_id
    // is carried into common_settings.
    val platformSettings =
      try {
        json.getAsJsonObject("platform_settings")
      } catch (e: Exception) {
        null
      }
    json.remove("platform_settings")
    val gaSettings =
      if (platformSettings != null) {
        try {
          platformSettings.getAsJsonObject("ga_settings")
        } catch (e: Exception) {
          null
        }
      } else {
        null
      }
    JsonHelper.putIfNotNull(commonSettings, "gmp_app_id", gaSettings?.get("gmp_app_id"))
    // odf_settings is dropped in every case.
    json.remove("odf_settings")

    var signalAdapters = JsonHelper.getArray(json, "signal_adapters")
    // Conversion from adapter_settings runs only when signal_adapters is missing or empty and
    // adapter_settings has entries.
    if (signalAdapters == null || signalAdapters.size() == 0) {
      val adapterSettings = JsonHelper.getArray(json, "adapter_settings")
      if (adapterSettings != null && adapterSettings.size() > 0) {
        // Older responses describe signal adapters through their permission sets.
        signalAdapters = JsonArray()
        for (element in adapterSettings) {
          if (element is JsonObject) {
            val signalAdapter = JsonObject()
            JsonHelper.putIfNotNull(signalAdapter, "adapter_class_name", element.get("adapter_class_name"))
            val permissionSet = JsonHelper.getArray(element, "permission_set")
            if (permissionSet != null) {
              // all() is true for an empty permission set and ignores non-object permissions; one
              // permission with collect_secure_signals false makes collect_signals false. An entry
              // without a permission_set gets neither property.
              signalAdapter.addProperty(
                "collect_signals",
                permissionSet.all { permission ->
                  permission !is JsonObject ||
                    permission.get("collect_secure_signals")?.asBoolean == true
                },
              )
              signalAdapter.addProperty(
                "keep_for_rendering",
                permissionSet.all { permission ->
                  permission !is JsonObject || permission.get("enable_rendering")?.asBoolean == true
                },
              )
            }
            signalAdapters.add(signalAdapter)
          }
        }
        json.add("signal_adapters", signalAdapters)
      }
    }
    // Only adapters whose keep_for_rendering is not truthy stay, and non-object elements are
    // dropped, so an adapter with keep_for_rendering true is removed.
    if (signalAdapters != null && signalAdapters.size() != 0) {
      val remainingAdapters = JsonArray()
      for (element in signalAdapters) {
        if (element is JsonObject) {
          if (!JsonHelper.isTruthy(element.get("keep_for_rendering"), trueishValues)) {
            remainingAdapters.add(element)
          }
        }
      }
      json.add("signal_adapters", remainingAdapters)
    }

    // The rewritten response is stored as a JSON string with isSuccessful true and an empty
    // errorReason.
    val result = JsonObject()
    result.addProperty("isSuccessful", true)
    result.addProperty("appSettingsJson", json.toString())
    result.addProperty("errorReason", "")
    return SuccessOutcome(result)
  }

  /** Requests the CLD once and parses the response. */
  suspend fun fetchConfig(request: ConfigLoaderRequest): Outcome {
    // Each stage short-circuits: a request-building or HTTP failure is returned unchanged.
    val requestOutcome = buildConfigRequest(request)
    if (requestOutcome is FailureOutcome) {
      return requestOutcome
    }
    val httpRequest = (requestOutcome as SuccessOutcome).value as HttpRequest

    val responseOutcome = retryRunner.execute(httpRequest)
    if (responseOutcome is FailureOutcome) {
      return responseOutcome
    }
    val body = ((responseOutcome as SuccessOutcome).value as HttpResponse).body
    // A null body becomes "", which Gson parses to null, so it fails with the same code 1 as
    // malformed JSON.
    val responseText = if (body != null) body.asString() else ""
    return try {
      val json =
        Gson().fromJson(responseText, JsonObject::class.java)
          ?: return ErrorOutcome("Failed to parse CLD response.", 1)
      processResponse(json)
    } catch (e: JsonSyntaxException) {
      ErrorOutcome("Failed to parse CLD response.", 1)
    }
  }

  override suspend fun load(): Outcome {
    // The fetch runs fire-and-forget, and load returns success at once whether or not shouldFetch
    // allowed it; the flag and start time are set before fetching so a concurrent shouldFetch sees
    // them.
    scope.launch(DefaultLaunchContext) {
      if (shouldFetch()) {
        fetchInProgress = true
        lastFetchTime = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
        fetchAppSettings(true, null)
      }
    }
    return SuccessOutcome(Unit)
  }

  /** Returns the milliseconds since the last successful refresh, or 0 if none happened yet. */
  suspend fun elapsedSinceRefresh(): Long {
    mutex.withLock {
      var elapsed = 0L
      // With lastRefreshTime at 10,000 ms and the clock at 70,000 ms, this returns 60,000.
      if (lastRefreshTime != Duration.ZERO) {
        elapsed = SystemClock.elapsedRealtime() - lastRefreshTime.inWholeMilliseconds
      }
      return elapsed
    }
  }

  /** Waits for the cache-hit delay, then fetches the settings for the given `adUnitId`. */
  suspend fun fetchForAdUnit(adUnitId: String): Boolean {
    // The default delay is 60 seconds; the fetch that follows is marked as not from init, so
    // fetchWithRetries will not retry it.
    val fetchDelay =
      flags.read(
        "gads:cld_fetch_delay_on_cache_hit",
        60.toDuration(DurationUnit.SECONDS),
        FlagStore.DURATION_SECONDS,
      ) as Duration
    delay(fetchDelay)

    return withContext(workContext) { fetchAppSettings(false, adUnitId) }
  }

  /**
   * Fetches the CLD, retrying with a growing interval while the fetch was started from
   * initialization.
   */
  suspend fun fetchWithRetries(request: ConfigLoaderRequest): Outcome {
    // The loop below makes retries + 1 attempts.
    val retries =
      (flags.read(
          "gads:cld_request_retries",
          FlagDefaults.defaultInt(flags, "gads:cld_request_retries", 0),
          FlagStore.INT,
        ) as Number)
        .toInt()
    var throttleInterval =
      flags.read(
        "gads:cld_request_throttle_interval_ms",
        5.toDuration(DurationUnit.SECONDS),
        FlagStore.DURATION_MILLIS,
      ) as Duration

    // With retries = 2 and the default interval, an init caller waits 5 s and then 15 s between
    // its three attempts; a caller not from init gets its first failure back.
    for (attempt in 0..retries) {
      val result = fetchConfig(request)
      if (
        result is SuccessOutcome ||
          result is FailureOutcome && (!request.isCalledFromInit || attempt == retries)
      ) {
        return result
      }
      delay(throttleInterval)
      throttleInterval *= 3
    }

    return ErrorOutcome("Failed to successfully fetch app settings after all retries.", 1)
  }

  /** Whether a new fetch is allowed given the running fetch, the cache and the intervals. */
  suspend fun shouldFetch(): Boolean {
    // Any one reason is enough to return false; the checks run from cheapest to most involved.
    if (fetchInProgress) {
      return false
    }

    // Valid cached settings block a fetch however much time has passed.
    if (settingsStore.hasValidSettings()) {
      return false
    }

    val millis = DurationUnit.MILLISECONDS
    if (lastFetchTime != Duration.ZERO) {
      val sinceLastFetch = SystemClock.elapsedRealtime().toDuration(millis) - lastFetchTime
      val throttleInterval =
        flags.read(
          "gads:fetch_app_settings_using_cld:throttle_interval_ms",
          5.toDuration(DurationUnit.SECONDS),
          FlagStore.DURATION_MILLIS,
        ) as Duration
      // With the default 5-second throttle, a fetch started 3 seconds ago blocks this one.
      if (sinceLastFetch < throttleInterval) {
        return false
      }
    }

    if (lastRefreshTime != Duration.ZERO) {
      val sinceLastRefresh = SystemClock.elapsedRealtime().toDuration(millis) - lastRefreshTime
      val refreshInterval =
        flags.read(
          "gads:fetch_app_settings_using_cld:refresh_interval_ms",
          2.toDuration(DurationUnit.HOURS),
          FlagStore.DURATION_MILLIS,
        ) as Duration
      // With the default, a new fetch waits at least 2 hours after the last stored settings.
      if (sinceLastRefresh < refreshInterval) {
        return false
      }
    }

    return true
  }

  /** Builds the CLD HTTP request, identifying the app by app id or ad unit id. */
  suspend fun buildConfigRequest(request: ConfigLoaderRequest): Outcome {
    val language = LanguageResolver.resolve(languageResolver.config).language
    // A resolved language of "ru", in any case, selects the alternate host; any other or null
    // language uses the default host, and both get the same path.
    val isRussian = if (language != null) language.lowercase() == "ru" else false
    val host = if (isRussian) "https://mediation.goog" else "https://googleads.g.doubleclick.net"

    val urlBuilder = HttpRequestBuilder()
    urlBuilder.setUrl(host + "/getconfig/pubsetting")
    urlBuilder.addParam("app_name", request.packageName)
    urlBuilder.addParam("eid", request.experimentIds)
    urlBuilder.addParam("js", request.afmaVersion)
    val versionCode = request.versionCode
    if (versionCode != null) {
      urlBuilder.addParam("vnm", versionCode.toInt().toString())
    }

    // The instance from threadLocal must be an AieFlagProvider; when it is enabled, aie=1 is
    // added.
    val aieProvider = threadLocal.get() as AieFlagProvider
    if (aieProvider.isEnabled()) {
      urlBuilder.addParam("aie", "1")
    }

    val appId = request.appId
    val adUnitId = request.adUnitId

    // The app is identified in three ways, tried in order, and the first match returns.
    // groupValues holds the whole match at index 0, so size > 2 needs two capture groups;
    // "ca-app-pub-123~456" gives "ca-app-pub-123" and "456".
    val adMobAppIdRegex =
      Regex(
        flags.read(
          "gads:ad_mob_app_id_regex",
          "^(ca-app-pub-[a-zA-Z0-9\\-]+)~(.*)$",
          FlagStore.STRING,
        ) as String
      )
    val adMobMatch = adMobAppIdRegex.find(appId)
    if (adMobMatch != null && adMobMatch.groupValues.size > 2) {
      urlBuilder.addParam(RequestParam.CLIENT.paramName(), adMobMatch.groupValues[1])
      urlBuilder.addParam("admob_appcc", adMobMatch.groupValues[2])
      return SuccessOutcome(urlBuilder.build())
    }

    // With the default regex, "/1234~abc" gives iu "/1234" and msid "abc".
    val adManagerBetaAppIdRegex =
      Regex(
        flags.read(
          "gads:ad_manager_beta_app_id_regex",
          "^(\\/\\d+)~(.*)$",
          FlagStore.STRING,
        ) as String
      )
    val adManagerBetaMatch = adManagerBetaAppIdRegex.find(appId)
    if (adManagerBetaMatch != null && adManagerBetaMatch.groupValues.size > 2) {
      urlBuilder.addParam("iu", adManagerBetaMatch.groupValues[1])
      urlBuilder.addParam("msid", adManagerBetaMatch.groupValues[2])
      return SuccessOutcome(urlBuilder.build())
    }

    // The ad unit id is used only when the app id matched neither pattern; a non-matching and a
    // missing ad unit id both fail with code 2.
    if (adUnitId != null) {
      val adUnitMatch = Regex(flags.adUnitIdRegex()).find(adUnitId)
      if (adUnitMatch != null && adUnitMatch.groupValues.size > 2) {
        urlBuilder.addParam("client", adUnitMatch.groupValues[1])
        urlBuilder.addParam("slotname", adUnitMatch.groupValues[2])
        return SuccessOutcome(urlBuilder.build())
      }

      return ErrorOutcome("No ad unit id match found.", 2)
    }

    return ErrorOutcome("No client id found.", 2)
  }

  /**
   * Runs `fetch` and stores the settings it returns. Returns whether settings were stored.
   */
  suspend fun executeCldFetch(fetch: suspend () -> JsonObject?): Boolean {
    try {
      val settings = fetch()
      // A null result falls through to the failure notification just like an exception.
      if (settings != null) {
        // The refresh time is written under the same mutex that elapsedSinceRefresh reads it
        // under.
        mutex.withLock {
          lastRefreshTime = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
        }

        // The store gets wall-clock milliseconds, while the refresh checks use monotonic time.
        settingsStore.save(settings, System.currentTimeMillis())
        // The notification is launched separately, so this returns without waiting for it.
        scope.launch(DefaultLaunchContext) { stateHolder.onSettingsUpdated() }
        return true
      }
    } catch (e: Exception) {
      // Cancellation is rethrown so it is not reported as a failed fetch; other exceptions are
      // reported with loggable set to false, logged, and then end in the failure path.
      if (e is CancellationException) throw e
      val report = ErrorReports.current()
      report.options().loggable = false
      report.report(e)
      errorLogger.log("ConfigLoader.executeCldFetch", e)
    }

    // Reached after a null result or a caught exception.
    scope.launch(DefaultLaunchContext) { stateHolder.onSettingsFetchFailed() }
    return false
  }

  /**
   * Goes through fetchForAdUnit, so the fetch is delayed and tied to this request's ad unit id.
   */
  override suspend fun load(request: BaseRequest) {
    fetchForAdUnit(request.adUnitId)
  }

  /** Fetches the application settings and stores them on success. */
  suspend fun fetchAppSettings(isCalledFromInit: Boolean, adUnitId: String?): Boolean {
    // Without an init config the application id is empty, which matches neither app id pattern in
    // buildConfigRequest.
    val applicationId = initConfigProvider.get()?.applicationId ?: ""
    val packageName = context.packageName
    // The version code is null when the application info is missing or the package is not found.
    val versionCode: Int? =
      try {
        val applicationInfo = context.applicationInfo
        if (applicationInfo != null) {
          context.packageManager.getPackageInfo(applicationInfo.packageName, 0).versionCode
        } else {
          null
        }
      } catch (e: PackageManager.NameNotFoundException) {
        null
      }
    val request =
      ConfigLoaderRequest(
        applicationId,
        adUnitId,
        isCalledFromInit,
        packageName,
        versionCode,
        sdkVersion,
        flags.experimentState.experimentIds(),
      )
    // The serialized form is only used by the helper path.
    val requestJson = Gson().toJsonTree(request).asJsonObject

    // The flag defaults to false, which selects the helper path; the native path keeps only a
    // SuccessOutcome holding a JsonObject, and anything else becomes null and counts as a failure.
    val fetched =
      if (!(flags.read("gads:fetch_cld_in_native:enabled", false, FlagStore.BOOLEAN) as Boolean)) {
        executeCldFetch { helper.fetchAppSettings(requestJson) }
      } else {
        executeCldFetch { (fetchWithRetries(request) as? SuccessOutcome)?.value as? JsonObject }
      }

    // A background fetch is scheduled only after a successful fetch that did not come from init,
    // and only when either background setting is on.
    if (
      (flags.backgroundFetchEnabled || flags.backgroundFetchRate > 0.0) &&
        fetched &&
        !isCalledFromInit
    ) {
      scope.launch(DefaultLaunchContext) { executor.scheduleBackgroundFetch() }
    }

    // Cleared under the mutex on every normal return, success or failure, so the next shouldFetch
    // is not blocked by it.
    mutex.withLock { fetchInProgress = false }
    return fetched
  }
}
