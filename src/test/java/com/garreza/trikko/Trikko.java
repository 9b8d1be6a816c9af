/*
 * Each test starts from the launch method here. It builds MainActivity from the launcher intent
 * and runs it through setup(). It then takes the WebView and its client from the view tree. The
 * view helpers rely on fixed child positions: the root is the content view's first child, the
 * WebView is the root's child 0, and the cover is child 1. Tests feed navigations through
 * request(), find the open dialog with dialog() and press it with tap().
 */
package com.garreza.trikko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Starts the app from its launcher intent before each test, and plays the WebView's part.
 */
abstract class Trikko {
    static final String HOME = "https://game.example/?app=android";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    WebViewClient client;

    @Before
    public void launch() {
        // The client is read only after setup(), so it is the one the activity set on its WebView
        // during startup.
        controller = start(launcher());
        activity = controller.get();
        web = web(activity);
        client = client(activity);
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ViewGroup root(Activity activity) {
        // If the layout order changes, these casts and indexes fail with an exception rather than
        // returning null.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static ShadowPostingWebView shadow(Activity activity) {
        // The cast only works when ShadowPostingWebView is the shadow in use for WebView.
        return Shadow.extract(web(activity));
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** The cover's message line; the cover itself is its parent. */
    static TextView message(Activity activity) {
        return (TextView) ((ViewGroup) root(activity).getChildAt(1)).getChildAt(2);
    }

    /**
     * The method is always GET, never a redirect, with no headers; only the URL, main-frame flag
     * and gesture vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        // getLatestDialog also returns dialogs that were dismissed, so a closed dialog counts as
        // none.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void tap(int button) {
        // Throws if no dialog is showing or it lacks that button.
        dialog().getButton(button).performClick();
        idle();
    }

    static void idle() {
        // Runs the work the click posted to the main looper, so the next dialog or post is visible
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
