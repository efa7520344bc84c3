/*
 * Builds a fixed set of HTTP request headers describing the platform, app version, device model,
 * SDK level and URL-encoded signature SHA-1 once per process, and returns the same cached map on
 * every later call.
 */
package com.quatalor.app.util;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestHeaders {

    private static Map<String, List<String>> headers = null;

    /**
     * The context is used only on the first call; each header maps to a single-value list.
     */
    public static Map<String, List<String>> getHeaders(Context context) {
        if (headers == null) {
            headers = new HashMap<>();
            headers.put("device-platform", Collections.singletonList("android"));
            headers.put("app-version", Collections.singletonList(AppVersion.getVersionName(context)));
            headers.put("app-version-code", Collections.singletonList(String.valueOf(AppVersion.getVersionCode(context))));
            headers.put("device-name", Collections.singletonList(Build.MANUFACTURER + " " + Build.PRODUCT));
            headers.put("device-sdk", Collections.singletonList(String.valueOf(android.os.Build.VERSION.SDK_INT)));
            headers.put("app-signature", Collections.singletonList(URLEncoder.encode(AppSignature.getSignatureSha1(context))));
        }
        return headers;
    }
}
