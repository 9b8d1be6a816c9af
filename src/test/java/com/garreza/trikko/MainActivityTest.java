/*
 * Exercises the activity's WebView shell through the clients it registers: HOST-only navigation
 * and request filtering, WhatsApp links, the loading cover and its messages, back handling,
 * fullscreen video, popups, refused downloads and device access, and rotation and teardown. Tests
 * call the client callbacks directly in the order WebView would, so the order of calls within a
 * test matters.
 */
package com.garreza.trikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Trikko {
    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    private View cover() {
        // The second child of the activity's root view is the cover laid over the game while
        // loading or after a failure.
        return root(activity).getChildAt(1);
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private WebView popup() {
        // onCreateWindow returns the new WebView through a transport carried in a Message, so one
        // is built for the main looper; a false return means the popup was refused and yields
        // null.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        return chrome().onCreateWindow(web, false, true, message) ? transport.getWebView() : null;
    }

    private static WebResourceResponse response(int status) {
        // A status-only response for onReceivedHttpError, with empty headers and no body.
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", Map.of(), null);
    }

    @Test
    public void startKeepsTheScreenOnAndCoversHomeUntilACanonicalCommit() {
        assertEquals(HOME, loaded());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, cover().getVisibility());
        assertEquals("PREPARANDO EL ESTADIO", message(activity).getText().toString());
        client.onPageStarted(web, HOME, null);
        // The cover hides only after a HOME page has both started and become visible.
        client.onPageCommitVisible(web, HOME);
        assertEquals(View.GONE, cover().getVisibility());
    }

    @Test
    public void pagesStayOnHostAndALoadThatLeavesFails() {
        // false lets the WebView load a HOST page itself; true for another host means the app
        // refused it with a toast, leaving HOME as the last load.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://game.example/liga", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://otro.example/", true, true)));
        assertEquals("Este enlace no pertenece a TRIKKO.", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, loaded());
        // A load that starts off HOST despite the override is caught at page start and brings the
        // cover back.
        client.onPageStarted(web, "https://otro.example/", null);
        assertEquals(View.VISIBLE, cover().getVisibility());
        assertEquals("No pudimos abrir un enlace seguro del juego.", message(activity).getText().toString());
    }

    @Test
    public void onlyHostItselfPassesThePageAndWorkerFilters() {
        // Each blocked URL differs from HOST in one way: plain http, another host, a subdomain,
        // HOST as the start of a longer host, user info, a non-default port, or the Google start
        // route, which only the external browser may open.
        String[] blocked = {"http://game.example/a.js", "https://cdn.example/a.js", "https://sub.game.example/a.js",
                "https://game.example.otro.example/a.js", "https://user@game.example/a.js",
                "https://game.example:8443/a.js", "https://game.example/api/account/google/start?x=1"};
        for (String url : blocked) {
            // Both the page client and the service-worker client answer with a 403 response
            // instead of letting the request through.
            assertEquals(url, 403, client.shouldInterceptRequest(web, request(url, false, false)).getStatusCode());
            assertEquals(url, 403, ShadowServiceWorkerController.client
                    .shouldInterceptRequest(request(url, false, false)).getStatusCode());
        }
        // null lets the request proceed, so the host check ignores case and an explicit 443 counts
        // as the default https port.
        assertNull(client.shouldInterceptRequest(web, request("https://GAME.example:443/a.js", false, false)));
        assertNull(ShadowServiceWorkerController.client.shouldInterceptRequest(
                request("https://game.example/sw.js", false, false)));
    }

    @Test
    public void whatsAppOpensOutsideAndAsksFirstWithoutATap() {
        // With a tap, a WhatsApp share link leaves the app at once with its URL unchanged; without
        // one the user confirms first.
        client.shouldOverrideUrlLoading(web, request("https://api.whatsapp.com/send?text=hola", true, true));
        assertEquals("https://api.whatsapp.com/send?text=hola",
                shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, request("https://wa.me/?text=hola", true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://wa.me/?text=hola"), intent.getData());
    }

    @Test
    public void lookAlikeWhatsAppHostsAreRefused() {
        // A longer host starting with wa.me, another whatsapp.com subdomain, plain http, a port
        // and user info are each refused like any foreign link.
        for (String url : new String[]{"https://wa.me.otro.example/", "https://chat.web.whatsapp.com/",
                "http://wa.me/", "https://wa.me:8443/", "https://x@wa.me/"}) {
            client.shouldOverrideUrlLoading(web, request(url, true, true));
            assertEquals(url, "Este enlace no pertenece a TRIKKO.", ShadowToast.getTextOfLatestToast());
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aFailureShowsRetryWhichReloadsHome() {
        web.loadUrl("https://game.example/partido");
        client.onReceivedError(web, request("https://game.example/partido", true, false), null);
        // The commit of the failed page does not hide the cover; only the later HOME commit after
        // retry does.
        client.onPageCommitVisible(web, "https://game.example/partido");
        // The retry button is the fifth child of the cover.
        View retry = ((ViewGroup) cover()).getChildAt(4);
        assertEquals(View.VISIBLE, cover().getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("El estadio necesita conexión a internet. Revisá tu conexión y reintentá.",
                message(activity).getText().toString());
        retry.performClick();
        assertEquals(HOME, loaded());
        assertEquals(View.GONE, retry.getVisibility());
        client.onPageCommitVisible(web, HOME);
        assertEquals(View.GONE, cover().getVisibility());
    }

    @Test
    public void httpErrorsFailOnlyTheMainFrameFrom400AndSslIsCancelled() {
        // Subresource failures leave the cover message alone; a main-frame status of 400 already
        // replaces it.
        client.onReceivedHttpError(web, request("https://game.example/a.png", false, false), response(404));
        client.onReceivedError(web, request("https://game.example/a.png", false, false), null);
        assertEquals("PREPARANDO EL ESTADIO", message(activity).getText().toString());
        client.onReceivedHttpError(web, request(HOME, true, false), response(400));
        assertEquals("El estadio está en mantenimiento. Reintentá en un momento.",
                message(activity).getText().toString());
        SslErrorHandler handler = new SslErrorHandler();
        // The SSL error is cancelled rather than proceeded, and reported on the cover.
        client.onReceivedSslError(web, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
        assertEquals("No pudimos verificar la conexión segura. Reintentá más tarde.",
                message(activity).getText().toString());
    }

    @Test
    public void backClosesFullscreenFirstThenAsksOnceAndSalirFinishes() {
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> { });
        // Back closes fullscreen video first without asking to leave; the next press opens the
        // exit dialog, and a third keeps that same dialog instead of stacking another.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertNull(dialog());
        activity.onBackPressed();
        AlertDialog exit = dialog();
        activity.onBackPressed();
        assertSame(exit, dialog());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoCoversTheGameRefusesASecondAndHideRestores() {
        boolean[] hidden = new boolean[2];
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(root(activity), video.getParent());
        // While a video is showing, a second one is refused by calling its own hide callback at
        // once, leaving the first in place.
        chrome().onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void aPopupRoutesItsFirstUrlOnlyAndIsDestroyed() {
        WebView popup = popup();
        // The popup runs no script and its client answers even a HOST request with 403, so it
        // loads no page itself.
        assertFalse(popup.getSettings().getJavaScriptEnabled());
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        assertEquals(403, popupClient.shouldInterceptRequest(popup,
                request("https://game.example/ranking", true, true)).getStatusCode());
        // about:blank is left to the popup; the first real URL is routed to the main WebView, and
        // a later one is swallowed, as the last load stays on ranking.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("about:blank", true, true)));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://game.example/ranking", true, true)));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://game.example/otra", true, true)));
        assertEquals("https://game.example/ranking", loaded());
        // The popup is destroyed on a later main-looper task, which idle runs.
        idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // A destroyed popup frees its slot, so three new ones are accepted again.
        assertNotNull(popup());
        assertNotNull(popup());
        assertNotNull(popup());
    }

    @Test
    public void popupsAreRefusedPastThreeAndOffHostAndUnusedOnesGoAfter30s() {
        WebView[] popups = {popup(), popup(), popup()};
        // A fourth popup is refused while three are open.
        assertNull(popup());
        // After 30 seconds the unused popups are destroyed and a slot opens again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        for (WebView popup : popups) assertTrue(shadowOf(popup).wasDestroyCalled());
        assertNotNull(popup());
        web.loadUrl("https://otro.example/");
        // A main page off HOST gets no popups at all.
        assertNull(popup());
    }

    @Test
    public void downloadsFilesAndDevicePermissionsAreRefused() {
        // The APK download is refused with a toast pointing to the official site.
        shadowOf(web).getDownloadListener().onDownloadStart("https://game.example/trikko.apk", "", "",
                "application/vnd.android.package-archive", 1);
        assertEquals("Las actualizaciones se descargan desde la web oficial de TRIKKO.",
                ShadowToast.getTextOfLatestToast());
        Uri[][] chosen = {new Uri[0]};
        // Returning true claims the chooser, and the callback gets null, which cancels it; camera
        // access asked by a HOST page is then denied.
        assertTrue(chrome().onShowFileChooser(web, value -> chosen[0] = value, null));
        assertNull(chosen[0]);
        assertEquals("Para subir archivos, abrí TRIKKO en tu navegador.", ShadowToast.getTextOfLatestToast());
        boolean[] denied = {false};
        chrome().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://game.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void rotationRelaysOutInPlaceAndDestroyCleansUp() {
        WebView popup = popup();
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> { });
        RuntimeEnvironment.setQualifiers("+land");
        // The same activity instance survives the configuration change, so it handles rotation
        // itself: fullscreen video closes and the WebView is laid out again at full width.
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertNull(video.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        // Destroy tears down the open popup and the main WebView and detaches it from its parent.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }
}
