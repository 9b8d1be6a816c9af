/*
 * Checks how reminders and push settings tie notifications to the signed-in game session. Every
 * test starts with the trikko_session cookie at s1; bindThroughAPageLoad grants the notification
 * permission and finishes a HOST page so s1 is bound. Reminder intents then open their kind's page
 * or fall back to HOME, and the push-settings route asks for the permission or opens the system
 * screen.
 */
package com.garreza.trikko;

import static com.garreza.trikko.Trikko.HOME;
import static com.garreza.trikko.Trikko.dialog;
import static com.garreza.trikko.Trikko.launcher;
import static com.garreza.trikko.Trikko.request;
import static com.garreza.trikko.Trikko.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String SETTINGS = "https://game.example/app/push-settings";
    private static final String TARGET = "https://game.example/?app=android&push=daily_match";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // PushState.currentSession reads this cookie value, so s1 is what gets bound.
        CookieManager.getInstance().setCookie("https://game.example", "trikko_session=s1");
    }

    private static Intent reminder(String kind, long expiresIn) {
        // The expiry extra is absolute: the current time in milliseconds plus expiresIn, so a
        // negative value makes an already expired reminder.
        return new Intent("com.garreza.trikko.OPEN_REMINDER").putExtra("push_kind", kind)
                .putExtra("push_expiry", System.currentTimeMillis() + expiresIn);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(Trikko.web(activity)).getLastLoadedUrl();
    }

    /** Binds the session as the app does: permission granted, then a canonical page finishes. */
    private ActivityController<MainActivity> bindThroughAPageLoad() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Trikko.start(launcher());
        // Finishing a HOST page with the permission already granted is what binds s1.
        Trikko.client(controller.get()).onPageFinished(Trikko.web(controller.get()), HOME);
        return controller;
    }

    @Test
    public void aReminderOpensItsTargetColdAndAsksFirstWhileRunning() {
        bindThroughAPageLoad();
        // A cold start from a reminder for the bound session loads the page
        // PushPolicy.targetForKind builds for its kind.
        assertEquals(TARGET, loaded(Trikko.start(reminder("daily_match", 3_600_000L)).get()));

        ActivityController<MainActivity> running = Trikko.start(launcher());
        // A reminder reaching a running activity keeps the current page until the dialog is
        // confirmed.
        running.newIntent(reminder("daily_match", 3_600_000L));
        assertEquals(HOME, loaded(running.get()));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TARGET, loaded(running.get()));
    }

    @Test
    public void wrongKindExpiryOrSessionLoadsHome() {
        bindThroughAPageLoad();
        // Refused in turn: an uppercase kind and a 33-character kind fail the [a-z0-9_]{1,32}
        // rule, a null kind, an expiry one second past, one 24 hours and a minute ahead
        // (86,400,000 plus 60,000 ms), and no expiry extra.
        Intent[] refused = {reminder("Daily", 3_600_000L), reminder("x".repeat(33), 3_600_000L),
                reminder(null, 3_600_000L), reminder("daily_match", -1_000L),
                reminder("daily_match", 86_400_000L + 60_000L),
                new Intent("com.garreza.trikko.OPEN_REMINDER").putExtra("push_kind", "daily_match")};
        for (Intent intent : refused) assertEquals(HOME, loaded(Trikko.start(intent).get()));
        // With s2 the current session no longer matches the bound s1, and with no cookie
        // currentSession returns null, which PushState.bound rejects.
        CookieManager.getInstance().setCookie("https://game.example", "trikko_session=s2");
        assertEquals(HOME, loaded(Trikko.start(reminder("daily_match", 3_600_000L)).get()));
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals(HOME, loaded(Trikko.start(reminder("daily_match", 3_600_000L)).get()));
    }

    @Test
    public void settingsAskForThePermissionAndAGrantBindsTheSession() {
        MainActivity activity = Trikko.start(launcher()).get();
        WebView web = Trikko.web(activity);
        // On a tap the route is handled in the app and asks for POST_NOTIFICATIONS; nothing is
        // bound until the answer arrives.
        assertTrue(Trikko.client(activity).shouldOverrideUrlLoading(web, request(SETTINGS, true, true)));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertFalse(PushState.bound(app, "s1"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result carries the request's own code, so the grant is noticed and s1 is bound.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PushState.bound(app, "s1"));
    }

    @Test
    public void settingsAskFirstWithoutATapAndOpenTheSystemScreenOnceGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Trikko.start(launcher()).get();
        // Already permitted, the route opens the system notification screen for this package, but
        // only after confirmation since there was no tap.
        Trikko.client(activity).shouldOverrideUrlLoading(Trikko.web(activity), request(SETTINGS, true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals("com.garreza.trikko", system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsFromAPageOffHostDoNothing() {
        MainActivity activity = Trikko.start(launcher()).get();
        WebView web = Trikko.web(activity);
        web.loadUrl("https://otro.example/");
        // The route is still overridden from a page off HOST, yet it neither asks for the
        // permission nor shows a dialog.
        assertTrue(Trikko.client(activity).shouldOverrideUrlLoading(web, request(SETTINGS, true, true)));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(dialog());
    }

    @Test
    public void onlyItsOwnResultRefreshesAndARevokedPermissionUnbindsOnResume() {
        ActivityController<MainActivity> controller = bindThroughAPageLoad();
        assertTrue(PushState.bound(app, "s1"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Request code 1 is not the push request's own, so the revoked permission goes unnoticed
        // and s1 stays bound until the resume refresh unbinds it.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(PushState.bound(app, "s1"));
        controller.pause().resume();
        assertFalse(PushState.bound(app, "s1"));
    }
}
