// Stand-in for the android-pdf-viewer library (native part not served): shows one page at a time with PdfRenderer; tap right/left half for next/previous page.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private OnPageChangeListener pageListener;
    private Bitmap pageBitmap;
    private int page;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(() -> getContext().getContentResolver().openFileDescriptor(uri, "r"));
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    private interface Source {
        ParcelFileDescriptor open() throws IOException;
    }

    public class Configurator {
        private final Source source;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public void load() {
            close();
            pageListener = onPageChangeListener;
            try {
                descriptor = source.open();
                renderer = new PdfRenderer(descriptor);
            } catch (Exception | LinkageError e) {
                close();
            }
            showPage(0);
        }
    }

    private void showPage(int index) {
        int count = renderer == null ? 0 : renderer.getPageCount();
        page = index;
        pageBitmap = null;
        if (index < count) {
            try {
                PdfRenderer.Page pdfPage = renderer.openPage(index);
                int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                pageBitmap = Bitmap.createBitmap(width, Math.max(1, width * pdfPage.getHeight() / pdfPage.getWidth()), Bitmap.Config.ARGB_8888);
                pageBitmap.eraseColor(Color.WHITE);
                pdfPage.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pdfPage.close();
            } catch (Exception | LinkageError e) {
                pageBitmap = null;
            }
        }
        invalidate();
        if (pageListener != null) pageListener.onPageChanged(page, count);
    }

    private void close() {
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (Exception | LinkageError ignored) {
            // already closed
        }
        renderer = null;
        descriptor = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageBitmap == null) return;
        float scale = Math.min(getWidth() / (float) pageBitmap.getWidth(), getHeight() / (float) pageBitmap.getHeight());
        canvas.save();
        canvas.translate((getWidth() - pageBitmap.getWidth() * scale) / 2, 0);
        canvas.scale(scale, scale);
        canvas.drawBitmap(pageBitmap, 0, 0, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && renderer != null) {
            int next = event.getX() > getWidth() / 2f ? page + 1 : page - 1;
            if (next >= 0 && next < renderer.getPageCount()) showPage(next);
            performClick();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
