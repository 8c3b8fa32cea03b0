/*
 * Stand-in replacement for the unavailable Pdf-Viewer library (io.github.afreakyelf:Pdf-Viewer):
 * the versions whose API PDFViewerActivity calls are not served, so this project carries its own
 * small com.rajat.pdfviewer package holding only what PDFViewerActivity uses.
 */
package com.rajat.pdfviewer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP request headers sent with a PDF download (PdfRendererView.initWithUrl applies each entry as
 * a request property). PDFViewerActivity builds it empty, so the download goes out with the
 * connection's own headers only.
 */
public class HeaderData {
    /** Header name → value, in insertion order; read by PdfRendererView. */
    final Map<String, String> headers = new LinkedHashMap<>();

    public HeaderData() {
    }
}
