/*
 * Web view client that reports page completion, load errors and renderer loss to an EventListener.
 * When extra headers are given, it fetches each request itself with OkHttp so it can add them, and
 * turns the result into a WebResourceResponse whose stream releases the OkHttp response on close.
 * The host of the first intercepted request fixes which host receives the extra headers. After the
 * first page finishes, later load errors are only logged and no longer reported.
 */
package com.bravaro.dev.android.player.util;

import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.input.AutoCloseInputStream;

public class ZMWebViewClient extends WebViewClient {

  private static final String TAG = ZMWebViewClient.class.getName();
  private final WebView webView;
  private final EventListener l;
  private final Map<String, String> headers;
  /**
   * Host of the first intercepted request; later requests receive the extra headers only when
   * their host equals it.
   */
  private String host;
  /**
   * Set by the first onPageFinished and never cleared, so later resource errors no longer reach
   * the listener.
   */
  private boolean pageFinished;

  public ZMWebViewClient(WebView wv, EventListener listener, Map<String, String> headers) {
    this.webView = wv;
    this.l = listener;
    this.headers = headers;

    this.pageFinished = false;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // Without extra headers the web view does its own loading.
    if (headers == null || headers.isEmpty()) {
      return super.shouldInterceptRequest(view, request);
    }

    return getNewResponse(request.getUrl(), request);
  }

  private WebResourceResponse getNewResponse(Uri uri, WebResourceRequest webResReq) {
    Map<String, String> reqProperties = webResReq.getRequestHeaders();
    try {
      Request.Builder builder = new Request.Builder().url(uri.toString());

      if (host == null) {
        host = uri.getHost();
      }

      // Example: if the first request went to host A, a later request to host B carries only the
      // web view's own headers.
      if (headers != null && host != null && host.equals(uri.getHost())) {
        for (String key : headers.keySet()) {
          if (headers.get(key) == null) {
            continue;
          }

          builder.addHeader(key, headers.get(key));
        }
      }

      // The web view's own request headers are added after the extra ones as additional values.
      if (reqProperties != null) {
        for (String key : reqProperties.keySet()) {
          if (reqProperties.get(key) == null) {
            continue;
          }

          builder.addHeader(key, reqProperties.get(key));
        }
      }

      Response response = ZMIOUtil.sendRequest(builder.build(), false);

      // A missing body becomes an empty stream, so a response can still be returned.
      InputStream inputStream = response.body() != null
          ? response.body().byteStream() : new ByteArrayInputStream(new byte[0]);

      try {
        // The override also releases the OkHttp response whenever the web view or the auto-close
        // closes the stream.
        return createWebResponse(response, new AutoCloseInputStream(inputStream) {
          @Override
          public void close() throws IOException {
            if (this.in != null) {
              super.close();
            }
            ZMIOUtil.close(response);
          }

          @Override
          protected void handleIOException(IOException ioe) throws IOException {
            // On a read failure the response is released before the error is rethrown to the
            // reader.
            LogHandler.e(TAG, "getNewResponse", "Exception while trying to fetch " + uri, ioe);
            ZMIOUtil.close(response);
            throw ioe;
          }
        });
      } catch (RuntimeException e) {
        // If building the response throws, the response is released here before the outer catch
        // logs the error.
        ZMIOUtil.close(response);
        throw e;
      }
    } catch (Exception e) {
      LogHandler.e(TAG, "getNewResponse", "Exception while trying to fetch " + uri, e);
    }

    // Returning null from interception lets the web view load the request itself.
    return null;
  }

  /**
   * Example: "text/html; charset=ISO-8859-1" gives mime "text/html" and encoding "ISO-8859-1"; a
   * missing header gives "application/octet-stream" with UTF-8.
   */
  private ZMIOUtil.Tuple<String, String> getMimeAndEncoding(Response response) {
    String mimeAndEncoding = response.header("Content-Type", "application/octet-stream");
    String[] array = mimeAndEncoding.split(";");
    String charset = "";
    for (String s : array) {
      String trimString = s.trim();
      if (trimString.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
        charset = trimString.substring("charset=".length());
      }
    }

    String encoding = charset.isEmpty() ? "UTF-8" : charset;
    return new ZMIOUtil.Tuple<>(array[0], encoding);
  }

  private Map<String, String> getResHeaders(Response response) {

    Map<String, String> rh = new HashMap<>();

    for (String key : response.headers().names()) {
      List<String> headerVals = response.headers(key);

      if (!headerVals.isEmpty()) {
        // The map holds one string per name, so repeated headers are joined with "; ".
        rh.put(key, String.join("; ", headerVals));
      }
    }

    return rh;
  }

  private WebResourceResponse createWebResponse(Response response, InputStream in) {
    int code = response.code();
    String msg = response.message();
    Map<String, String> headers = getResHeaders(response);
    ZMIOUtil.Tuple<String, String> mimeAndEncoding = getMimeAndEncoding(response);
    // An empty status message is replaced by the standard reason phrase for the code.
    if (msg.isEmpty()) {
      msg = ZMIOUtil.getReasonPhrase(code);
    }

    return new WebResourceResponse(mimeAndEncoding.t1, mimeAndEncoding.t2, code, msg, headers, in);
  }

  @Override
  public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
    LogHandler.e(TAG, "onRenderProcessGone", "Renderer crashed! for webView "
        + webView + " present " + this.webView);

    // Renderer loss in any other view falls back to the default handling.
    if (this.webView != webView) {
      return super.onRenderProcessGone(webView, detail);
    }
    // Above API 25 the view is destroyed only when the renderer was killed rather than crashed; on
    // older versions it is always destroyed. The listener is told in every case, and returning
    // true marks the loss as handled.
    if (Build.VERSION.SDK_INT > 25) {
      if (!detail.didCrash()) {
        l.doDestroy(true);
      }
    } else {
      l.doDestroy(true);
    }
    l.onException(webView.getUrl(), new Exception("Renderer gone for webView" + this.webView));
    return true;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    this.pageFinished = true;
    l.onPageFinished(url);
  }

  private String toString(WebResourceError e) {
    String str = e.toString();
    // The error code and description are available only from API 23; older versions fall back to
    // the error's toString.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      str = "code : " + e.getErrorCode() + " desc : " +
          e.getDescription();
    }
    return str;
  }

  @Override
  public void onReceivedError(WebView wv, WebResourceRequest rr, WebResourceError re) {
    super.onReceivedError(wv, rr, re);

    String url = rr.getUrl().toString();
    String errMsg = "got error for " + url + " \n " + toString(re);
    // Errors after the first page finishes, such as a failed subresource, are only logged.
    if (pageFinished) {
      LogHandler.e(TAG, "onReceivedError", "Unable to load " + url);
      return;
    }
    l.onException(url, new Exception(errMsg));
  }

  public interface EventListener {

    void onPageFinished(String finishedPage);

    void onException(String message, Exception exception);

    void doDestroy(boolean destroyNeeded);
  }
}
