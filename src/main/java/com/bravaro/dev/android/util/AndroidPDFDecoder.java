/*
 * Renders the pages of a PDF file into bitmaps with Android's PdfRenderer. The constructor opens
 * the file read-only and keeps one renderer for the object's whole life. Each getPage call opens
 * one page, draws it onto a white bitmap and closes it again, so no page stays open between calls.
 * close releases the page, then the renderer, then the descriptor, and logs failures instead of
 * throwing them.
 */
package com.bravaro.dev.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.bravaro.dev.android.LogHandler;

import java.io.File;
import java.io.IOException;

public class AndroidPDFDecoder implements PDFDecoder {

    private final ParcelFileDescriptor fileDescriptor ;
    private final PdfRenderer renderer ;
    /**
     * Holds the page that getPage has open, so that closePage and close can release it; it is null
     * between calls.
     */
    private volatile PdfRenderer.Page page ;

    public AndroidPDFDecoder(File pdf) throws IOException {
        fileDescriptor= ParcelFileDescriptor.open(pdf,ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(fileDescriptor) ;
    }

    @Override
    public Bitmap getPage(int index, int width, int height) {
        // Page indexes start at zero, so an index equal to the count is already past the last
        // page.
        if(index >= renderer.getPageCount()){
            throw new RuntimeException("Page exceeds bound " + renderer.getPageCount());
        }
        page = renderer.openPage(index);
        // A size of zero or below falls back to the page's own size in points. For example, width
        // 0 on a 612-point-wide page gives a 612-pixel-wide bitmap.
        if(width <= 0) {
            width = page.getWidth();
        }
        if(height <= 0) {
            height = page.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // PdfRenderer does not paint a background, so the bitmap is filled white first; otherwise
        // empty areas would stay transparent.
        canvas.drawColor(Color.WHITE);
        // With no clip and no transform, the page is scaled to fill the whole bitmap, whatever the
        // page's aspect ratio.
        page.render(bitmap,null,null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so the page is closed before returning;
        // the next openPage would fail otherwise.
        closePage();
        return bitmap ;
    }

    @Override
    public Bitmap getPage(int index) {
        return getPage(index, 0, 0);
    }

    @Override
    public int getPageCount() {
        return renderer.getPageCount() ;
    }

    private void closePage() {
        if(page == null){
            return;
        }
        page.close();
        page = null;
    }

    @Override
    public void close() {
        try {
            closePage();
            if (renderer != null) {
                renderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException ie) {
            LogHandler.e("AndroidPDFDecoder", "close", "Error closing PDF decoder", ie);
        } catch (IllegalStateException ex){
            LogHandler.e("AndroidPDFDecoder", "close", "Closed before page close",ex);
        }
    }
}
