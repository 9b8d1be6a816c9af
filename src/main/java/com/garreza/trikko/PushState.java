package com.garreza.trikko;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

/**
 * Remembers which game session notifications were last bound to on this device, so a reminder
 * opens only for the player who enabled them.
 */
final class PushState {
    private static final String SESSION = "bound_session";

    private PushState() {
    }

    /**
     * The value of the trikko_session cookie for HOST, or null when there is none.
     */
    static String currentSession() {
        String cookies = CookieManager.getInstance().getCookie("https://" + MainActivity.HOST);
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String pair = cookie.trim();
            if (pair.startsWith("trikko_session=") && pair.length() > "trikko_session=".length())
                return pair.substring("trikko_session=".length());
        }
        return null;
    }

    static boolean bound(Context context, String session) {
        return session != null && session.equals(prefs(context).getString(SESSION, null));
    }

    /**
     * A null session unbinds, since putString with null removes the key.
     */
    static void bind(Context context, String session) {
        prefs(context).edit().putString(SESSION, session).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("trikko_push", Context.MODE_PRIVATE);
    }
}
