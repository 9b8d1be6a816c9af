package com.garreza.trikko;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Recognises the push-settings route on HOST and maps a reminder's kind to the page it opens.
 */
final class PushPolicy {
    private static final Pattern KIND = Pattern.compile("[a-z0-9_]{1,32}");

    private PushPolicy() {
    }

    static boolean isSettings(String url) {
        Uri uri = Uri.parse(url);
        return MainActivity.isCanonical(uri) && "/app/push-settings".equals(uri.getPath());
    }

    /**
     * Returns null for a null or malformed kind, so a reminder can only open a page on HOST.
     */
    static String targetForKind(String kind) {
        if (kind == null || !KIND.matcher(kind).matches()) return null;
        return "https://" + MainActivity.HOST + "/?app=android&push=" + kind;
    }
}
