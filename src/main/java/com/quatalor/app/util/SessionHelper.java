/*
 * One call on Ion's default instance for the context, so every screen that uses that shared client
 * loses its cookies at once.
 */
package com.quatalor.app.util;

import android.content.Context;

import com.koushikdutta.ion.Ion;

public class SessionHelper {

    /**
     * Called by the "Settings" button of the connection-error dialogs. Drops the HTTP session the
     * network client keeps (its stored cookies), so the next request starts afresh. The user's
     * tokens, buildings and preferences are kept.
     */
    public static void clearSession(Context context) {
        Ion.getDefault(context).getCookieMiddleware().clear();
    }
}
