// Stand-in for AndroidPdfViewer's PDFView, whose renderer is native code for Android devices only.
// load() reads the file's page count with PDFBox, keeps the default page in range and reports it to the
// page change listener; it draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPageCount() {
        return pageCount;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /**
         * This stub ignores the fit policy, and swipeHorizontal below ignores its flag;
         * AndroidPdfViewer uses both to lay out pages.
         */
        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * Nothing is drawn here, unlike AndroidPdfViewer, which renders the pages; only the page
         * count and the listener call are kept.
         */
        public void load() {
            try (PDDocument document = Loader.loadPDF(file)) {
                pageCount = document.getNumberOfPages();
            } catch (IOException e) {
                Log.e("PDFView", "load error", e);
                return;
            }
            int page = Math.max(0, Math.min(defaultPage, pageCount - 1));
            if (onPageChangeListener != null)
                onPageChangeListener.onPageChanged(page, pageCount);
        }
    }
}
