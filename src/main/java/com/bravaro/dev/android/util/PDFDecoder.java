/*
 * Contract for rendering PDF pages to bitmaps; it is Closeable so the underlying document can be
 * released. createDecoder is the factory and always returns a Pdfium-backed instance. createBitmap
 * is a shared helper that sizes a target bitmap so it fits a viewport.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravaro.dev.android.ContextHolder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface PDFDecoder extends Closeable {

  int getPageCount();

  Bitmap getPage(int pageNum);

  Bitmap getPage(int pageNum, int w, int h);

  @Override
  void close();

  default Bitmap createBitmap(int vW, int vH, int cW, int cH, Bitmap.Config colorConfig) {
    // Without a known viewport size it falls back to 1920x1080 in landscape or 1080x1920 in
    // portrait, based on the current orientation.
    if (vW <= 0 || vH <= 0) {
      boolean isLandscape = ZMUtil.isLandscape(ContextHolder.getInstance().getContext());
      vW = isLandscape ? 1920 : 1080;
      vH = isLandscape ? 1080 : 1920;
    }

    // Downscales by one whole-number factor when the content exceeds the viewport, e.g. 3840x2160
    // content in a 1920x1080 viewport rounds both ratios to 2 and yields a 1920x1080 bitmap.
    if (cH > vH || cW > vW) {
      final int hRatio = Math.round((float) cW / (float) vW);
      final int wRatio = Math.round((float) cH / (float) vH);
      final int sampleSize = Math.max(wRatio, hRatio);
      cW /= sampleSize;
      cH /= sampleSize;
    }

    return Bitmap.createBitmap(cW, cH, colorConfig);
  }

  /**
   * Always returns a PdfiumPDFDecoder. The caller must close it.
   */
  static PDFDecoder createDecoder(Context context, File pdfFile) throws IOException {
    return new PdfiumPDFDecoder(context, pdfFile);
  }
}
