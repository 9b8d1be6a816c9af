package com.garreza.trikko;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * PKCE-style handoff for the Google login. The browser gets only the challenge; the verifier stays
 * on the device and is posted with the returned ticket, so a ticket is useless to anyone else.
 */
final class GoogleLoginHandoff {
    private static final String VERIFIER = "google_verifier";

    private final SharedPreferences prefs;

    GoogleLoginHandoff(Activity activity) {
        prefs = activity.getSharedPreferences("trikko_google", Context.MODE_PRIVATE);
    }

    /**
     * Replaces any earlier verifier. It is committed synchronously because the process may be
     * killed while the browser is in front.
     */
    String begin() throws GeneralSecurityException {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String verifier = base64.encodeToString(random);
        prefs.edit().putString(VERIFIER, verifier).commit();
        return base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    String pendingVerifier() {
        return prefs.getString(VERIFIER, null);
    }

    void clear() {
        prefs.edit().remove(VERIFIER).commit();
    }
}
