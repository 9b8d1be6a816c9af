package com.garreza.trikko;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Recognises the reward route on HOST and the ticket rule that Google returns share.
 */
final class RewardPolicy {
    // Tickets go into form bodies unencoded, so only these characters are accepted.
    private static final Pattern TICKET = Pattern.compile("[A-Za-z0-9_-]{1,512}");

    private RewardPolicy() {
    }

    static boolean isTicket(String value) {
        return value != null && TICKET.matcher(value).matches();
    }

    /**
     * Returns the ticket of /app/reward?ticket=T on HOST, or null for any other URL or a bad ticket.
     */
    static String ticket(String url) {
        Uri uri = Uri.parse(url);
        if (!MainActivity.isCanonical(uri) || !"/app/reward".equals(uri.getPath())) return null;
        String ticket = uri.getQueryParameter("ticket");
        return isTicket(ticket) ? ticket : null;
    }
}
