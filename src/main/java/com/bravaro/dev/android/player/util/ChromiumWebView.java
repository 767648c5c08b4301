/*
 * Configures a platform WebView and loads a page into it. load installs ZMWebViewClient with the
 * headers so it can refetch requests itself, adds a chrome client with a blank poster, and turns
 * on JavaScript, DOM storage and autoplay. It applies the optional no-cache and desktop user-agent
 * settings from AgentProfile, adds the optional script interface, and then loads the URL. destroy
 * removes that interface and passes the view to ZMUtil for teardown.
 */
package com.bravaro.dev.android.player.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.Map;

import org.jdeferred.Promise;

class ChromiumWebView extends WebViewHandler<WebView> {

  ChromiumWebView(WebView view, ViewGroup parent, ZMWebViewClient.EventListener l) {
    super(view, parent, l);
  }

  @Override
  public Promise<Void, Throwable, Void> load(String url, Map<String, String> headers,
      ZMWebInterface jsInterface) {
    view.setWebViewClient(new ZMWebViewClient(view, listener, headers));
    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
      }

      @Override
      public Bitmap getDefaultVideoPoster() {
        // 1x1 bitmap instead of the default poster
        return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
      }
    });

    WebSettings settings = view.getSettings();
    if (AgentProfile.getInstance().webViewNoCache()) {
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    if (AgentProfile.getInstance().getDesktopWebViewEnabled()) {
      String userAgent = settings.getUserAgentString();
      // Example: "(Linux; Android 10) Mobile Safari" becomes "(Linux; X11; Linux x86_64 10)
      // Safari", so pages serve their desktop layout.
      settings.setUserAgentString(userAgent.replace("Mobile", "").replace("Android", "X11; Linux x86_64"));
      view.setInitialScale(100);
    }
    view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    if (jsInterface != null) {
      view.addJavascriptInterface(jsInterface, J_SCRIPT_INTERFACE_NAME);
    }

    // Here the headers go only with the main request; subresources get them through the client's
    // interception.
    if (headers != null && !headers.isEmpty()) {
      ((WebView) view).loadUrl(url, headers);
    } else {
      view.loadUrl(url);
    }

    // Resolves at once without waiting for the page; completion is reported through the listener
    // instead.
    return ZMDeferredObject.getResolvedPromise(null);
  }

  @Override
  public void destroy(boolean removeWebview) {
    view.removeJavascriptInterface(J_SCRIPT_INTERFACE_NAME);
    ZMUtil.destroyWebView(parent, view, removeWebview);
  }
}
