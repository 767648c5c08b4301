/*
 * Opens a PDF file read-only through PdfiumCore in the constructor, caches its page count, and
 * renders requested pages into ARGB_8888 bitmaps whose size createBitmap derives from the page's
 * pixel size and the caller's limits. close releases the core and then nulls both references, so
 * any later close returns at the first check.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.ahmer.pdfium.PdfDocument;
import com.ahmer.pdfium.PdfiumCore;
import com.bravaro.dev.android.LogHandler;

import java.io.File;
import java.io.IOException;

public class PdfiumPDFDecoder implements PDFDecoder {

    private static final String TAG = PdfiumPDFDecoder.class.getName();

    /**
     * Set to null by close, which then treats that null as its already-closed marker.
     */
    private PdfiumCore pdfiumCore;

    private PdfDocument doc;

    /**
     * Read once in the constructor, so getPage checks bounds without asking the document again.
     */
    private final int pageCount;

    PdfiumPDFDecoder(Context context, File file) throws IOException {
        pdfiumCore = new PdfiumCore(context);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        doc = pdfiumCore.newDocument(fd, null);
        LogHandler.d(TAG, "PDFDecoder", "Created new PDF doc "+doc);
        pageCount = doc.getTotalPages();
    }

    /**
     * Copies src onto a new ARGB_8888 bitmap of the same size by drawing it at the origin, then
     * detaches the canvas so the returned bitmap is no longer its drawing target.
     */
    private Bitmap convertToARGB(Bitmap src){
        Bitmap argb = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(argb);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        c.drawBitmap(src, 0, 0, paint);
        c.setBitmap(null);
        return argb;
    }

    @Override
    public Bitmap getPage(int page, int maxX, int maxY) {
        // Pages are zero-based: with pageCount 3, pages 0 to 2 render and page 3 throws.
        if(page >= pageCount){
            throw new RuntimeException("Page exceeds bound "+pageCount);
        }

        // The page must be opened on the document before its pixel size is queried and it is
        // rendered.
        doc.openPage(page);

        Bitmap bitmap = createBitmap(maxX, maxY,
                pdfiumCore.getPageWidthPixel(page), pdfiumCore.getPageHeightPixel(page),
                Bitmap.Config.ARGB_8888);


        // The page is drawn over the whole bitmap from its corner, so it is scaled to whatever
        // size createBitmap chose.
        pdfiumCore.renderPageBitmap(page, bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), true);

        return bitmap;
    }

    @Override
    public Bitmap getPage(int page) {
        // The zero limits are passed on unchanged, and createBitmap decides how they are treated.
        return getPage(page, 0, 0);
    }


    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public void close() {
        if (this.pdfiumCore == null) {
            return;
        }

        if (doc == null) {
            this.pdfiumCore = null;
            return;
        }
        this.pdfiumCore.close();
        LogHandler.d(TAG, "close", "destroyed " + doc);
        doc = null;
        this.pdfiumCore = null;
    }
}
