/*
 * Tests the rewarded-video flow from the page's side: a reward URL with a ticket opens the video
 * dialog, and watching it to the end posts the ticket to the claim address. Each test calls the
 * activity's WebViewClient with requests built by request(). It then reads the dialog on screen
 * and presses its buttons with tap(). The post is read back from the recording WebView shadow.
 */
package com.garreza.trikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardTest extends Trikko {
    private static final String REWARD = "https://game.example/app/reward?ticket=";
    private static final String CLAIM = "https://game.example/api/rewards/claim";

    /**
     * Null when no dialog is showing, so assertEquals can check that nothing opened.
     */
    private static String title() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void aWatchedVideoClaimsTheRewardForItsTicket() {
        // With hasGesture true the video opens at once, with no "Ver video" question first.
        client.shouldOverrideUrlLoading(web, request(REWARD + "r_42-x", true, true));
        assertEquals("Video de recompensa", title());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CLAIM, shadow(activity).postedUrl);
        // The ticket is sent as given, with its underscore and hyphen kept, followed by
        // app=android.
        assertEquals("ticket=r_42-x&app=android", shadow(activity).postedBody);
    }

    @Test
    public void withoutATapItAsksFirstAndAVideoClosedEarlyClaimsNothing() {
        // With hasGesture false a "Ver video" question comes first, and the video only opens after
        // its positive button.
        client.shouldOverrideUrlLoading(web, request(REWARD + "r1", true, false));
        assertEquals("Ver video", title());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Video de recompensa", title());
        // The negative button reports the video as closed early, so nothing is posted and only a
        // toast is shown.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadow(activity).postedUrl);
        assertEquals("Cerraste el video antes de terminar. No sumaste la recompensa.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badTicketsAndPagesOffHostPlayNothing() {
        // In order: an empty ticket, a percent-encoded space, a 513-character ticket, a wrong
        // parameter name and another host; none may open a dialog.
        for (String url : new String[]{REWARD, REWARD + "a%20b", REWARD + "x".repeat(513),
                "https://game.example/app/reward?t=abc", "https://otro.example/app/reward?ticket=r1"}) {
            client.shouldOverrideUrlLoading(web, request(url, true, true));
            assertNull(url, dialog());
        }
        // Once the WebView itself is on another host, the request is still intercepted (true) but
        // plays nothing.
        web.loadUrl("https://otro.example/");
        assertTrue(client.shouldOverrideUrlLoading(web, request(REWARD + "r1", true, true)));
        assertNull(dialog());
    }

    @Test
    public void theDebugExtraPlaysOnlyInADebuggableApp() {
        // Without FLAG_DEBUGGABLE the extra is ignored; with it, a ticket containing a space is
        // still refused.
        controller.newIntent(launcher().putExtra("debug_reward", "dbg_1"));
        assertNull(dialog());
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        controller.newIntent(launcher().putExtra("debug_reward", "no valido"));
        assertNull(dialog());
        controller.newIntent(launcher().putExtra("debug_reward", "dbg_1"));
        assertEquals("Video de recompensa", title());
    }
}
