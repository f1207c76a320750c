/*
 * Paints a drawable scrim over the system-window inset areas around a FrameLayout's children. The
 * drawable is the first attribute of the ScrimInsetsFrameLayout styleable. fitSystemWindows stores
 * the insets and turns drawing on, and draw then fills the top, bottom, left and right strips on
 * top of the children.
 */
package com.jalbetix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private Rect systemInsets;
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrimBounds = new Rect();
        initFromAttributes(context, attrs, defStyleAttr);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);

        // With no attributes, scrimDrawable stays null and draw never paints a scrim.
        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(0);

        array.recycle();

        // Drawing stays off until fitSystemWindows has insets, which turns it on only if a
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges rather than to
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Side strips span only between the top and bottom strips, so corners are painted
            // once; e.g. on 1080x1920 with insets top 63, bottom 126, left 0 this is 0,63,0,1794,
            // an empty strip.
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
        // Copies the caller's rect, and returning true reports the insets as consumed.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets an animated drawable request redraws of this view; detaching clears the link.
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
