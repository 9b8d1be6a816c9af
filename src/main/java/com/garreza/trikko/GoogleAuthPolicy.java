package com.garreza.trikko;

import android.net.Uri;

/**
 * Recognises the two ends of the Google login: the start route on HOST, which only the external
 * browser may open, and the trikko://google return link that carries the ticket back.
 */
final class GoogleAuthPolicy {
    private GoogleAuthPolicy() {
    }

    /**
     * Any query passes, since the app adds its own parameters when it opens the route.
     */
    static boolean isStartRoute(String url) {
        Uri uri = Uri.parse(url);
        return MainActivity.isCanonical(uri) && "/api/account/google/start".equals(uri.getPath());
    }

    /**
     * Returns null unless the link is exactly trikko://google with a well-formed ticket.
     */
    static String callbackTicket(String url) {
        Uri uri = Uri.parse(url);
        if (!"trikko".equals(uri.getScheme()) || !"google".equals(uri.getHost())) return null;
        String ticket = uri.getQueryParameter("ticket");
        return RewardPolicy.isTicket(ticket) ? ticket : null;
    }
}
