/*
 * Provides a shared lookup from two-letter country codes to a continent and sub-region pair, plus
 * a reader for the host app's name, version and debug flag. Country data sits in a static map that
 * is built once when the class loads and is then only read. get upper-cases its input before the
 * lookup and returns an Unknown pair on a miss. getAppInfo queries the PackageManager on every
 * call, with no caching, and turns any failure into a placeholder result instead of throwing.
 */
package com.ixvetia.mediation.admob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.Map;

import unnamed.GeoEntry;
import unnamed.GeoInfo;
import unnamed.AppInfo;
import unnamed.MapBuilder;
import unnamed.WorkContinuationBase;

/**
 * Maps 145 ISO 3166-1 alpha-2 country codes to continent + sub-region.
 * App info is read from the installed package at runtime.
 */
public final class GeoProviderAdMob {

    /**
     * This is a public compile-time constant, so Java inlines its value into any class that
     * references it. Changing it has no effect on such callers until they are recompiled too.
     */
    public static final String SDK_VERSION = "2.0.2";

    /**
     * The instance is created eagerly at class load, and the private constructor below keeps it
     * the only one. It is initialised before the static data field, so the constructor must never
     * read data, or it would see null.
     */
    public static final GeoProviderAdMob INSTANCE = new GeoProviderAdMob();

    /**
     * This stays empty and private, so outside code cannot create a second instance.
     */
    private GeoProviderAdMob() {}

    /**
     * Each entry passes continent, sub-region and code, in that order. get upper-cases its
     * argument before the lookup, so a key stored in lower case could never be found. Keep every
     * code in upper case when adding entries.
     */
    private static final Map<String, GeoInfo> data = MapBuilder.fromArray(new GeoEntry[] {
        WorkContinuationBase.create("Asia", "Southern Asia", "IN"),
        WorkContinuationBase.create("Asia", "Southern Asia", "PK"),
        WorkContinuationBase.create("Asia", "Southern Asia", "BD"),
        WorkContinuationBase.create("Asia", "Southern Asia", "NP"),
        WorkContinuationBase.create("Asia", "Southern Asia", "LK"),
        WorkContinuationBase.create("Asia", "Southern Asia", "AF"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "CN"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "JP"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "KR"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "KP"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "MN"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "TW"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "HK"),
        WorkContinuationBase.create("Asia", "Eastern Asia", "MO"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "ID"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "SG"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "MY"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "TH"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "VN"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "PH"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "MM"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "KH"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "LA"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "BN"),
        WorkContinuationBase.create("Asia", "South-Eastern Asia", "TL"),
        WorkContinuationBase.create("Asia", "Western Asia", "AE"),
        WorkContinuationBase.create("Asia", "Western Asia", "SA"),
        WorkContinuationBase.create("Asia", "Western Asia", "IL"),
        WorkContinuationBase.create("Asia", "Western Asia", "TR"),
        WorkContinuationBase.create("Asia", "Western Asia", "IR"),
        WorkContinuationBase.create("Asia", "Western Asia", "IQ"),
        WorkContinuationBase.create("Asia", "Western Asia", "QA"),
        WorkContinuationBase.create("Asia", "Western Asia", "KW"),
        WorkContinuationBase.create("Asia", "Western Asia", "OM"),
        WorkContinuationBase.create("Asia", "Western Asia", "JO"),
        WorkContinuationBase.create("Asia", "Western Asia", "LB"),
        WorkContinuationBase.create("Asia", "Western Asia", "YE"),
        WorkContinuationBase.create("Asia", "Western Asia", "SY"),
        WorkContinuationBase.create("Asia", "Western Asia", "BH"),
        WorkContinuationBase.create("Asia", "Central Asia", "KZ"),
        WorkContinuationBase.create("Asia", "Central Asia", "UZ"),
        WorkContinuationBase.create("Asia", "Central Asia", "TM"),
        WorkContinuationBase.create("Asia", "Central Asia", "TJ"),
        WorkContinuationBase.create("Asia", "Central Asia", "KG"),

        WorkContinuationBase.create("Europe", "Western Europe", "DE"),
        WorkContinuationBase.create("Europe", "Western Europe", "FR"),
        WorkContinuationBase.create("Europe", "Western Europe", "NL"),
        WorkContinuationBase.create("Europe", "Western Europe", "BE"),
        WorkContinuationBase.create("Europe", "Western Europe", "CH"),
        WorkContinuationBase.create("Europe", "Western Europe", "AT"),
        WorkContinuationBase.create("Europe", "Western Europe", "LU"),
        WorkContinuationBase.create("Europe", "Northern Europe", "GB"),
        WorkContinuationBase.create("Europe", "Northern Europe", "IE"),
        WorkContinuationBase.create("Europe", "Northern Europe", "SE"),
        WorkContinuationBase.create("Europe", "Northern Europe", "NO"),
        WorkContinuationBase.create("Europe", "Northern Europe", "DK"),
        WorkContinuationBase.create("Europe", "Northern Europe", "FI"),
        WorkContinuationBase.create("Europe", "Northern Europe", "IS"),
        WorkContinuationBase.create("Europe", "Southern Europe", "IT"),
        WorkContinuationBase.create("Europe", "Southern Europe", "ES"),
        WorkContinuationBase.create("Europe", "Southern Europe", "PT"),
        WorkContinuationBase.create("Europe", "Southern Europe", "GR"),
        WorkContinuationBase.create("Europe", "Southern Europe", "RS"),
        WorkContinuationBase.create("Europe", "Southern Europe", "HR"),
        WorkContinuationBase.create("Europe", "Southern Europe", "SI"),
        WorkContinuationBase.create("Europe", "Southern Europe", "BA"),
        WorkContinuationBase.create("Europe", "Southern Europe", "ME"),
        WorkContinuationBase.create("Europe", "Southern Europe", "MK"),
        WorkContinuationBase.create("Europe", "Southern Europe", "AL"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "PL"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "CZ"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "HU"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "RO"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "UA"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "BY"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "BG"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "SK"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "MD"),
        WorkContinuationBase.create("Europe", "Eastern Europe", "RU"),

        WorkContinuationBase.create("Africa", "Western Africa", "NG"),
        WorkContinuationBase.create("Africa", "Western Africa", "GH"),
        WorkContinuationBase.create("Africa", "Western Africa", "SN"),
        WorkContinuationBase.create("Africa", "Western Africa", "CI"),
        WorkContinuationBase.create("Africa", "Middle Africa", "CM"),
        WorkContinuationBase.create("Africa", "Middle Africa", "TD"),
        WorkContinuationBase.create("Africa", "Middle Africa", "CG"),
        WorkContinuationBase.create("Africa", "Middle Africa", "CD"),
        WorkContinuationBase.create("Africa", "Middle Africa", "GA"),
        WorkContinuationBase.create("Africa", "Middle Africa", "GQ"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "KE"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "UG"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "TZ"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "ET"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "SO"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "RW"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "BI"),
        WorkContinuationBase.create("Africa", "Southern Africa", "ZA"),
        WorkContinuationBase.create("Africa", "Southern Africa", "BW"),
        WorkContinuationBase.create("Africa", "Southern Africa", "ZW"),
        WorkContinuationBase.create("Africa", "Southern Africa", "ZM"),
        WorkContinuationBase.create("Africa", "Southern Africa", "NA"),
        WorkContinuationBase.create("Africa", "Southern Africa", "LS"),
        WorkContinuationBase.create("Africa", "Southern Africa", "SZ"),
        WorkContinuationBase.create("Africa", "Eastern Africa", "MZ"),
        WorkContinuationBase.create("Africa", "Northern Africa", "EG"),
        WorkContinuationBase.create("Africa", "Northern Africa", "MA"),
        WorkContinuationBase.create("Africa", "Northern Africa", "DZ"),
        WorkContinuationBase.create("Africa", "Northern Africa", "TN"),
        WorkContinuationBase.create("Africa", "Northern Africa", "LY"),
        WorkContinuationBase.create("Africa", "Northern Africa", "SD"),

        WorkContinuationBase.create("America", "Northern America", "US"),
        WorkContinuationBase.create("America", "Northern America", "CA"),
        WorkContinuationBase.create("America", "Central America", "MX"),
        WorkContinuationBase.create("America", "Central America", "GT"),
        WorkContinuationBase.create("America", "Caribbean", "CU"),
        WorkContinuationBase.create("America", "Caribbean", "DO"),
        WorkContinuationBase.create("America", "Caribbean", "JM"),
        WorkContinuationBase.create("America", "Caribbean", "HT"),
        WorkContinuationBase.create("America", "South America", "BR"),
        WorkContinuationBase.create("America", "South America", "AR"),
        WorkContinuationBase.create("America", "South America", "CL"),
        WorkContinuationBase.create("America", "South America", "CO"),
        WorkContinuationBase.create("America", "South America", "PE"),
        WorkContinuationBase.create("America", "South America", "VE"),
        WorkContinuationBase.create("America", "South America", "EC"),
        WorkContinuationBase.create("America", "South America", "BO"),
        WorkContinuationBase.create("America", "South America", "PY"),
        WorkContinuationBase.create("America", "South America", "UY"),

        WorkContinuationBase.create("Oceania", "Australia & New Zealand", "AU"),
        WorkContinuationBase.create("Oceania", "Australia & New Zealand", "NZ"),
        WorkContinuationBase.create("Oceania", "Melanesia", "PG"),
        WorkContinuationBase.create("Oceania", "Melanesia", "FJ"),
        WorkContinuationBase.create("Oceania", "Melanesia", "SB"),
        WorkContinuationBase.create("Oceania", "Melanesia", "VU"),
        WorkContinuationBase.create("Oceania", "Melanesia", "NC"),
        WorkContinuationBase.create("Oceania", "Micronesia", "FM"),
        WorkContinuationBase.create("Oceania", "Micronesia", "GU"),
        WorkContinuationBase.create("Oceania", "Micronesia", "KI"),
        WorkContinuationBase.create("Oceania", "Micronesia", "MH"),
        WorkContinuationBase.create("Oceania", "Micronesia", "NR"),
        WorkContinuationBase.create("Oceania", "Micronesia", "PW"),
        WorkContinuationBase.create("Oceania", "Polynesia", "WS"),
        WorkContinuationBase.create("Oceania", "Polynesia", "TO"),
        WorkContinuationBase.create("Oceania", "Polynesia", "TV"),

        WorkContinuationBase.create("Antarctica", "Antarctica", "AQ")
    });

    /** Lookup geo entry for ISO 3166-1 alpha-2 country code. Unknown on miss. */
    public final GeoInfo get(String countryCode) {
        GeoInfo info = data.get(countryCode.toUpperCase(Locale.ROOT));
        // Example: "de" becomes "DE" and returns the Western Europe entry, while "xx" finds
        // nothing and gets the fallback. Each miss builds a new GeoInfo from two "Unknown"
        // strings, so callers should compare contents, not identity.
        return info == null ? new GeoInfo("Unknown", "Unknown") : info;
    }

    /**
     * Read app info from the installed package at call time.
     */
    public final AppInfo getAppInfo(Context context) {
        // Every step shares one try block. A missing package, a null label or a null context all
        // fall through to the same placeholder result instead of propagating.
        try {
            // The package name comes from the context itself, so the method always describes the
            // app it runs in, never another installed package.
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // This is a bitwise test of the manifest's debuggable bit. It is true for a debuggable
            // build even when other flag bits are also set.
            boolean isDebugBuild = (context.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // Flags value 0 asks for no optional sections; only the basic version fields read
            // below are needed. getPackageInfo throws NameNotFoundException if the package cannot
            // be resolved, which the catch below absorbs.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // getApplicationLabel returns a CharSequence, which may be styled text, and toString
            // flattens it to a plain string.
            String appName = pm.getApplicationLabel(context.getApplicationInfo()).toString();
            // On API 28 and above, getLongVersionCode also carries the major version bits. Below
            // 28, only the int field exists, and it is widened to long. For example, versionCode
            // 42 with no major part gives 42 on either path.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // versionName is optional in the manifest and may be null. A lowercase "unknown"
            // replaces it, so AppInfo never receives null for this field.
            String versionName = packageInfo.versionName != null
                    ? packageInfo.versionName : "unknown";
            // The arguments go in this order: label, version name, package name, version code as a
            // decimal string, and the debug flag. String.valueOf turns 42L into "42".
            return new AppInfo(appName, versionName, packageName,
                    String.valueOf(versionCode), isDebugBuild);
        } catch (Exception e) {
            // On any failure the version name uses lowercase "unknown", matching the null default
            // above. The other text fields use "Unknown", and the debug flag reports false even if
            // the build is debuggable.
            return new AppInfo("Unknown", "unknown", "Unknown", "Unknown", false);
        }
    }
}
