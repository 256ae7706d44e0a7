/*
 * Drawable for a very large image. init starts a worker thread that opens a region decoder, picks
 * a power-of-two subsample and decodes the whole image into a grid of tiles. The worker then posts
 * the results to the main thread, which stores them, fixes the intrinsic size scaled to the view
 * height and fires InitCallback. draw stretches each tile over its region, scaled to the bounds.
 * recycle may run on the main thread at any moment; the volatile recycled flag and decoder field
 * let the worker stop early and let posted results be freed instead of shown.
 */
package com.calvonex.smart.guilin.m.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a very large image at the height of its view: decoded off the main thread through a
 * BitmapRegionDecoder, subsampled, in tiles of at most 1024 px.
 */
public class TileDrawable extends Drawable {

    public interface InitCallback {
        void onInit();
    }

    /**
     * Tile edge in decoded pixels. In source pixels a tile covers TILE times inSampleSize.
     */
    private static final int TILE = 1024;
    /**
     * Upper bound on decoded pixels for the whole image, about 32 MB at the default 4 bytes per
     * pixel.
     */
    private static final long MAX_PIXELS = 8L * 1024 * 1024;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RectF dst = new RectF();
    /**
     * tiles and regions are parallel lists: regions.get(i) is the source rectangle of
     * tiles.get(i). Both lists are replaced only on the main thread.
     */
    private List<Bitmap> tiles = new ArrayList<>();
    private List<Rect> regions = new ArrayList<>();
    private InitCallback initCallback;
    /**
     * Volatile so that recycle on the main thread sees a decoder the worker is still using and can
     * recycle it. The worker's next decodeRegion then throws and decoding ends.
     */
    private volatile BitmapRegionDecoder decoder;
    private volatile boolean recycled;
    /**
     * width and height stay -1 until decoding succeeds, which Drawable treats as having no
     * intrinsic size.
     */
    private int imageWidth, imageHeight, width = -1, height = -1;

    public void setInitCallback(InitCallback callback) {
        initCallback = callback;
    }

    /** Decodes the image in the background, then calls the InitCallback on the main thread. */
    public void init(final HugeImageRegionLoader loader, final Point viewSize) {
        // Decoding runs on its own thread so that image I/O never blocks the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode(loader, viewSize);
            }
        }, "TileDrawable").start();
    }

    private void decode(HugeImageRegionLoader loader, Point viewSize) {
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Rect> rects = new ArrayList<>();
        final int w, h;
        try {
            decoder = loader.newDecoder();
            // If recycle ran while the decoder was being opened, decoding stops here and the
            // finally block frees the new decoder.
            if (recycled) throw new IllegalStateException("recycled");
            w = decoder.getWidth();
            h = decoder.getHeight();
            // The view height caps the sampling target. A view height of 0, or an image shorter
            // than the view, keeps the full image height.
            int targetHeight = viewSize.y > 0 ? Math.min(viewSize.y, h) : h;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // inSampleSize doubles while halving once more would still be at least the target
            // height, or while the sampled image is over MAX_PIXELS. For a 4000×12000 image in a
            // 1500 px view: 6000, 3000 and then 1500 are each ≥1500, so the sample goes 2, 4, 8.
            // At 8 the next half, 750, is below 1500, and 500×1500 fits the pixel limit, so 8 is
            // kept.
            while (h / (options.inSampleSize * 2) >= targetHeight
                    || (long) (w / options.inSampleSize) * (h / options.inSampleSize) > MAX_PIXELS) {
                options.inSampleSize *= 2;
            }
            // The step is in source pixels. At sample 8 each tile covers 8192 source px and
            // decodes to at most 1024 px.
            int step = TILE * options.inSampleSize;
            for (int top = 0; top < h; top += step) {
                for (int left = 0; left < w; left += step) {
                    // Edge tiles are clipped to the image, so the last row and column can be
                    // smaller than a full tile.
                    Rect rect = new Rect(left, top, Math.min(left + step, w), Math.min(top + step, h));
                    rects.add(rect);
                    // Even a null result is added, so that the indexes stay aligned with regions.
                    // draw skips null tiles.
                    bitmaps.add(decoder.decodeRegion(rect, options));
                }
            }
        } catch (Exception e) {
            Log.e("TileDrawable", "Cannot decode the image", e);
            // Tiles decoded before the failure are freed. No callback fires and the drawable stays
            // empty.
            recycleAll(bitmaps);
            return;
        } finally {
            // After this point the decoder is no longer needed, because the tiles are separate
            // bitmaps. Clearing the field also keeps recycle from touching it.
            if (decoder != null) decoder.recycle();
            decoder = null;
        }
        // Unlike the sampling target, this height is not capped at the image height, so a small
        // image in a taller view is scaled up.
        final int targetHeight = viewSize.y > 0 ? viewSize.y : h;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // recycle may have run while this post was queued. In that case the new tiles are
                // freed instead of shown.
                if (recycled) {
                    recycleAll(bitmaps);
                    return;
                }
                tiles = bitmaps;
                regions = rects;
                imageWidth = w;
                imageHeight = h;
                height = targetHeight;
                // The width keeps the aspect ratio. For example, 4000×12000 at height 1500 gives
                // 4000 × 1500 / 12000 = 500.
                width = Math.round((float) w * targetHeight / h);
                invalidateSelf();
                if (initCallback != null) initCallback.onInit();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (tiles.isEmpty() || b.isEmpty()) return;
        // The scale maps source pixels to the bounds, not tile pixels. Each subsampled tile is
        // stretched over its region's scaled rectangle.
        float sx = (float) b.width() / imageWidth, sy = (float) b.height() / imageHeight;
        for (int i = 0; i < tiles.size(); i++) {
            Bitmap bitmap = tiles.get(i);
            if (bitmap == null || bitmap.isRecycled()) continue;
            Rect r = regions.get(i);
            // For example, with sx and sy at 0.125, the region (0,8192)-(4000,12000) maps to x
            // 0–500 and y 1024–1500 from the bounds' corner.
            dst.set(b.left + r.left * sx, b.top + r.top * sy, b.left + r.right * sx, b.top + r.bottom * sy);
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }

    /** Frees the tiles and a decoder still in use; the drawable shows nothing after. */
    public void recycle() {
        // Set first, so that a worker checking it afterwards gives up or frees its results.
        recycled = true;
        // The field is read once into a local because the worker may null it at any time.
        BitmapRegionDecoder d = decoder;
        if (d != null) d.recycle();
        recycleAll(tiles);
        tiles = new ArrayList<>();
        regions = new ArrayList<>();
    }

    private static void recycleAll(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) bitmap.recycle();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
