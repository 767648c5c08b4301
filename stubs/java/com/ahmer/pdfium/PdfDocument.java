/*
 * Stand-in for com.ahmer.pdfium.PdfDocument (not served): a document opened by PdfiumCore. Only
 * the members util/PdfiumPDFDecoder calls. It holds a PDFBox document read from the file
 * descriptor, the pages opened so far, and the descriptor, which it closes with the document.
 */
package com.ahmer.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PdfDocument {
    private final ParcelFileDescriptor fileDescriptor;
    private final PDDocument document;
    private final PDFRenderer renderer;
    private final Map<Integer, PDPage> openedPages = new HashMap<>();

    PdfDocument(ParcelFileDescriptor fileDescriptor, PDDocument document) {
        this.fileDescriptor = fileDescriptor;
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    public int getTotalPages() {
        return document.getNumberOfPages();
    }

    public synchronized void openPage(int pageIndex) {
        if (!openedPages.containsKey(pageIndex)) {
            openedPages.put(pageIndex, document.getPage(pageIndex));
        }
    }

    synchronized PDPage getOpenedPage(int pageIndex) {
        return openedPages.get(pageIndex);
    }

    PDFRenderer getRenderer() {
        return renderer;
    }

    synchronized void close() throws IOException {
        openedPages.clear();
        try {
            document.close();
        } finally {
            fileDescriptor.close();
        }
    }
}
