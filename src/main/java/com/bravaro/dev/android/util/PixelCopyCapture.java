/*
 * Walks through a fixed sequence on a pool thread, with an overall 10-second cap. It reads the
 * decor size and the offsets of visible SurfaceViews on the UI thread, copies the window into a
 * decor-sized bitmap, then copies each surface view separately and draws it at its offset. Each
 * PixelCopy result is delivered on the UI handler and waited for with a 5-second timeout. Every
 * bitmap is recycled in a finally block.
 */
package com.bravaro.dev.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.ZMActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Captures the current foreground activity's window to a JPEG file via {@link PixelCopy}, walking surface views and
 * compositing them on top of the regular window grab.
 *
 * <p>Non-instantiable utility class.</p>
 */

public final class PixelCopyCapture {
  private static final String TAG = PixelCopyCapture.class.getSimpleName();

  /**
   * Limit for each single wait; the whole capture gets twice this.
   */
  private static final int TIMEOUT_SECONDS = 5;
  private static final int TOTAL_TIMEOUT_SECONDS = TIMEOUT_SECONDS * 2;
  private static final int JPEG_QUALITY = 85;

  private PixelCopyCapture() {
  }

  /**
   * Captures a screen snapshot via {@link PixelCopy}, writes it to {@code fileName} in the external temp directory, and
   * returns the file.
   *
   * @throws Exception on failure
   */
  public static File captureToFile(final String fileName) throws Exception {
    // get throws TimeoutException after 10 seconds; the submitted worker is not cancelled when
    // that happens.
    return PooledExecutors.EXECUTOR.submit(() -> captureInternal(fileName))
        .get(TOTAL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  private static File captureInternal(String fileName) throws Exception {
    final Window window = getWindow();
    // Snapshot decor geometry + surface-view rects on the UI thread, on this single view tree.
    final WindowGeometry geometry = readGeometryOnMain(window.getDecorView());
    // A decor that has not been laid out reports 0x0, which would make createBitmap fail, so it is
    // rejected here with a clear message.
    if (geometry.width <= 0 || geometry.height <= 0) {
      throw new Exception("Invalid decor size " + geometry.width + "x" + geometry.height);
    }
    final Bitmap bitmap = Bitmap.createBitmap(geometry.width, geometry.height, Bitmap.Config.ARGB_8888);
    try {
      // The window copy must succeed, whereas a failure on an individual surface below is only
      // logged and skipped.
      final int windowRes = pixelCopyWindow(window, bitmap);
      if (windowRes != PixelCopy.SUCCESS) {
        throw new Exception("PixelCopy(Window) failed, code=" + windowRes);
      }
      final Canvas canvas = new Canvas(bitmap);
      // Surfaces are drawn in tree order, so a later one overdraws an earlier one where they
      // overlap.
      for (final SurfaceViewRect s : geometry.surfaces) {
        compositeSurfaceView(s, canvas);
      }
      return writeJpeg(bitmap, fileName, geometry.width, geometry.height);
    } finally {
      // Frees the pixels only after writeJpeg has finished compressing, or when any step throws.
      bitmap.recycle();
    }
  }

  private static Window getWindow() throws ExceptionSuit.UserDebugException {
    Activity activity = ZMActivity.getForegroundActivity();
    if (activity == null) {
      throw new ExceptionSuit.UserDebugException(1, "App is not in the foreground");
    }
    final Window window = activity.getWindow();
    if (window == null) {
      throw new ExceptionSuit.UserDebugException(2, "Activity has no window");
    }
    return window;
  }

  private static WindowGeometry readGeometryOnMain(final View decor) throws Exception {
    // Wraps the view reads so they run on the main thread, keeping the size and offsets from one
    // layout state; get waits up to 5 seconds.
    final FutureTask<WindowGeometry> task = new FutureTask<>(() -> readGeometry(decor));
    PooledExecutors.getUIHandler().post(task);
    return task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  private static WindowGeometry readGeometry(final View decor) {
    final List<SurfaceViewRect> surfaces = new ArrayList<>();
    collectSurfaceViews(decor, surfaces);
    return new WindowGeometry(decor.getWidth(), decor.getHeight(), surfaces);
  }

  private static int pixelCopyWindow(final Window window, final Bitmap bitmap) throws Exception {
    final CompletableFuture<Integer> f = new CompletableFuture<>();
    // f::complete boxes the result code; the callback arrives on the UI handler, so the main
    // thread must be free while this pool thread blocks.
    PixelCopy.request(window, bitmap, f::complete, PooledExecutors.getUIHandler());
    return f.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  private static void compositeSurfaceView(final SurfaceViewRect s, final Canvas canvas) throws Exception {
    final SurfaceView sv = s.view;
    final int sw = sv.getWidth();
    final int sh = sv.getHeight();
    if (sw <= 0 || sh <= 0) {
      return;
    }
    final Bitmap svBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
    try {
      final CompletableFuture<Integer> svFuture = new CompletableFuture<>();
      try {
        PixelCopy.request(sv, svBitmap, svFuture::complete, PooledExecutors.getUIHandler());
      } catch (IllegalArgumentException re) {
        LogHandler.e(TAG, "compositeSurfaceView", "skipping invalid surface: " + re.getMessage());
        return;
      }
      final int svRes = svFuture.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      if (svRes != PixelCopy.SUCCESS) {
        LogHandler.e(TAG, "compositeSurfaceView", "PixelCopy(SurfaceView) code=" + svRes +
            " at (" + s.x + "," + s.y + ") " + sw + "x" + sh);
        return;
      }
      // Offsets are relative to the root view, which matches the decor-sized bitmap.
      canvas.drawBitmap(svBitmap, s.x, s.y, null);
    } finally {
      svBitmap.recycle();
    }
  }

  private static File writeJpeg(final Bitmap bitmap, String fileName, final int width, final int height) throws Exception {
    final File f = new File(StoragePaths.externalTemp(), fileName);

    // try-with-resources closes the stream before the size check below, so the length reflects the
    // written data.
    try (FileOutputStream out = new FileOutputStream(f)) {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
        throw new Exception("Bitmap.compress returned false");
      }
    }
    if (!f.exists() || f.length() == 0) {
      throw new IOException("Screen capture produced empty file: " + f.getAbsolutePath());
    }

    return f;
  }

  private static void collectSurfaceViews(final View view, final List<SurfaceViewRect> surfaces) {
    // Hidden or gone subtrees are skipped entirely, including any surfaces inside them.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof SurfaceView) {
      final int[] windowLoc = new int[2];
      final int[] viewLoc = new int[2];
      // Subtracting the root's window position makes offsets relative to the decor, e.g. a root at
      // (0, 50) and a view at (100, 300) give (100, 250).
      view.getRootView().getLocationInWindow(windowLoc);
      view.getLocationInWindow(viewLoc);
      surfaces.add(new SurfaceViewRect((SurfaceView) view, viewLoc[0] - windowLoc[0], viewLoc[1] - windowLoc[1]));
    } else if (view instanceof ViewGroup) {
      final ViewGroup parent = (ViewGroup) view;
      for (int i = 0; i < parent.getChildCount(); i++) {
        collectSurfaceViews(parent.getChildAt(i), surfaces);
      }
    }
  }

  /**
   * Surface view plus its offset in decor coordinates.
   */
  private record SurfaceViewRect(SurfaceView view, int x, int y) {
  }

  /**
   * Decor size and surfaces, read together on the UI thread so they describe the same layout.
   */
  private record WindowGeometry(int width, int height, List<SurfaceViewRect> surfaces) {
  }
}
