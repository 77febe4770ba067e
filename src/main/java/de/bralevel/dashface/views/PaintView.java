package de.bralevel.dashface.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import de.bralevel.dashface.helper.ZoomLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger painting over the view's background image. A finished stroke goes into the drawing
 * bitmap, and a snapshot of the whole view (background and strokes) onto the stack, which the
 * image editor walks back for undo. Touches are not painted while the zoom layout zooms or drags.
 */
public class PaintView extends View {
    private final int mWidth;
    private final int mHeight;
    private final ZoomLayout mZoomLayout;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private boolean mDrawing;
    private List<Bitmap> mStack = new ArrayList<>();
    private boolean mCanUndo;

    public PaintView(Context context, int width, int height, ZoomLayout zoomLayout) {
        super(context);
        mWidth = width;
        mHeight = height;
        mZoomLayout = zoomLayout;
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5f);
    }

    public boolean getCanUndo() {
        return mCanUndo;
    }

    public void setCanUndo(boolean canUndo) {
        mCanUndo = canUndo;
    }

    public List<Bitmap> getStack() {
        return mStack;
    }

    public void addBitmapToStack(Bitmap bitmap) {
        mStack.add(bitmap);
    }

    /**
     * Pushes a snapshot of what the view shows now, background included.
     */
    public void addCurrentDrawnToStack() {
        Bitmap snapshot = Bitmap.createBitmap(getWidth() > 0 ? getWidth() : mWidth, getHeight() > 0 ? getHeight() : mHeight, Bitmap.Config.ARGB_8888);
        draw(new Canvas(snapshot));
        mStack.add(snapshot);
    }

    /**
     * Drops the top entry; an empty stack stays empty.
     */
    public void removeBitmapFromStack() {
        if (!mStack.isEmpty()) {
            mStack.remove(mStack.size() - 1);
        }
    }

    /**
     * Starts over with an empty white page as the only entry.
     */
    public void initalizeNewStack() {
        Bitmap page = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        mStack = new ArrayList<>();
        mStack.add(page);
    }

    /**
     * Removes all strokes. The background image stays.
     */
    public void clear() {
        mBitmap.eraseColor(Color.TRANSPARENT);
        mPath.reset();
        mDrawing = false;
        invalidate();
    }

    /**
     * Sets the colour; setColorAlpha then sets its alpha.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * The value counts transparency, as the colour dialog hands it over: 0 is opaque, 255 invisible.
     */
    public void setColorAlpha(int transparency) {
        mPaint.setAlpha(255 - transparency);
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mDrawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A second finger zooms or drags the layout; that touch is no stroke.
                if (event.getPointerCount() > 1 || mZoomLayout.getMode() != ZoomLayout.Mode.NONE) {
                    mPath.reset();
                    mDrawing = false;
                } else if (mDrawing) {
                    mPath.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDrawing) {
                    mPath.lineTo(x, y);
                    mCanvas.drawPath(mPath, mPaint);
                    mPath.reset();
                    mDrawing = false;
                    addCurrentDrawnToStack();
                    mCanUndo = true;
                    // The editor's undo item follows canUndo.
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).invalidateOptionsMenu();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPath.reset();
                mDrawing = false;
                break;
        }
        invalidate();
        return true;
    }
}
