// Stand-in for AndroidPdfViewer's fit policy (see PDFView in this folder).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
