/*
 * Builds and runs one HTTPS GET with query parameters and headers, returning the status code and
 * UTF-8 body in an HttpResponse. buildUrl encodes the query map onto the base URL. fetchResponse
 * opens that URL, sends the headers collected by addHeader and reads the whole body. It closes the
 * stream and the connection whether or not the request succeeds. Headers only take effect if they
 * are added before fetchResponse runs.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpGetRequest {
    public final String baseUrl;
    public final HashMap<String, String> headers;
    public final HashMap<String, String> queryParams;

    public HttpGetRequest(HashMap<String, String> queryParams, String baseUrl) {
        this.baseUrl = baseUrl;
        this.queryParams = queryParams;
        this.headers = new HashMap<>();
    }

    /**
     * Keys go in as-is, values are URL-encoded as UTF-8, and a null value leaves just "key=". Pair
     * order follows HashMap iteration. Example: {q: "a b"} on base "api/v1" gives "api/v1?q=a+b".
     */
    public static String buildUrl(HashMap<String, String> queryParams, String baseUrl) throws UnsupportedEncodingException {
        StringBuilder queryBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = queryParams.entrySet().iterator();

        // Append first query param without "&"
        if (iterator.hasNext()) {
            Map.Entry<String, String> firstEntry = iterator.next();
            queryBuilder.append(firstEntry.getKey())
                    .append("=")
                    .append(firstEntry.getValue() != null ?
                            URLEncoder.encode( firstEntry.getValue(), "UTF-8") : "");
        }

        // Append remaining query params separated by "&"
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            queryBuilder.append("&")
                    .append(entry.getKey())
                    .append("=")
                    .append(entry.getValue() != null ?
                            URLEncoder.encode(entry.getValue(), "UTF-8") : "");
        }

        String finalQueryString = queryBuilder.toString();

        // An empty map returns the base untouched, with no trailing "?".
        if (finalQueryString.isEmpty()) {
            return baseUrl;
        }
        // A base that already holds a query gets "&" first unless it already ends in one; for
        // example, "api?x=1" becomes "api?x=1&q=a+b".
        if (baseUrl.contains("?")) {
            if (!baseUrl.endsWith("&")) {
                finalQueryString = "&".concat(finalQueryString);
            }
            return baseUrl.concat(finalQueryString);
        }
        return TextUtil.concat(baseUrl, "?", finalQueryString);
    }

    public final HttpResponse fetchResponse() throws IOException {
        ThreadChecks.checkWorkerThread();

        int responseCode = 0;
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        String responseBody = null;

        try {
            String fullUrl = buildUrl(this.queryParams, this.baseUrl);
            String logMessage = "GET Request URL: ".concat(fullUrl);
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", logMessage, null);
            }

            URL url = new URL(fullUrl);
            // A base URL that is not https makes this cast throw ClassCastException.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");

            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            connection.connect();
            responseCode = connection.getResponseCode();
            // For an error status, getInputStream throws, so the IOException escapes and no
            // HttpResponse is returned even though the code was read.
            inputStream = connection.getInputStream();

            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));

                char[] buffer = new char[8192];
                StringBuilder responseBuilder = new StringBuilder();

                int bytesRead;
                // bytesRead counts chars, and only that many are copied from the 8192-char buffer
                // on each pass.
                while ((bytesRead = reader.read(buffer)) != -1) {
                    responseBuilder.append(buffer, 0, bytesRead);
                }

                responseBody = responseBuilder.toString();
            }

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return new HttpResponse(responseCode, responseBody);
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public final void addHeader(String key, String value) {
        headers.put(key, value);
    }
}
