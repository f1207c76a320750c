/*
 * Robolectric tests of the app's custom views, drawing into real bitmaps through native graphics.
 * The scrim layouts are built from an attribute set naming a red inset colour, laid out at 100 by
 * 100, then given insets through the protected fitSystemWindows, with pixels sampled before and
 * after. The scrolling text view is checked to keep reporting focus after another view takes it.
 * The selective divider decoration is checked against a list whose holders opt in or out,
 * measuring offsets and capturing the bounds its divider would draw.
 */
package com.jalbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    @Test
    public void scrimLayoutsPaintInsetStripsOnlyOnceInsetsArrive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // The same checks run for all three layouts; each is created through its (Context,
        // AttributeSet) constructor so the inset colour is read from attributes as when inflated.
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            View layout = (View) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, attrs);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);

            // Before any insets arrive nothing is painted, so the top edge is still transparent.
            assertEquals(type.getSimpleName(), Color.TRANSPARENT, pixel(layout, 50, 2));

            // fitSystemWindows is protected on View, so it is called by reflection with insets of
            // 5 left, 10 top, 5 right and 20 bottom.
            java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            // True means the layout consumed the insets; it must also stop skipping its own draw
            // so the strips appear.
            assertTrue((Boolean) fit.invoke(layout, new Rect(5, 10, 5, 20)));
            assertFalse(layout.willNotDraw());
            // Each sample lies inside one strip: y 2 within the top 10, y 90 within the bottom 20
            // (rows 80 to 99), x 2 within the left 5 and x 97 within the right 5, while the centre
            // stays clear.
            assertEquals(type.getSimpleName(), Color.RED, pixel(layout, 50, 2));
            assertEquals(Color.RED, pixel(layout, 50, 90));
            assertEquals(Color.RED, pixel(layout, 2, 50));
            assertEquals(Color.RED, pixel(layout, 97, 50));
            assertEquals(Color.TRANSPARENT, pixel(layout, 50, 50));
        }
    }

    private static int pixel(View view, int x, int y) {
        // A fresh 100 by 100 bitmap per call, so each sample reflects only the current draw of the
        // whole view.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void scrollingTextViewStaysFocusedWhenFocusMovesAway() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);
        EditText other = new EditText(activity);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);
        List<Boolean> changes = new ArrayList<>();
        // Records every focus change, so a loss of focus would add a false entry.
        title.setOnFocusChangeListener((v, hasFocus) -> changes.add(hasFocus));

        assertTrue(title.requestFocus());
        assertTrue(other.requestFocus());

        // Focus has moved to the other field, yet the title still reports itself focused and its
        // listener saw only the gain.
        assertTrue(title.isFocused());
        assertEquals(List.of(true), changes);
    }

    @Test
    public void dividersGoOnlyToRowsWhoseHolderEnablesThemAndFillTheirGap() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Per row: whether its holder takes part through SelectiveItem, and whether it turns the
        // divider on; only row 1 does both, row 4 takes part but declines.
        final boolean[] selective = {false, true, false, false, true};
        final boolean[] enabled = {false, true, false, false, false};
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
                View row = new View(parent.getContext());
                // Every row is 10 px high, so all five fit in the 500 px list and are attached for
                // getChildAt.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                if (!selective[position]) {
                    return new RecyclerView.ViewHolder(row) { };
                }
                return new Holder(row, enabled[position]);
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return selective.length;
            }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        List<Rect> drawn = new ArrayList<>();
        // The divider is swapped by reflection for a drawable 2 px high that records its bounds
        // instead of painting, so drawing can be checked exactly.
        java.lang.reflect.Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        divider.set(decoration, new ColorDrawable(Color.RED) {
            @Override
            public int getIntrinsicHeight() {
                return 2;
            }

            @Override
            public void draw(Canvas canvas) {
                drawn.add(copyBounds());
            }
        });
        list.addItemDecoration(decoration);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        // The expected offsets are stated in terms of this dimension so they follow the resources.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect[] offsets = new Rect[selective.length];
        for (int i = 0; i < selective.length; i++) {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], list.getChildAt(i), list, null);
        }

        // Row 1 enables the divider, so its gap above must hold twice the padding plus the
        // divider.
        assertTrue(offsets[1].top > 2 * padding);
        // Rows whose holders do not take part get no offsets at all.
        assertEquals(new Rect(0, 0, 0, 0), offsets[2]);
        assertEquals(new Rect(0, 0, 0, 0), offsets[3]);
        // Row 4 takes part but disables the divider, so it gets only bottom padding.
        assertEquals(new Rect(0, 0, 0, padding), offsets[4]);

        // The one divider drawn takes the last 2 px of the gap above row 1.
        decoration.onDraw(new Canvas(), list, null);
        int top = list.getChildAt(1).getTop();
        assertEquals(List.of(new Rect(0, top - 2, 100, top)), drawn);
    }

    static class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.SelectiveItem {
        private final boolean enabled;

        /**
         * Holds the row's choice, fixed at creation, for the decoration to read through
         * isDividerEnabled.
         */
        Holder(View view, boolean enabled) {
            super(view);
            this.enabled = enabled;
        }

        @Override
        public boolean isDividerEnabled() {
            return enabled;
        }
    }
}
