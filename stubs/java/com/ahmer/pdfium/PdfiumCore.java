/*
 * Stand-in for com.ahmer.pdfium.PdfiumCore (not served): the pdfium binding that
 * util/PdfiumPDFDecoder uses, with only the members it calls. The rendering is handed on to
 * PDFBox: the document is read from the ParcelFileDescriptor, page sizes come from the page box
 * that PDFBox renders (the crop box, which is the media box unless the page sets one), turned by
 * the page rotation, in pixels at the display density as pdfium gives them, and each page is
 * drawn by PDFRenderer on white and copied into the Bitmap with setPixels, scaled to the
 * requested size and placed at the requested position. One document at a time, as the core
 * holds it.
 */
package com.ahmer.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class PdfiumCore {
    private static final float POINTS_PER_INCH = 72f;

    private final int densityDpi;
    private PdfDocument currentDocument;

    public PdfiumCore(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public synchronized PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // The stream shares the descriptor, which the document closes: the stream is not closed here.
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        PDDocument document = password == null ? PDDocument.load(in) : PDDocument.load(in, password);
        currentDocument = new PdfDocument(fd, document);
        return currentDocument;
    }

    public synchronized int getPageWidthPixel(int pageIndex) {
        PDPage page = openedPage(pageIndex);
        return page == null ? 0 : (int) (pageSizePoints(page)[0] * densityDpi / POINTS_PER_INCH);
    }

    public synchronized int getPageHeightPixel(int pageIndex) {
        PDPage page = openedPage(pageIndex);
        return page == null ? 0 : (int) (pageSizePoints(page)[1] * densityDpi / POINTS_PER_INCH);
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at startX,startY of
     * the bitmap; what falls outside the bitmap is cut off. A page that was not opened draws
     * nothing.
     */
    public synchronized void renderPageBitmap(int pageIndex, Bitmap bitmap, int startX, int startY,
                                              int drawSizeX, int drawSizeY, boolean renderAnnot) {
        PDPage page = openedPage(pageIndex);
        if (page == null || drawSizeX <= 0 || drawSizeY <= 0) {
            return;
        }
        int left = Math.max(0, startX);
        int top = Math.max(0, startY);
        int right = Math.min(bitmap.getWidth(), startX + drawSizeX);
        int bottom = Math.min(bitmap.getHeight(), startY + drawSizeY);
        if (right <= left || bottom <= top) {
            return;
        }
        int width = right - left;
        int height = bottom - top;

        float[] size = pageSizePoints(page);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(startX - left, startY - top);
            currentDocument.getRenderer().setAnnotationsFilter(annotation -> renderAnnot);
            currentDocument.getRenderer().renderPageToGraphics(pageIndex, graphics,
                    drawSizeX / size[0], drawSizeY / size[1]);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to render page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }

        int[] pixels = new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    public synchronized void close() {
        if (currentDocument == null) {
            return;
        }
        try {
            currentDocument.close();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to close document", e);
        } finally {
            currentDocument = null;
        }
    }

    private PDPage openedPage(int pageIndex) {
        return currentDocument == null ? null : currentDocument.getOpenedPage(pageIndex);
    }

    /**
     * Width and height in points of the box PDFRenderer draws, as the page shows when turned.
     */
    private static float[] pageSizePoints(PDPage page) {
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return turned
                ? new float[]{box.getHeight(), box.getWidth()}
                : new float[]{box.getWidth(), box.getHeight()};
    }
}
