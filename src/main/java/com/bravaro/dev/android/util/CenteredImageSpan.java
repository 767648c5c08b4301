/*
 * An ImageSpan that draws its bitmap scaled to the text size times heightMultiplier, keeping the
 * aspect ratio, and centres it vertically in the line. getSize and draw both go through
 * getCachedDrawable, which rebuilds the scaled drawable only when the text size changes or the
 * weak reference has been cleared.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {
    private final Context context;
    private final Bitmap bitmap;
    private final float heightMultiplier;
    private WeakReference<Drawable> mDrawableRef;
    /**
     * Target height the cached drawable was built for; 0 until the first build.
     */
    private int lastTargetHeight;

    public CenteredImageSpan(Context context, Bitmap b, int verticalAlignment, float heightMultiplier) {
        super(context, b, verticalAlignment);
        this.context = context;
        this.bitmap = b;
        this.heightMultiplier = heightMultiplier;
        this.lastTargetHeight = 0;
    }


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        // Reports the scaled width and copies the paint's own font metrics, so the image never
        // makes the line taller than plain text.
        Drawable d = getCachedDrawable (paint);
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt paint_fm = paint.getFontMetricsInt();
            fm.ascent = paint_fm.ascent;
            fm.descent = paint_fm.descent;
            fm.top = paint_fm.top;
            fm.bottom = paint_fm.bottom;
        }
        return rect.right;
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        Drawable d = getCachedDrawable (paint);
        // Centres the image between top and bottom: with top 0, bottom 40 and an image 20 high,
        // the offset is 10.
        int transY = top + ((bottom - top) - d.getIntrinsicHeight()) / 2;

        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    private Drawable getCachedDrawable(Paint paint) {

        Drawable d = mDrawableRef!=null ? mDrawableRef.get() : null;
        // Example: text size 40 and multiplier 0.5 give height 20; a 100x50 bitmap has ratio 2, so
        // the width is 40. Both sizes are at least 1 pixel.
        int targetHeight = Math.round(paint.getTextSize() * heightMultiplier);
        if(targetHeight < 1) targetHeight = 1;
        if(d != null && lastTargetHeight == targetHeight) {
            return d;
        }

        float scale = (float)bitmap.getWidth()/bitmap.getHeight();
        int targetWidth = Math.max(1, Math.round(targetHeight*scale));

        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        d = new BitmapDrawable(context.getResources(), bitmap2);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Held weakly, so the scaled bitmap can be reclaimed; it is then rebuilt on next use.
        mDrawableRef = new WeakReference<>(d);
        lastTargetHeight = targetHeight;
        return d;
    }
}
