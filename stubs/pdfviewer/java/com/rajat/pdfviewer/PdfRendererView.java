/*
 * Stand-in replacement for the unavailable Pdf-Viewer library (io.github.afreakyelf:Pdf-Viewer):
 * the versions whose API PDFViewerActivity calls are not served, so this project carries its own
 * small com.rajat.pdfviewer package holding only what PDFViewerActivity uses. Pages are rendered
 * with pdfbox-android (the platform PdfRenderer cannot run under Robolectric).
 */
package com.rajat.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScope;

import com.rajat.pdfviewer.util.CacheStrategy;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows every page of a PDF, one image per page, in a vertical scroll.
 *
 * <p>Each init call starts one background thread that fetches the document when needed (a URL is
 * downloaded, a content Uri is copied into the cache directory) and renders the pages. Results and
 * status calls are posted to the main thread, and the listener is read when each call is delivered,
 * so a listener set right after the init call (as PDFViewerActivity does) still hears everything.
 * A later init call, or detaching the view, makes the earlier work stop and its results unheard.
 *
 * <p>Status order: [URL only: onPdfLoadStart, onPdfLoadProgress..., onPdfLoadSuccess(path)],
 * onPdfRenderStart, onPdfRenderSuccess once all pages are shown, then onPageChanged(1, pageCount).
 * Scrolling reports onPageChanged(page, pageCount) whenever the page in the middle of the view
 * changes. Any failure is reported once through onError.
 */
public class PdfRendererView extends FrameLayout {

    /** Receives the load, render and page events of a PdfRendererView, on the main thread. */
    public interface StatusCallBack {
        void onPdfLoadStart();

        /** progress in percent (0 while the size is unknown); total is null when unknown. */
        void onPdfLoadProgress(int progress, long bytesLoaded, Long total);

        void onPdfLoadSuccess(String absolutePath);

        void onError(Throwable error);

        /** currentPage is 1-based. */
        void onPageChanged(int currentPage, int totalPage);

        void onPdfRenderStart();

        void onPdfRenderSuccess();
    }

    /** Widest page image rendered, in pixels, whatever the view's width. */
    private static final int MAX_PAGE_WIDTH_PX = 1440;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String CACHE_FOLDER = "pdf_viewer";

    private static boolean pdfBoxReady;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Bumped by every init call and on detach; work of an older value is dropped. */
    private final AtomicInteger generation = new AtomicInteger();

    private ScrollView scroller;
    private LinearLayout pages;

    private volatile StatusCallBack statusListener;
    // Main thread only.
    private int pageCount;
    private int currentPage;

    public PdfRendererView(Context context) {
        super(context);
        buildViews();
    }

    public PdfRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews();
    }

    private void buildViews() {
        this.pages = new LinearLayout(getContext());
        this.pages.setOrientation(LinearLayout.VERTICAL);

        this.scroller = new ScrollView(getContext()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                trackCurrentPage();
            }
        };
        this.scroller.setFillViewport(true);
        this.scroller.addView(this.pages, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(this.scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setStatusListener(StatusCallBack listener) {
        this.statusListener = listener;
    }

    /**
     * Downloads the PDF at url into the cache directory on a background thread (each entry of
     * headers sent as a request property), then renders it. The coroutine scope and lifecycle are
     * accepted for the caller's sake and not used: the download has its own thread and stops when
     * the view is detached or re-initialised. The cache strategy is not used either (a URL is
     * always downloaded afresh).
     */
    public void initWithUrl(String url, HeaderData headers, LifecycleCoroutineScope lifecycleCoroutineScope,
                            Lifecycle lifecycle, CacheStrategy cacheStrategy) {
        final int gen = restart();
        final int targetWidth = targetPageWidth();
        deliver(gen, StatusCallBack::onPdfLoadStart);
        startWorker(gen, () -> {
            File file = download(gen, url, headers);
            if (file == null) {
                return;
            }
            String path = file.getAbsolutePath();
            deliver(gen, listener -> listener.onPdfLoadSuccess(path));
            render(gen, file, targetWidth);
        });
    }

    /** Renders the PDF in file on a background thread. The cache strategy is not used. */
    public void initWithFile(File file, CacheStrategy cacheStrategy) {
        final int gen = restart();
        final int targetWidth = targetPageWidth();
        startWorker(gen, () -> {
            if (file == null) {
                throw new FileNotFoundException("No PDF file given");
            }
            render(gen, file, targetWidth);
        });
    }

    /** Copies the content at uri into the cache directory on a background thread, then renders it. */
    public void initWithUri(Uri uri) {
        final int gen = restart();
        final int targetWidth = targetPageWidth();
        startWorker(gen, () -> {
            File file = copyToCache(gen, uri);
            if (file != null) {
                render(gen, file, targetWidth);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop whatever is still running: nobody will see it.
        this.generation.incrementAndGet();
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------------------------------------

    private interface Job {
        void run() throws Exception;
    }

    private interface Event {
        void send(StatusCallBack listener);
    }

    /** Forgets the shown document and starts a new generation. Main thread. */
    private int restart() {
        int gen = this.generation.incrementAndGet();
        this.pages.removeAllViews();
        this.scroller.scrollTo(0, 0);
        this.pageCount = 0;
        this.currentPage = 0;
        return gen;
    }

    private boolean isCurrent(int gen) {
        return gen == this.generation.get();
    }

    private void startWorker(int gen, Job job) {
        Thread worker = new Thread(() -> {
            try {
                job.run();
            } catch (Throwable error) {
                deliver(gen, listener -> listener.onError(error));
            }
        }, "PdfRendererView-" + gen);
        worker.setDaemon(true);
        worker.start();
    }

    /** Posts a status call to the main thread; dropped when gen is stale or no listener is set. */
    private void deliver(int gen, Event event) {
        this.mainHandler.post(() -> {
            StatusCallBack listener = this.statusListener;
            if (isCurrent(gen) && listener != null) {
                event.send(listener);
            }
        });
    }

    /** Pixel width pages are rendered at: the view's width once laid out, else the screen's. */
    private int targetPageWidth() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return Math.max(1, Math.min(width, MAX_PAGE_WIDTH_PX));
    }

    private static synchronized void preparePdfBox(Context context) {
        if (!pdfBoxReady) {
            Context app = context.getApplicationContext();
            PDFBoxResourceLoader.init(app != null ? app : context);
            pdfBoxReady = true;
        }
    }

    /** Worker thread: renders each page into an image shown as soon as it is ready. */
    private void render(int gen, File file, int targetWidth) throws IOException {
        if (!isCurrent(gen)) {
            return;
        }
        deliver(gen, StatusCallBack::onPdfRenderStart);

        if (!file.isFile()) {
            throw new FileNotFoundException("PDF file not found: " + file.getAbsolutePath());
        }
        preparePdfBox(getContext());

        final int count;
        try (PDDocument document = PDDocument.load(file)) {
            count = document.getNumberOfPages();
            if (count <= 0) {
                throw new IOException("The PDF has no pages: " + file.getName());
            }
            PDFRenderer renderer = new PDFRenderer(document);
            for (int index = 0; index < count; index++) {
                if (!isCurrent(gen)) {
                    return;
                }
                float pageWidth = pageWidthInPoints(document.getPage(index));
                float scale = pageWidth > 0 ? targetWidth / pageWidth : 1f;
                Bitmap image = renderer.renderImage(index, scale);
                final int pageNumber = index + 1;
                this.mainHandler.post(() -> {
                    if (isCurrent(gen)) {
                        showPage(image, pageNumber);
                    }
                });
            }
        }

        this.mainHandler.post(() -> {
            if (!isCurrent(gen)) {
                return;
            }
            this.pageCount = count;
            this.currentPage = 1;
            StatusCallBack listener = this.statusListener;
            if (listener != null) {
                listener.onPdfRenderSuccess();
                listener.onPageChanged(1, count);
            }
        });
    }

    /** Width of the page as it is displayed (crop box, turned by the page's rotation). */
    private static float pageWidthInPoints(PDPage page) {
        PDRectangle box = page.getCropBox();
        if (box == null) {
            return 0f;
        }
        return (page.getRotation() % 180 == 0) ? box.getWidth() : box.getHeight();
    }

    /** Main thread. */
    private void showPage(Bitmap image, int pageNumber) {
        ImageView view = new ImageView(getContext());
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(image);
        view.setContentDescription("Page " + pageNumber);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int gap = Math.round(4 * getResources().getDisplayMetrics().density);
        params.setMargins(0, 0, 0, gap);
        this.pages.addView(view, params);
    }

    /** Main thread: reports the page in the middle of the view when it changes. */
    private void trackCurrentPage() {
        if (this.pageCount <= 0) {
            return;
        }
        int middle = this.scroller.getScrollY() + this.scroller.getHeight() / 2;
        int page = this.pageCount;
        for (int i = 0; i < this.pages.getChildCount(); i++) {
            View child = this.pages.getChildAt(i);
            if (middle < child.getBottom()) {
                page = i + 1;
                break;
            }
        }
        if (page != this.currentPage) {
            this.currentPage = page;
            StatusCallBack listener = this.statusListener;
            if (listener != null) {
                listener.onPageChanged(page, this.pageCount);
            }
        }
    }

    // --- fetching --------------------------------------------------------------------------------

    private File cacheFile(String kind, String key) {
        File folder = new File(getContext().getCacheDir(), CACHE_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            folder = getContext().getCacheDir();
        }
        return new File(folder, kind + "_" + Integer.toHexString(key.hashCode()) + ".pdf");
    }

    /** Moves a finished temporary file to its place in the cache. */
    private static File publish(File temp, File target) throws IOException {
        if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Cannot write " + target.getAbsolutePath());
            }
        }
        return target;
    }

    /** Worker thread. Returns null when the work went stale. */
    private File copyToCache(int gen, Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("No PDF Uri given");
        }
        File target = cacheFile("uri", uri.toString());
        File temp = File.createTempFile("copy", ".part", target.getParentFile());
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + uri);
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!isCurrent(gen)) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
            }
            return publish(temp, target);
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /** Worker thread. Returns null when the work went stale. */
    private File download(int gen, String url, HeaderData headers) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("No PDF URL given");
        }
        File target = cacheFile("url", url);
        File temp = File.createTempFile("download", ".part", target.getParentFile());

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) URI.create(url.trim()).toURL().openConnection();
        } catch (IllegalArgumentException | ClassCastException e) {
            temp.delete();
            throw new IOException("Not a valid http(s) URL: " + url, e);
        }
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Download failed: HTTP " + code
                        + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "")
                        + " (" + url + ")");
            }

            long length = connection.getContentLengthLong();
            final Long total = length > 0 ? length : null;
            long loaded = 0;
            int lastPercent = -1;
            long lastReported = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!isCurrent(gen)) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                    loaded += read;

                    // Report each whole percent once; with no known size, every 256 KB.
                    int percent = total != null ? (int) Math.min(100, loaded * 100 / total) : 0;
                    if ((total != null && percent != lastPercent) || (total == null && loaded - lastReported >= 262144)) {
                        lastPercent = percent;
                        lastReported = loaded;
                        final long bytes = loaded;
                        deliver(gen, listener -> listener.onPdfLoadProgress(percent, bytes, total));
                    }
                }
            }
            if (lastPercent != 100) {
                final long bytes = loaded;
                deliver(gen, listener -> listener.onPdfLoadProgress(100, bytes, total));
            }
            if (!isCurrent(gen)) {
                return null;
            }
            return publish(temp, target);
        } finally {
            connection.disconnect();
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}
