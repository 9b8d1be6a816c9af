/*
 * Runs a browser game in one full-screen WebView limited to a single HTTPS host, with a native
 * loading cover, an exit prompt on back, and support for fullscreen video. GameClient checks each
 * navigation. It may keep it in the WebView, or hand it to push settings, a reward video, a Google
 * sign-in in an external browser, or a WhatsApp share. Any subresource from another host gets an
 * empty 403. Google sign-in spans two entry points: beginGoogleLogin opens a browser with a
 * challenge, and handleGoogleReturn, reached from onCreate or onNewIntent, posts the returned
 * ticket and verifier inside the WebView. Popups opened by page script are short-lived WebViews
 * without script that forward only their first real URL through the same routing.
 */
package com.garreza.trikko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
    /**
     * The only host the WebView may load; isCanonical compares against it case-insensitively, and
     * HOME and the Google routes are built from it.
     */
    static final String HOST = "game.example";
    /**
     * Start page, loaded on a cold start with no other intent, on retry, after a failed Google
     * consume, and as the assumed opener when a popup source has no URL.
     */
    private static final String HOME = "https://" + HOST + "/?app=android";
    private static final int NAVY = Color.rgb(11, 26, 58);

    private FrameLayout root;
    private WebView web;
    /**
     * Fullscreen view supplied by onShowCustomView, paired with the callback that must be told
     * when it goes away; both are null when nothing is shown.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * Popup WebViews not yet destroyed; onCreateWindow refuses a fourth, and each is removed on
     * delivery, after 30 seconds, or in onDestroy.
     */
    private final List<WebView> popups = new ArrayList<>();
    private LinearLayout cover;
    private TextView message;
    private ProgressBar progress;
    private Button retry;
    /**
     * Kept so handleBack can see a prompt is already showing and not stack a second one.
     */
    private AlertDialog exitDialog;
    /**
     * Set by fail and cleared on a canonical page start or on retry, so onPageCommitVisible does
     * not hide the cover over an error message.
     */
    private boolean pageFailed;
    /**
     * Last orientation seen, so onConfigurationChanged relayouts only on a real rotation.
     */
    private int currentOrientation;
    private GoogleLoginHandoff googleHandoff;
    private PushNotifications pushNotifications;
    /**
     * True from posting the consume request until the home page with google=ok starts, or a
     * main-frame error resets it. While true, another return intent is refused and load errors go
     * to googleLoginFailed instead of the cover.
     */
    private boolean consumingGoogleLogin;

    /**
     * Builds the views bottom to top: navy root, game WebView, then the cover, added last so it
     * draws over the page until a canonical page commits.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Records the starting orientation so the first configuration change can tell whether the
        // device actually rotated.
        currentOrientation = getResources().getConfiguration().orientation;
        googleHandoff = new GoogleLoginHandoff(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 28 and up, content may extend into display cutouts, matching the immersive
        // layout.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        setContentView(root);

        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(this);
        web.setBackgroundColor(NAVY);
        configure(web);
        web.setWebViewClient(new GameClient());
        web.setWebChromeClient(new GameChrome());
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        pushNotifications = new PushNotifications(this);
        createCover();
        // Service worker fetches do not pass through GameClient, so the same filter is applied
        // here; returning null lets the worker fetch normally.
        ServiceWorkerController workers = ServiceWorkerController.getInstance();
        workers.getServiceWorkerWebSettings().setAllowFileAccess(false);
        workers.getServiceWorkerWebSettings().setAllowContentAccess(false);
        workers.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // The Google start route is blocked even on the canonical host, so it can only be
                // reached through beginGoogleLogin's external browser.
                if (GoogleAuthPolicy.isStartRoute(request.getUrl().toString())) return blocked();
                return isCanonical(request.getUrl()) ? null : blocked();
            }
        });
        // API 33 and up deliver back through this dispatcher; older versions reach handleBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }

        immersive();
        // The first load is supplied by a Google return or a valid push reminder if present; HOME
        // loads only when neither applies.
        if (!handleGoogleReturn(getIntent()) && !handlePushReminder(getIntent(), true)) web.loadUrl(HOME);
        NativeRewards.debugIntent(this, getIntent(), web);
    }

    /**
     * Applied to the main WebView and to every popup; onCreateWindow turns JavaScript back off for
     * popups afterwards.
     */
    private void configure(WebView view) {
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        // Together with the next line, script calls that open a window go to
        // GameChrome.onCreateWindow instead of replacing the current page.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        s.setGeolocationEnabled(false);
        // Appends the app marker to the default user agent so the server can recognise requests
        // from this app.
        s.setUserAgentString(s.getUserAgentString() + " TrikkoAndroid/1.2.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this view only; first-party cookies on HOST still
        // work for the session.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        // Downloads never start; every download request only shows a toast pointing to the
        // website.
        view.setDownloadListener((url, agent, disposition, mime, length) -> Toast.makeText(
                this, "Las actualizaciones se descargan desde la web oficial de TRIKKO.",
                Toast.LENGTH_LONG).show());
    }

    static boolean isCanonical(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getHost()) && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Applies the same scheme, user-info and port rules as isCanonical, then accepts only three
     * fixed hosts. Because && binds tighter than ||, any explicit port other than 443 is rejected.
     */
    private static boolean isWhatsApp(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) return false;
        String host = uri.getHost();
        return "wa.me".equalsIgnoreCase(host) || "api.whatsapp.com".equalsIgnoreCase(host)
                || "web.whatsapp.com".equalsIgnoreCase(host);
    }

    /**
     * A new empty 403 response is built on each call and returned from the interceptors in place
     * of the real fetch.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Without a user gesture, this first asks for confirmation and then calls itself again with
     * userInitiated true. It then gets a challenge from googleHandoff and opens the start route in
     * an external browser. The com.android.chrome package is preferred when it is installed and
     * enabled. Any failure clears the handoff and shows a toast.
     */
    private void beginGoogleLogin(boolean userInitiated) {
        if (!userInitiated) {
            new AlertDialog.Builder(this)
                    .setTitle("Entrar con Google")
                    .setMessage("Abriremos el navegador para que elijas tu cuenta de Google.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("CONTINUAR", (dialog, which) -> beginGoogleLogin(true))
                    .show();
            return;
        }
        try {
            // The challenge must exist before the URL is built, since it travels as the
            // android_challenge query parameter.
            String challenge = googleHandoff.begin();
            Uri uri = Uri.parse("https://" + HOST + "/api/account/google/start").buildUpon()
                    .appendQueryParameter("platform", "android")
                    .appendQueryParameter("android_challenge", challenge)
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NameNotFoundException means the package is absent, so the intent stays unpinned and
            // any browser may take it.
            try {
                PackageInfo chrome =
                        getPackageManager().getPackageInfo("com.android.chrome", 0);
                if (chrome.applicationInfo != null && chrome.applicationInfo.enabled)
                    intent.setPackage("com.android.chrome");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Reset before leaving the app, so the return from this new round trip is accepted
            // even if an earlier consume never finished.
            consumingGoogleLogin = false;
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                // Retry without forcing Chrome before giving up
                if (intent.getPackage() == null) throw e;
                // Reached only when the pinned package failed; a second failure propagates to the
                // outer catch, which clears the handoff.
                intent.setPackage(null);
                startActivity(intent);
            }
        } catch (Exception e) {
            googleHandoff.clear();
            Toast.makeText(this,
                    "No pudimos abrir Google. Instalá Chrome o un navegador y reintentá.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when a consume request was posted, which tells callers not to load
     * anything else. It needs a VIEW intent whose data GoogleAuthPolicy turns into a ticket. A
     * trikko-scheme link without a ticket only gets a toast. A ticket is refused when there is no
     * pending verifier or a consume is already running.
     */
    private boolean handleGoogleReturn(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return false;
        String ticket = GoogleAuthPolicy.callbackTicket(intent.getData().toString());
        if (ticket == null) {
            if ("trikko".equals(intent.getData().getScheme()))
                Toast.makeText(this, "El enlace de acceso no es válido.", Toast.LENGTH_SHORT).show();
            return false;
        }
        String verifier = googleHandoff.pendingVerifier();
        if (verifier == null || consumingGoogleLogin) {
            Toast.makeText(this, "Volvé a tocar Entrar con Google para iniciar un acceso nuevo.",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // Set before posting, so errors from the consume request go to googleLoginFailed and a
        // duplicate return intent is refused.
        consumingGoogleLogin = true;
        hideCustomView();
        // Success is recognised in GameClient.onPageStarted, when the home page starts with
        // google=ok.
        web.postUrl("https://" + HOST + "/api/account/google/consume",
                ("ticket=" + ticket + "&android_verifier=" + verifier + "&app=android")
                        .getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * setIntent makes later getIntent calls see this intent. A reminder reaching a running
     * activity asks first, because it will replace the current page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!handleGoogleReturn(intent)) handlePushReminder(intent, false);
        NativeRewards.debugIntent(this, intent, web);
    }

    /**
     * Accepted only for the OPEN_REMINDER action, a kind PushPolicy maps to a target, an expiry no
     * more than 86,400,000 ms (24 h) ahead, and PushState.bound true for the current session. For
     * example, an expiry of now plus 90,000,000 ms is rejected.
     */
    private boolean handlePushReminder(Intent intent, boolean opensImmediately) {
        if (intent == null || !"com.garreza.trikko.OPEN_REMINDER".equals(intent.getAction())) return false;
        String target = PushPolicy.targetForKind(intent.getStringExtra("push_kind"));
        // A missing extra defaults to 0, which is never in the future, so the reminder is
        // rejected.
        long expiry = intent.getLongExtra("push_expiry", 0);
        // Reminders are only honoured within the next 24 hours
        if (target == null || expiry <= System.currentTimeMillis()
                || expiry - System.currentTimeMillis() > 86_400_000L
                || !PushState.bound(this, PushState.currentSession())) {
            return false;
        }
        // On a cold start the target becomes the first page; otherwise the user confirms before
        // the running page is replaced.
        if (opensImmediately) {
            web.loadUrl(target);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Abrir recordatorio")
                    .setMessage("Vamos a volver al inicio de TRIKKO. Si estás jugando online, salir puede contar como abandono.")
                    .setNegativeButton("SEGUIR JUGANDO", null)
                    .setPositiveButton("ABRIR", (dialog, which) -> {
                        hideCustomView();
                        web.loadUrl(target);
                    })
                    .show();
        }
        return true;
    }

    /**
     * Only the request code is forwarded; PushNotifications receives neither the permissions nor
     * the results arrays.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (pushNotifications != null) pushNotifications.permissionResult(code);
    }

    /**
     * Follows the same pattern as beginGoogleLogin: without a gesture, confirm and then call again
     * with userInitiated true. Any fullscreen video is closed before NativeRewards.show.
     */
    private void beginNativeReward(String ticket, boolean userInitiated) {
        if (!userInitiated) {
            new AlertDialog.Builder(this)
                    .setTitle("Ver video")
                    .setMessage("¿Querés abrir un video para solicitar la recompensa indicada en el juego?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("CONTINUAR", (dialog, which) -> beginNativeReward(ticket, true))
                    .show();
            return;
        }
        hideCustomView();
        NativeRewards.show(this, ticket, web);
    }

    /**
     * Recovers by reloading HOME instead of showing the cover, so a failed sign-in leaves the user
     * in the game rather than on an error screen.
     */
    private void googleLoginFailed() {
        consumingGoogleLogin = false;
        Toast.makeText(this, "No pudimos completar Google. Volvé a tocar Entrar con Google.",
                Toast.LENGTH_LONG).show();
        web.loadUrl(HOME);
    }

    /**
     * WhatsApp URLs are the only ones that leave the app; any other off-host main-frame navigation
     * ends in a toast. Navigations without a gesture need confirmation first.
     */
    private void openExternal(Uri uri, boolean userInitiated) {
        if (!isWhatsApp(uri)) {
            Toast.makeText(this, "Este enlace no pertenece a TRIKKO.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!userInitiated) {
            new AlertDialog.Builder(this)
                    .setTitle("Compartir TRIKKO")
                    .setMessage("¿Abrir WhatsApp para compartir tu invitación?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Abrir WhatsApp", (dialog, which) -> launchWhatsApp(uri))
                    .show();
            return;
        }
        launchWhatsApp(uri);
    }

    /**
     * Checks isWhatsApp again because the dialog path reaches this method separately; no handler
     * for the URL gives a toast.
     */
    private void launchWhatsApp(Uri uri) {
        if (!isWhatsApp(uri)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Instalá WhatsApp o un navegador para abrir la invitación.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when no custom view is shown. customView is nulled before the callback, so an
     * onHideCustomView triggered from inside the callback returns early instead of running again.
     * System bars are then hidden again.
     */
    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        if (customCallback != null) {
            customCallback.onCustomViewHidden();
            customCallback = null;
        }
        immersive();
    }

    /**
     * API 30 and up use the insets controller; older versions use the legacy flags. In both cases
     * a swipe shows the bars only briefly. Called on create, resume, focus gain, rotation and
     * custom view changes.
     */
    private void immersive() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * The cover sits on top of the WebView with an icon, title, status text, a progress bar fed by
     * GameChrome and a hidden retry button. onPageCommitVisible hides it and fail shows it again.
     */
    private void createCover() {
        cover = new LinearLayout(this);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setPadding(dp(28), dp(28), dp(28), dp(28));
        cover.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(21, 60, 125), NAVY}));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.trikko_icon);
        cover.addView(icon, new LinearLayout.LayoutParams(dp(142), dp(142)));

        TextView title = new TextView(this);
        title.setText("TRIKKO");
        title.setTextColor(Color.WHITE);
        title.setTextSize(34);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(16);
        cover.addView(title, titleParams);

        message = new TextView(this);
        message.setText("PREPARANDO EL ESTADIO");
        message.setTextColor(Color.rgb(205, 220, 247));
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(12);
        cover.addView(message, textParams);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(255, 208, 74)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(200), dp(6));
        progressParams.topMargin = dp(24);
        cover.addView(progress, progressParams);

        retry = new Button(this);
        retry.setText("VOLVER A CONECTAR");
        retry.setTextColor(NAVY);
        retry.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(255, 208, 74)));
        retry.setVisibility(View.GONE);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(24);
        cover.addView(retry, retryParams);
        // Restores the loading look and clears pageFailed before reloading, so the next canonical
        // commit can hide the cover.
        retry.setOnClickListener(view -> {
            retry.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            message.setText("PREPARANDO EL ESTADIO");
            pageFailed = false;
            web.loadUrl(HOME);
        });

        root.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Converts dp to pixels, rounding to nearest; for example, 28 dp at density 2.75 gives 77 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * pageFailed is set first, so a commit event arriving after the failure leaves the cover
     * showing.
     */
    private void fail(String text) {
        pageFailed = true;
        cover.setVisibility(View.VISIBLE);
        message.setText(text);
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * Back first closes fullscreen video; otherwise it shows the exit prompt unless one is already
     * showing. It never steps back through WebView history.
     */
    private void handleBack() {
        if (customView != null) {
            hideCustomView();
        } else if (exitDialog == null || !exitDialog.isShowing()) {
            exitDialog = new AlertDialog.Builder(this)
                    .setTitle("¿Salir de TRIKKO?")
                    .setMessage("Si estás en un partido online, salir puede contar como abandono. Podés volver al inicio desde el menú del juego.")
                    .setNegativeButton("SEGUIR JUGANDO", null)
                    .setPositiveButton("SALIR", (dialog, which) -> finish())
                    .create();
            exitDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Changes that keep the orientation are ignored. On rotation, fullscreen video is closed and
     * layout is requested. Redraw and immersive mode are posted so they run after that layout
     * pass.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == currentOrientation) return;
        currentOrientation = configuration.orientation;
        hideCustomView();
        web.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        web.requestLayout();
        root.requestLayout();
        root.post(() -> {
            web.invalidate();
            immersive();
        });
    }

    /**
     * Flushes cookies before pausing, so the session cookies the page has set are written to
     * storage.
     */
    @Override
    protected void onPause() {
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        immersive();
        if (pushNotifications != null) pushNotifications.refresh();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) immersive();
    }

    /**
     * Tears down in order: fullscreen view and its callback, pending popups, then the main
     * WebView. The main WebView is detached from root before it is stopped and destroyed.
     */
    @Override
    protected void onDestroy() {
        hideCustomView();
        for (WebView popup : popups) popup.destroy();
        popups.clear();
        if (web != null) {
            root.removeView(web);
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * The special routes are checked before the canonical test, and each returns true whether or
     * not it acted, so such URLs never load in the WebView even on HOST.
     */
    private class GameClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Settings and reward routes act only for the main frame while the current page is
            // canonical. A null current URL parses from "", so it fails that test.
            if (PushPolicy.isSettings(request.getUrl().toString())) {
                if (request.isForMainFrame() && isCanonical(Uri.parse(
                        view.getUrl() != null ? view.getUrl() : ""))) {
                    pushNotifications.settings(request.hasGesture());
                }
                return true;
            }
            String rewardTicket = RewardPolicy.ticket(request.getUrl().toString());
            if (rewardTicket != null) {
                if (request.isForMainFrame() && isCanonical(Uri.parse(
                        view.getUrl() != null ? view.getUrl() : ""))) {
                    beginNativeReward(rewardTicket, request.hasGesture());
                }
                return true;
            }
            // The Google start route acts only for the main frame; the request's gesture flag
            // decides whether to confirm first.
            if (GoogleAuthPolicy.isStartRoute(request.getUrl().toString())) {
                if (request.isForMainFrame()) beginGoogleLogin(request.hasGesture());
                return true;
            }
            // Returning false lets the WebView load canonical URLs itself.
            if (isCanonical(request.getUrl())) return false;
            // Off-host navigations in subframes are dropped silently; only main-frame ones reach
            // openExternal.
            if (request.isForMainFrame()) openExternal(request.getUrl(), request.hasGesture());
            return true;
        }

        /**
         * Uses the same filter as the service worker client: the Google start route and off-host
         * requests get the empty 403, and null lets the WebView fetch normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (GoogleAuthPolicy.isStartRoute(request.getUrl().toString())) return blocked();
            return isCanonical(request.getUrl()) ? null : blocked();
        }

        /**
         * A page that starts off the canonical host, such as a redirect away from HOST, is stopped
         * and replaced by the error cover. A canonical start clears pageFailed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (!isCanonical(Uri.parse(url))) {
                view.stopLoading();
                fail("No pudimos abrir un enlace seguro del juego.");
            } else {
                Uri uri = Uri.parse(url);
                // Landing on the home page with google=ok means the login handoff finished
                if (consumingGoogleLogin && "/".equals(uri.getPath())
                        && "ok".equals(uri.getQueryParameter("google"))) {
                    googleHandoff.clear();
                    consumingGoogleLogin = false;
                }
                pageFailed = false;
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (!pageFailed && isCanonical(Uri.parse(url))) cover.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            CookieManager.getInstance().flush();
            if (pushNotifications != null && isCanonical(Uri.parse(url))) pushNotifications.refresh();
        }

        /**
         * Subresource errors are ignored. A main-frame error during a Google consume resets the
         * login; otherwise the offline cover is shown.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame() && consumingGoogleLogin) googleLoginFailed();
            else if (request.isForMainFrame()) fail(
                    "El estadio necesita conexión a internet. Revisá tu conexión y reintentá.");
        }

        /**
         * Main-frame status 400 or higher counts as failure; for example, a 503 or a 404 both show
         * the maintenance cover, or reset the login during a consume.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame() && response.getStatusCode() >= 400 && consumingGoogleLogin) googleLoginFailed();
            else if (request.isForMainFrame() && response.getStatusCode() >= 400)
                fail("El estadio está en mantenimiento. Reintentá en un momento.");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            if (consumingGoogleLogin) googleLoginFailed();
            else fail("No pudimos verificar la conexión segura. Reintentá más tarde.");
        }
    }

    /**
     * Progress values 0 to 100 drive the cover's bar, which was created with max 100.
     */
    private class GameChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            progress.setProgress(value);
        }

        /**
         * Every web permission request, such as for camera or microphone, is denied.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            request.deny();
        }

        /**
         * Returning true with a null value ends the request with no file chosen, so the page is
         * not left waiting.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            callback.onReceiveValue(null);
            Toast.makeText(MainActivity.this, "Para subir archivos, abrí TRIKKO en tu navegador.",
                    Toast.LENGTH_LONG).show();
            return true;
        }

        /**
         * Only one custom view at a time; a second request is told at once that it is hidden. The
         * view is added as root's last child, above the WebView and cover.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                callback.onCustomViewHidden();
            } else {
                customView = view;
                customCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                immersive();
            }
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        /**
         * Refused when the opener's page is not canonical or three popups already exist. The popup
         * copies the main settings with JavaScript off and is never attached to a window. It hands
         * its first non-blank URL to the same routes as GameClient, using the gesture flag of the
         * window request.
         */
        @Override
        public boolean onCreateWindow(WebView source, boolean dialog, boolean userGesture,
                                      Message resultMsg) {
            Uri current = Uri.parse(source.getUrl() == null ? HOME : source.getUrl());
            if (!isCanonical(current)) return false;
            if (popups.size() >= 3) return false;
            // Script-less popup that only captures its first navigation and routes it
            WebView popup = new WebView(MainActivity.this);
            configure(popup);
            popup.getSettings().setJavaScriptEnabled(false);
            popup.setWebViewClient(new WebViewClient() {
                // Makes only the first URL act; later ones return true and are swallowed until the
                // posted destroy runs.
                private boolean delivered;

                private boolean deliver(Uri uri) {
                    // about:blank returns false, so the popup may load its blank start page.
                    if ("about:blank".equals(uri.toString())) return false;
                    if (delivered) return true;
                    delivered = true;
                    String rewardTicket = RewardPolicy.ticket(uri.toString());
                    if (PushPolicy.isSettings(uri.toString())) {
                        pushNotifications.settings(userGesture);
                    } else if (rewardTicket != null) {
                        beginNativeReward(rewardTicket, userGesture);
                    } else if (GoogleAuthPolicy.isStartRoute(uri.toString())) {
                        beginGoogleLogin(userGesture);
                    } else if (isCanonical(uri)) {
                        web.loadUrl(uri.toString());
                    } else {
                        openExternal(uri, userGesture);
                    }
                    // Destruction is posted so the popup is not destroyed inside its own callback.
                    // Posted on root because the popup is never attached to a window.
                    root.post(() -> {
                        popups.remove(popup);
                        popup.destroy();
                    });
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return deliver(request.getUrl());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    if (!"about:blank".equals(url)) {
                        // Catches URLs that reach page start without passing through
                        // shouldOverrideUrlLoading; delivered makes a repeat call harmless.
                        view.stopLoading();
                        deliver(Uri.parse(url));
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Every resource fetch is blocked, so the popup never downloads content.
                    return blocked();
                }
            });
            popups.add(popup);
            // Destroys a popup that never delivers after 30 seconds. If delivery already removed
            // it, remove returns false and it is not destroyed twice.
            root.postDelayed(() -> {
                if (popups.remove(popup)) popup.destroy();
            }, 30_000L);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
            // The transport set just above hands the popup to the opener's request; sending the
            // message completes window creation.
            resultMsg.sendToTarget();
            return true;
        }
    }
}
