// Stand-in for the TileView library (com.qozix.tileview): only what this app calls.
package com.qozix.tileview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scrollable map of size setSize() times the scale. Children added with addView fill the scaled
 * map, tiles of the nearest detail level are drawn over them, and markers are drawn on top.
 */
public class TileView extends ViewGroup {
    private static final int TILE_SIZE = 256;

    private final List<Float> levelScales = new ArrayList<>();
    private final List<Object> levelData = new ArrayList<>();
    private Map<String, Bitmap> tiles = new HashMap<>();
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tileRect = new RectF();
    private final GestureDetector gestures;

    private int baseWidth;
    private int baseHeight;
    private double boundLeft;
    private double boundTop;
    private double boundRight;
    private double boundBottom;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private float anchorX = -0.5f;
    private float anchorY = -1f;
    private int animationDuration = 400;
    private boolean renderWhilePanning;
    private boolean moving;
    private boolean paused;
    private boolean destroyed;
    private BitmapProvider bitmapProvider;
    private MarkerLayout.MarkerTapListener markerTapListener;
    private ValueAnimator slideAnimator;

    public TileView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Only drags move the map. There is no fling, pinch or double-tap zoom as in the
                // library, so the scale changes only through setScale and the slide methods.
                moving = true;
                scrollToConstrained(getScrollX() + dx, getScrollY() + dy);
                return true;
            }
        });
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    /** Marker and slide coordinates are given in these bounds and map onto the setSize() pixels. */
    public void defineBounds(double left, double top, double right, double bottom) {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setScale(float scale) {
        applyScale(clampScale(scale, getWidth(), getHeight()));
    }

    public void setShouldRenderWhilePanning(boolean shouldRender) {
        renderWhilePanning = shouldRender;
    }

    public void setBitmapProvider(BitmapProvider provider) {
        bitmapProvider = provider;
        tiles.clear();
        invalidate();
    }

    public void addDetailLevel(float scale, Object data) {
        levelScales.add(scale);
        levelData.add(data);
        invalidate();
    }

    public void setMarkerTapListener(MarkerLayout.MarkerTapListener listener) {
        markerTapListener = listener;
    }

    /** Anchors used by markers added with null anchors, as fractions of the marker's size. */
    public void setMarkerAnchorPoints(Float anchorX, Float anchorY) {
        if (anchorX != null) {
            this.anchorX = anchorX;
        }
        if (anchorY != null) {
            this.anchorY = anchorY;
        }
        requestLayout();
    }

    public View addMarker(View view, final int x, final int y, Float anchorX, Float anchorY) {
        LayoutParams old = view.getLayoutParams();
        addView(view, new MarkerParams(old != null ? old.width : LayoutParams.WRAP_CONTENT,
                old != null ? old.height : LayoutParams.WRAP_CONTENT, x, y, anchorX, anchorY));
        // This replaces any click listener already set on the marker view. The library detects
        // marker taps itself and leaves the view's own listener alone.
        view.setOnClickListener(v -> {
            if (markerTapListener != null) {
                markerTapListener.onMarkerTap(v, x, y);
            }
        });
        return view;
    }

    public void removeMarker(View view) {
        if (view != null && view.getParent() == this) {
            view.setOnClickListener(null);
            view.setClickable(false);
            removeView(view);
        }
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void slideToAndCenter(int x, int y) {
        slideToAndCenterWithScale(x, y, scale);
    }

    public void slideToAndCenterWithScale(int x, int y, float toScale) {
        final float s0 = scale;
        final float s1 = clampScale(toScale, getWidth(), getHeight());
        final int sx0 = getScrollX();
        final int sy0 = getScrollY();
        final int sx1 = Math.round(toPixelX(x) * s1 - getWidth() / 2f);
        final int sy1 = Math.round(toPixelY(y) * s1 - getHeight() / 2f);
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        if (animationDuration <= 0) {
            applyScale(s1);
            scrollTo(sx1, sy1);
            return;
        }
        slideAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(animationDuration);
        slideAnimator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            applyScale(s0 + (s1 - s0) * f);
            scrollTo(Math.round(sx0 + (sx1 - sx0) * f), Math.round(sy0 + (sy1 - sy0) * f));
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moving = false;
                invalidate();
            }
        });
        moving = true;
        slideAnimator.start();
    }

    /** Stops requesting new tiles until resume(). */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    public void destroy() {
        destroyed = true;
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        tiles.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            moving = false;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(Math.round(baseWidth * scale), widthMeasureSpec);
        int height = getDefaultSize(Math.round(baseHeight * scale), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The smallest scale fills the view, as the library's default minimum scale mode does.
        scale = clampScale(scale, width, height);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MarkerParams) {
                measureChild(child, unspecified, unspecified);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(Math.round(baseWidth * scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(baseHeight * scale), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (child.getLayoutParams() instanceof MarkerParams) {
                MarkerParams p = (MarkerParams) child.getLayoutParams();
                float ax = p.anchorX != null ? p.anchorX : anchorX;
                float ay = p.anchorY != null ? p.anchorY : anchorY;
                int left = Math.round(toPixelX(p.x) * scale + ax * w);
                int top = Math.round(toPixelY(p.y) * scale + ay * h);
                child.layout(left, top, left + w, top + h);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long time = getDrawingTime();
        drawChildren(canvas, false, time);
        drawTiles(canvas);
        drawChildren(canvas, true, time);
    }

    private void drawChildren(Canvas canvas, boolean markers, long time) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && (child.getLayoutParams() instanceof MarkerParams) == markers) {
                drawChild(canvas, child, time);
            }
        }
    }

    /** Draws the visible tiles of the level nearest the scale, asking the provider for new ones. */
    private void drawTiles(Canvas canvas) {
        int level = levelForScale();
        if (level < 0 || bitmapProvider == null || scale <= 0 || destroyed) {
            return;
        }
        float levelScale = levelScales.get(level);
        float ratio = scale / levelScale;
        int levelWidth = (int) Math.ceil(baseWidth * levelScale);
        int levelHeight = (int) Math.ceil(baseHeight * levelScale);
        int firstCol = Math.max(0, (int) (getScrollX() / ratio / TILE_SIZE));
        int firstRow = Math.max(0, (int) (getScrollY() / ratio / TILE_SIZE));
        int lastCol = Math.min((levelWidth - 1) / TILE_SIZE, (int) ((getScrollX() + getWidth() - 1) / ratio / TILE_SIZE));
        int lastRow = Math.min((levelHeight - 1) / TILE_SIZE, (int) ((getScrollY() + getHeight() - 1) / ratio / TILE_SIZE));
        boolean fetch = !paused && (renderWhilePanning || !moving);
        Map<String, Bitmap> visible = new HashMap<>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                String key = level + ":" + col + ":" + row;
                Bitmap bitmap;
                if (tiles.containsKey(key)) {
                    bitmap = tiles.get(key);
                } else if (fetch) {
                    // Tiles come synchronously from the provider while drawing on the UI thread,
                    // whereas the library decodes them on background threads.
                    bitmap = bitmapProvider.getBitmap(new Tile(col, row, levelData.get(level)), getContext());
                } else {
                    continue;
                }
                visible.put(key, bitmap);
                if (bitmap != null) {
                    int x = col * TILE_SIZE;
                    int y = row * TILE_SIZE;
                    tileRect.set(x * ratio, y * ratio, Math.min(x + TILE_SIZE, levelWidth) * ratio,
                            Math.min(y + TILE_SIZE, levelHeight) * ratio);
                    canvas.drawBitmap(bitmap, null, tileRect, tilePaint);
                }
            }
        }
        tiles = visible;
    }

    private int levelForScale() {
        int best = -1;
        for (int i = 0; i < levelScales.size(); i++) {
            float d = Math.abs(levelScales.get(i) - scale);
            float bestD = best < 0 ? Float.MAX_VALUE : Math.abs(levelScales.get(best) - scale);
            if (d < bestD || d == bestD && levelScales.get(i) > levelScales.get(best)) {
                best = i;
            }
        }
        return best;
    }

    private float clampScale(float s, int viewWidth, int viewHeight) {
        float min = minScale;
        if (baseWidth > 0 && baseHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            min = Math.max(min, Math.max(viewWidth / (float) baseWidth, viewHeight / (float) baseHeight));
        }
        return Math.max(Math.min(s, Math.max(min, maxScale)), min);
    }

    private void applyScale(float s) {
        if (s != scale) {
            scale = s;
            requestLayout();
            invalidate();
        }
    }

    private void scrollToConstrained(float x, float y) {
        int maxX = Math.max(0, Math.round(baseWidth * scale) - getWidth());
        int maxY = Math.max(0, Math.round(baseHeight * scale) - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, Math.round(x))), Math.max(0, Math.min(maxY, Math.round(y))));
    }

    private float toPixelX(int x) {
        return boundRight == boundLeft ? x : (float) ((x - boundLeft) / (boundRight - boundLeft) * baseWidth);
    }

    private float toPixelY(int y) {
        return boundBottom == boundTop ? y : (float) ((y - boundTop) / (boundBottom - boundTop) * baseHeight);
    }

    private static class MarkerParams extends LayoutParams {
        final int x;
        final int y;
        final Float anchorX;
        final Float anchorY;

        MarkerParams(int width, int height, int x, int y, Float anchorX, Float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
