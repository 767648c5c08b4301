package com.bravaro.dev.android.testing;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.Map;

/**
 * The web engine's part that the players wait for: Robolectric's WebView loads nothing, so once a page that the
 * WebView was told to load answers, its WebViewClient hears onPageFinished, as from a WebView that finished it.
 * about:blank finishes at once; other pages answer when a server on this machine (or a file) gives them. The host
 * reaches nothing beyond this machine, so a page elsewhere never finishes.
 */
@Implements(WebView.class)
public class PageLoader extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        finishOnceAnswered(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        finishOnceAnswered(url);
    }

    private void finishOnceAnswered(String url) {
        Thread t = new Thread(() -> {
            // about:blank at once; the server of a page on this machine may still be starting: it is asked for 10 s
            boolean answered = url.startsWith("about:");
            boolean here = onThisMachine(url);
            for (int i = 0; i < 50 && !answered && here; i++) {
                answered = answers(url);
                if (!answered) {
                    sleep();
                }
            }
            if (!answered) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null && url.equals(getLastLoadedUrl())) {
                    client.onPageFinished(webView, url);
                }
            });
        }, "PageLoader");
        t.setDaemon(true);
        t.start();
    }

    private static boolean onThisMachine(String url) {
        try {
            String host = URI.create(url).getHost();
            return host == null || host.equals("localhost") || host.startsWith("127.");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean answers(String url) {
        try {
            URLConnection c = URI.create(url).toURL().openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(5000);
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).getResponseCode();
                ((HttpURLConnection) c).disconnect();
            } else {
                c.getInputStream().close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
