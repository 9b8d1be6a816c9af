/*
 * Makes ServiceWorkerController.getInstance return one shared controller built here.
 * setServiceWorkerClient keeps the app's client in a static field, where the tests read it. The
 * settings object returns from each getter the last value its setter was given. reset clears only
 * the client; the settings live inside the static CONTROLLER and keep their values.
 */
package com.garreza.trikko;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the WebView provider's ServiceWorkerController, which Robolectric does not have. It
 * keeps the client it is given and the settings it is told, so the tests can fetch as a worker.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Null until the app registers a client; tests call it directly to fetch as the service worker
     * would.
     */
    static ServiceWorkerClient client;
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        private final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            private int cacheMode;
            // Content and file access start out allowed, while network loads start out unblocked.
            private boolean contentAccess = true;
            private boolean fileAccess = true;
            private boolean blockNetworkLoads;

            @Override public void setCacheMode(int mode) { cacheMode = mode; }
            @Override public int getCacheMode() { return cacheMode; }
            @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
            @Override public boolean getAllowContentAccess() { return contentAccess; }
            @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
            @Override public boolean getAllowFileAccess() { return fileAccess; }
            @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
            @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
        };

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient given) { client = given; }
    };

    /**
     * Every call, from the app or a test, gets the same CONTROLLER instance.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /**
     * Robolectric runs this between tests, so a client from one test does not leak into the next.
     */
    @Resetter
    public static void reset() {
        client = null;
    }
}
