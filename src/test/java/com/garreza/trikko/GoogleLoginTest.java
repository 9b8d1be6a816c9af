package com.garreza.trikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest extends Trikko {
    private static final String START = "https://game.example/api/account/google/start";
    private static final String CONSUME = "https://game.example/api/account/google/consume";

    /** Taps the start route and returns the challenge that the browser is sent. */
    private String startLogin() {
        assertTrue(client.shouldOverrideUrlLoading(web, request(START, true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        Uri uri = browser.getData();
        // With the query stripped, the opened URI is exactly START, so the browser gets the route
        // plus only the app's own parameters.
        assertEquals(START, uri.buildUpon().clearQuery().build().toString());
        assertEquals("android", uri.getQueryParameter("platform"));
        return uri.getQueryParameter("android_challenge");
    }

    private void giveBack(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void theBrowserGetsTheChallengeOfTheVerifierThatTheReturnPosts() throws Exception {
        String challenge = startLogin();
        giveBack("trikko://google?ticket=Tk_9-a");
        assertEquals(CONSUME, shadow(activity).postedUrl);
        String body = shadow(activity).postedBody;
        // 32 random bytes in unpadded base64url take 43 characters (32 × 4 / 3 = 42.67, rounded
        // up), and the verifier sits between the ticket and app=android.
        assertTrue(body, body.matches("ticket=Tk_9-a&android_verifier=[A-Za-z0-9_-]{43}&app=android"));
        // Prefixing "?" lets Uri parse the form body as a query string.
        String verifier = Uri.parse("?" + body).getQueryParameter("android_verifier");
        // The challenge must be the unpadded base64url SHA-256 of the posted verifier, the same
        // derivation GoogleLoginHandoff.begin uses.
        assertEquals(challenge, Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void withoutATapItAsksFirst() {
        // The extra query on the start route is accepted, but without a tap nothing opens until
        // the dialog is confirmed.
        client.shouldOverrideUrlLoading(web, request(START + "?from=menu", true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("platform"));
    }

    @Test
    public void badOrUnexpectedReturnsPostNothing() {
        startLogin();
        // No ticket, a ticket with a character outside the ticket pattern, and a host other than
        // google are each rejected before anything is posted.
        for (String link : new String[]{"trikko://google", "trikko://google?ticket=a+b", "trikko://otro?ticket=abc"}) {
            giveBack(link);
            assertEquals(link, "El enlace de acceso no es válido.", ShadowToast.getTextOfLatestToast());
            assertNull(link, shadow(activity).postedUrl);
        }
        giveBack("trikko://google?ticket=first");
        // Cleared so the next assertion sees only a post made by the second return; the first
        // return used up the attempt.
        shadow(activity).postedUrl = null;
        giveBack("trikko://google?ticket=second");
        assertNull(shadow(activity).postedUrl);
        assertEquals("Volvé a tocar Entrar con Google para iniciar un acceso nuevo.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReturnWithNothingPendingIsRefusedAndHomeLoads() {
        // A cold start from a return link with no earlier start posts nothing and falls back to
        // HOME.
        MainActivity cold = start(new Intent(Intent.ACTION_VIEW, Uri.parse("trikko://google?ticket=abc"))).get();
        assertNull(shadow(cold).postedUrl);
        assertEquals(HOME, shadowOf(web(cold)).getLastLoadedUrl());
        assertEquals("Volvé a tocar Entrar con Google para iniciar un acceso nuevo.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleOkEndsTheHandoff() {
        startLogin();
        giveBack("trikko://google?ticket=abc");
        // Reaching HOST with google=ok ends the attempt, so replaying the same link afterwards
        // posts nothing.
        client.onPageStarted(web, "https://game.example/?google=ok", null);
        shadow(activity).postedUrl = null;
        giveBack("trikko://google?ticket=abc");
        assertNull(shadow(activity).postedUrl);
    }

    @Test
    public void aFailedConsumeGoesHomeAndAllowsANewAttempt() {
        startLogin();
        giveBack("trikko://google?ticket=abc");
        web.loadUrl(CONSUME);
        // A main-frame error on the consume load sends the player home with a toast and no dialog,
        // and a fresh ticket can still be posted afterwards.
        client.onReceivedError(web, request(CONSUME, true, false), null);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals("No pudimos completar Google. Volvé a tocar Entrar con Google.",
                ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        giveBack("trikko://google?ticket=again");
        // Only the first field is compared because the verifier is random.
        assertEquals("ticket=again", shadow(activity).postedBody.split("&")[0]);
    }
}
