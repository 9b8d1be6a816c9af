package com.garreza.trikko;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric's WebView shadow, which also records the last postUrl (it does not on its own).
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    String postedUrl;
    String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] body) {
        postedUrl = url;
        postedBody = new String(body, StandardCharsets.UTF_8);
    }
}
