package de.bralevel.dashface.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This ZoomLayout can be used to let a layout be zoomable
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener{

    public enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * DRAG is set by a second finger, ZOOM by the scale detector. Both reset to NONE when a finger
     * lifts.
     */
    public Mode getMode() {
        return mode;
    }

    private static final float MAX_ZOOM = 4f;            // The maximum zoom allowed for the view
    private float MIN_ZOOM = 1.0f;    // The minimum zoom allowed for the view, lowered in onMeasure if the child is wider than the available space

    private static final String TAG = "ZoomLayout";
    private Mode mode = Mode.NONE;

    private float scale = 1f;
    private float lastScaleFactor = 0f;

    // Where the finger first touches the screen
    private float startX = 0f;
    private float startY = 0f;

    /**
     * Sets both the current and the minimum scale, then clamps the translation to the new bounds
     * using layout-param sizes.
     */
    public void setMinScale(float scale) {
        this.scale = scale;
        this.MIN_ZOOM = scale;
        // How much to translate the canvas
        float childWidth = child().getLayoutParams().width;
        // The allowed shift is half the width gained by scaling: width 1000 at scale 2 gives (1000
        // - 500) / 2 * 2 = 500, so dx stays in [-500, 500].
        float dxTA = (childWidth - (child().getLayoutParams().width/this.scale)) / 2 * this.scale;
        float childHeight = child().getLayoutParams().height;
        float dyTA = (childHeight - (child().getLayoutParams().height/this.scale)) / 2 * this.scale;
        dx = Math.min(Math.max(dx, -dxTA), dxTA);
        dy = Math.min(Math.max(dy, -dyTA), dyTA);
        applyScaleAndTranslation();
    }

    private float dx = 0f;
    private float dy = 0f;
    private float prevDx = 0f;
    private float prevDy = 0f;

    ScaleGestureDetector scaleDetector;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "DOWN");
                // The start point is only updated when zoomed past the minimum; otherwise the
                // previous start is kept.
                if (scale > MIN_ZOOM) {
                    startX = event.getX() - prevDx;
                    startY = event.getY() - prevDy;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = Mode.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = Mode.NONE;
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "UP");
                mode = Mode.NONE;
                // Saving the offset lets the next drag continue from where this one ended.
                prevDx = dx;
                prevDy = dy;
                // Once the finger lifts, parents may intercept touches again.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mode == Mode.DRAG) {
                    dx = event.getX() - startX;
                    dy = event.getY() - startY;
                }
            }
            break;
        }
        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(event);
        // If the user is dragging while zoomed, or we are in the middle of a scale operation ..
        if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
            getParent().requestDisallowInterceptTouchEvent(true); // .. Then we don't allow a scrolling view (i.e. a list view) to handle this
            // How much to translate the canvas
            float dxTA = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
            float dyTA = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
            dx = Math.min(Math.max(dx, -dxTA), dxTA);
            dy = Math.min(Math.max(dy, -dyTA), dyTA);
            Log.i(TAG, "Width: " + child().getWidth()
                    + ", scale " + scale + ", dx " + dx
                    + ", max " + dxTA);
            applyScaleAndTranslation();
        }
        // This never intercepts, so children still get all touches; the layout only watches them.
        return false;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleBegin");
        mode = Mode.ZOOM;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        Log.i(TAG, "onScale" + scaleFactor);

        // A factor whose sign differs from the last one is skipped, and lastScaleFactor is reset,
        // so the following factor is applied.
        if (lastScaleFactor == 0
                || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            // Example: scale 3.5 times factor 1.5 gives 5.25, clamped to 4.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleEnd");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first time we render, we scale the child down to the available width ...
        int width = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        // MIN_ZOOM >= 1 holds only until setMinScale lowers it, so the fit-to-width scale is
        // computed once. Example: child width 2000 with 1000 available gives 0.5.
        if (child().getLayoutParams().width > width
                && MIN_ZOOM >= 1.0f) {
            // ... such that the smallest of the wanted size and available size is used as the default non-zoomed value
            float scale = (float)width / (float)child().getLayoutParams().width;
            setMinScale(scale);
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Whenever the scale and dx/dy values change, we call this to apply them to the child
    private void applyScaleAndTranslation() {

        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }

    // The child this ZoomLayout surrounds
    private View child() {
        // Only the first child is transformed. A child must be present before measuring or touch
        // handling, as this result is not null-checked.
        return getChildAt(0);
    }
}
