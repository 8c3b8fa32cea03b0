/*
 * Stand-in replacement for the unavailable Pdf-Viewer library (io.github.afreakyelf:Pdf-Viewer):
 * the versions whose API PDFViewerActivity calls are not served, so this project carries its own
 * small com.rajat.pdfviewer package holding only what PDFViewerActivity uses.
 */
package com.rajat.pdfviewer.util;

/**
 * How a viewer may reuse files it has cached. It is only the type of the last parameter of
 * PdfRendererView.initWithUrl / initWithFile: the one caller (PDFViewerActivity) passes a field it
 * never assigns, so no constant is named anywhere and the viewer treats every value alike (a URL is
 * always downloaded afresh, a file is always read where it is).
 */
public enum CacheStrategy {
}
