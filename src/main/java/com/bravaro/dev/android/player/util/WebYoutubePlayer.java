/*
 * Plays a YouTube video in a WebView that the player creates itself, adds to the parent so it
 * fills it, and makes ignore touches. Page script calls back through ZMYoutubeInterface, whose
 * handler cues the video once the page is ready; playback is controlled by evaluating script
 * functions in the page. Stopping runs the page's stop function, navigates to a blank page, and
 * completes the callback when that page finishes or after five seconds, whichever comes first.
 * Destroying removes the interface, passes the view to ZMUtil and clears the reference.
 */
package com.bravaro.dev.android.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class WebYoutubePlayer extends AbstractYoutubePlayer {

  private static final String TAG = WebYoutubePlayer.class.getName();
  private WebView webView;
  private AbstractYoutubePlayer.Callback cb;
  /**
   * Lets either the page-finished path or the five-second timeout call the stop callback, but only
   * the first of them does.
   */
  private final AtomicBoolean cbCalled = new AtomicBoolean(false);

  public WebYoutubePlayer(Context context, RendererListener l, String videoID, ViewGroup parent,
      int sysVolume) {
    super(context, l, videoID, parent);

    webView = new WebView(context);

    ViewGroup.LayoutParams params =
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(params);

    // init runs before loadUrl so the client and the script interface are in place when the page
    // starts.
    init(sysVolume);
    parent.addView(webView);
    webView.loadUrl(getBaseURL());

    // Returning true consumes every touch, so the user cannot interact with the embedded player.
    webView.setOnTouchListener(((v, event) -> {
      // Consume all touch events
      return true;
    }));
  }

  private void init(int volume) {

    webView.setWebViewClient(new ZMWebViewClient(webView, new ZMWebViewClient.EventListener() {
      @Override
      public void onException(String url, Exception e) {
        l.onError(e);
      }

      @Override
      public void onPageFinished(String url) {
        LogHandler.d(TAG, "onPageFinished", "Finished loading page");
        // Only the blank page signals that stopping has finished; cb stays null until
        // loadAboutBlank stores it.
        if (url.contains("about:blank") && cb != null && cbCalled.compareAndSet(false, true)) {
          cb.onComplete();
        }
      }

      @Override
      public void doDestroy(boolean destroyNeeded) {
        destroy(destroyNeeded);
      }
    }, null));
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    webView.setWebChromeClient(new WebChromeClient() {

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
    webView.getSettings().setJavaScriptEnabled(true);
    // The handler posts to the main looper and holds this player weakly.
    webView.addJavascriptInterface(new ZMYoutubeInterface(new ZMInterfaceHandler(this), volume),
        J_SCRIPT_INTERFACE_NAME);
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
  }

  @Override
  void cueVideo() {
    // quote the id as a JS string literal so it cannot break out of the call
    webView.evaluateJavascript("cueVideo(" + JSONObject.quote(videoId) + ", 'hd720')", null);
  }

  @Override
  void requestVideoQuality() {
    webView.evaluateJavascript("getPlaybackQuality()", null);
  }

  @Override
  void _stopVideo(Callback cb) {
    LogHandler.d(TAG, "_stopVideo", "Destroy called for " + webView + " this " + this);
    // The blank page is loaded from the evaluation's result callback, so the page's stopVideo runs
    // first.
    webView.evaluateJavascript("stopVideo()", (s) -> loadAboutBlank(cb));
  }

  private void loadAboutBlank(Callback cb) {
    this.cb = cb;
    new Handler(Looper.getMainLooper())
        .postDelayed(() -> {
          if (cbCalled.compareAndSet(false, true)) {
            cb.onComplete();
          }
        }, TimeUnit.SECONDS.toMillis(5));
    webView.loadUrl("about:blank");
  }

  private void destroy(boolean removeBrowser) {
    LogHandler.d(TAG, "destroy", "Destroy called for " + webView + " this " + this);

    if (webView == null) {
      // Ignore duplicate destroy requests
      return;
    }
    webView.removeJavascriptInterface(J_SCRIPT_INTERFACE_NAME);
    ZMUtil.destroyWebView(parent, webView, removeBrowser);
    // With the reference cleared, a later destroy call, such as one triggered by renderer loss,
    // returns early.
    webView = null;
  }

  @Override
  void _destroyPlayer() {
    destroy(false);
  }

  @Override
  public void pauseVideo() {
    webView.evaluateJavascript("pauseVideo()", null);
  }

  @Override
  public void releasePause() {
    webView.evaluateJavascript("playVideo()", null);
  }
}
