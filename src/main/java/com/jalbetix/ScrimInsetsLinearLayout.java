/*
 * Paints a drawable scrim over the system-window insets of a LinearLayout, using the same
 * ScrimInsetsFrameLayout styleable as the frame variant. fitSystemWindows captures the insets and
 * enables drawing when a drawable exists. draw then paints four edge strips above the children,
 * and the drawable's callback is bound only while the view is attached.
 */
package com.jalbetix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private Rect systemInsets;
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrimBounds = new Rect();
        initFromAttributes(context, attrs, defStyleAttr);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);

        // A null array leaves the scrim drawable unset, so nothing extra is painted.
        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(0);

        array.recycle();

        // Kept off here; fitSystemWindows decides once insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first so the strips cover them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The translation cancels scrolling so the strips stay at the window edges.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom strip runs full width from height minus the bottom inset to the bottom edge.
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        systemInsets = new Rect(insets);
        // Drawing is enabled only when a scrim drawable exists.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // True marks the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // The drawable can then invalidate this view while it animates.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
