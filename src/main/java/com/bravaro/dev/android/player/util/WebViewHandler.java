/*
 * Base for wrappers that load a page into a view and tear it down. createHandler picks the
 * implementation from the view's runtime type: a WebView gets ChromiumWebView, and any other view
 * throws ZMRuntimeException.
 */
package com.bravaro.dev.android.player.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravaro.dev.android.ExceptionSuit;

import java.util.Map;

import org.jdeferred.Promise;

public abstract class WebViewHandler<W extends View> {

  /**
   * Name under which the script interface is added and later removed; both calls must use the same
   * name.
   */
  protected static final String J_SCRIPT_INTERFACE_NAME = "zmInterface";
  protected W view;
  protected ViewGroup parent;
  protected final ZMWebViewClient.EventListener listener;

  WebViewHandler(W view, ViewGroup parent, ZMWebViewClient.EventListener client) {
    this.view = view;
    this.parent = parent;
    this.listener = client;
  }

  public static WebViewHandler<?> createHandler(View view, ViewGroup parent, ZMWebViewClient.EventListener listener){
    if(view instanceof WebView) {
      return new ChromiumWebView((WebView) view, parent, listener);
    } else {
      throw new ExceptionSuit.ZMRuntimeException("Unsupported view " + view);
    }
  }

  public abstract void destroy(boolean removeWebview);

  public abstract Promise<Void, Throwable, Void> load(String url,
      Map<String, String> headers, ZMWebInterface jsInterface);

}
