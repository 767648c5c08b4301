/*
 * Drives a YouTube player page hosted in a web view. Page script calls ZMYoutubeInterface, which
 * posts messages to ZMInterfaceHandler on the main looper, and the handler turns them into calls
 * on the player and its RendererListener. A ready event marks the player ready and cues the video.
 * The first cued state reports readiness to the listener, an ended state reports the end, and a
 * playing state requests the quality. Subclasses supply the page operations, and once
 * destroyPlayer sets the shared destroyed flag, queued messages are dropped.
 */
package com.bravaro.dev.android.player.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.bravaro.dev.android.LogHandler;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractYoutubePlayer {

  private static final String TAG = AbstractYoutubePlayer.class.getName();
  static final String J_SCRIPT_INTERFACE_NAME = "zmInterface";

  /**
   * State codes as sent by page script to zmOnPlayerStateChange; only these three values are acted
   * on.
   */
  private static final int ST_ENDED = 0;
  private static final int ST_PLAYING = 1;

  private static final int ST_VIDEO_CUED = 5;


  /**
   * Read by ZMInterfaceHandler, so that messages arriving after destroyPlayer are ignored.
   */
  protected final AtomicBoolean destroyed = new AtomicBoolean(false);
  final String videoId;
  protected final Context ctx;
  protected final RendererListener l;
  protected ViewGroup parent;
  /**
   * Set only by the handler on the ready event; until then stopVideo completes its callback at
   * once without touching the page.
   */
  private boolean playerCameReady;

  AbstractYoutubePlayer(Context ctx, RendererListener l, String videoId, ViewGroup parent) {
    this.ctx = ctx;
    this.l = l;
    this.videoId = videoId;
    this.parent = parent;

  }

  public void destroyPlayer() {
    // A call made after the flag is already set returns without running _destroyPlayer again.
    if (destroyed.get()) {
      return;
    }
    destroyed.set(true);
    _destroyPlayer();
  }

  abstract void _destroyPlayer();

  public void stopVideo(AbstractYoutubePlayer.Callback cb) {
    // Before the page reports ready there is nothing to stop, so cb completes synchronously;
    // otherwise the subclass decides when it completes.
    if (!playerCameReady) {
      cb.onComplete();
      return;
    }

    _stopVideo(cb);
  }

  String getBaseURL() {
    return "https://media-agent.example/agent/youtube.html";
  }

  abstract void _stopVideo(Callback cb);

  abstract void requestVideoQuality();

  /**
   * Messages carry these ordinals as their what codes, so reordering the constants changes both
   * the codes sent and how they are decoded.
   */
  private enum Event {
    PLAYER_READY,
    PLAYER_STATE_CHANGED,
    PLAYER_ERROR
  }

  public interface Callback {
    public void onComplete();
  }

  /**
   * Exposed to page script; each callback only posts a message, so the player work runs on the
   * main looper rather than on the web view's script thread.
   */
  static class ZMYoutubeInterface {
    private final Handler handler;
    private final int volume;

    ZMYoutubeInterface(final Handler handler, int sysVolume) {
      this.handler = handler;
      this.volume = sysVolume;
    }

    @JavascriptInterface
    public void zmOnPlayerReady() {
      LogHandler.i(TAG, "zmOnPlayerReady", "Ready");
      handler.obtainMessage(Event.PLAYER_READY.ordinal()).sendToTarget();
    }

    @JavascriptInterface
    public void zmOnPlayerStateChange(int st) {
      LogHandler.i(TAG, "zmOnPlayerStateChange", "st " + st);
      handler.obtainMessage(Event.PLAYER_STATE_CHANGED.ordinal(), st, 0).sendToTarget();
    }

    @JavascriptInterface
    public void zmOnPlaybackQualityChange(String quality) {
      LogHandler.i(TAG, "zmOnPlaybackQualityChange", "quality " + quality);
    }

    @JavascriptInterface
    public void zmOnError(int errorInt) {
      handler.obtainMessage(Event.PLAYER_ERROR.ordinal(), errorInt, 0).sendToTarget();
    }

    @JavascriptInterface
    public int zmGetVolume() {
      return volume;
    }

  }

  abstract void cueVideo();

  public abstract void pauseVideo();

  public abstract void releasePause();

  public interface RendererListener {

    void onEnd();

    void onError(Exception e);

    void onPlayerReady();
  }

  static class ZMInterfaceHandler extends Handler {

    /**
     * Kept per handler, so onPlayerReady fires only for the first cued state, even if the video is
     * cued again later.
     */
    private boolean playReadyNotNotified = true;
    /**
     * Held weakly so pending messages do not keep a discarded player alive; a cleared reference
     * means the message is dropped.
     */
    private final WeakReference<AbstractYoutubePlayer> playerRef;

    ZMInterfaceHandler(final AbstractYoutubePlayer player) {
      super(Looper.getMainLooper());
      this.playerRef = new WeakReference<>(player);
    }

    @Override
    public void handleMessage(Message msg) {
      // Exceptions from the player or the listener are logged here instead of propagating out of
      // the main looper.
      try {
        _handleMessage(msg);
      } catch (Throwable t) {
        LogHandler.e(TAG, "handleMessage", "Exception while processing " + msg,
            t);
      }
    }

    private void _handleMessage(Message msg) {
      final AbstractYoutubePlayer player = playerRef.get();

      if (player == null) {
        return;
      }

      if (player.destroyed.get()) {
        return;
      }

      if (msg.what >= Event.values().length) {
        LogHandler.e(TAG, "_handleMessage", "Wrong event value " + msg.what);
        return;
      }

      Event e = Event.values()[msg.what];

      switch (e) {
        case PLAYER_READY:
          player.playerCameReady = true;
          player.cueVideo();
          break;
        case PLAYER_ERROR:
          int code = msg.arg1;
          player.l.onError(new Exception("Exception while playing " + player.videoId + " " + "code " + code));
          break;
        case PLAYER_STATE_CHANGED:
          int st = msg.arg1;
          // Example: st 0 reports the end, st 5 reports readiness the first time only, and st 1
          // asks for the quality; any other value is ignored.
          if (st == ST_ENDED) {
            player.l.onEnd();
          } else if (st == ST_VIDEO_CUED && playReadyNotNotified) {
            playReadyNotNotified = false;
            player.l.onPlayerReady();
          } else if (st == ST_PLAYING) {
            player.requestVideoQuality();
          }
          break;
        default:
          LogHandler.e(TAG, "_handleMessage", "No handler for " + e);
      }
    }
  }
}
