// Stand-in for AndroidPdfViewer's page change listener (see PDFView in this folder).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
