/*
 * Launches one station screen as the launcher would and prints what it shows, so a run can be
 * inspected by eye from the console and a PNG. The screen class is found by name, driven through
 * its lifecycle, and given a fixed time for its services to run; optionally a row's context menu
 * is opened and the first entry picked, with the run waiting until a dialog other than a progress
 * dialog is showing. print and save then read the same activity, each adding the latest dialog
 * only while it is showing.
 */
package com.jalbetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches the station named by -Dstation (Radio243924 by default) in Robolectric
 * the way the launcher does, beside the stub radio server, lets its services run, prints what the
 * screen shows and saves a screenshot to target/&lt;station&gt;.png. With -Dinfo=N it then opens the
 * track info of row N. Run it with: mvn -B -q test -Dtest=Start -Dstation=Radio243924
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "Radio243924");
        RadioServer server = RadioServer.start();
        try {
            // Host is used here only through registerTags, its app package for the launch intent,
            // and runUntil with a condition and a time budget.
            Host host = new Host();
            host.registerTags(station);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(host.app, "com.jalbetix." + station);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("com.jalbetix." + station);
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            // The condition is never true, so this always waits out the whole 3000 budget rather
            // than stopping early.
            host.runUntil(() -> false, 3000);
            String info = System.getProperty("info");
            if (info != null && !info.isEmpty()) {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // The value must be the index of a row currently laid out; getChildAt counts only
                // attached children, not adapter positions.
                list.getChildAt(Integer.parseInt(info)).performLongClick();
                // The row's context menu is a dialog; its first item is the track info.
                ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
                // Clicks position 0 with the id the adapter reports for it, as a touch on that
                // first entry would.
                menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
                // A progress dialog may show first while the info loads; waiting for a
                // non-progress dialog means the info itself is on screen, or the 5000 budget ran
                // out.
                host.runUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 5000);
            }
            print(activity);
            save(activity, "target/" + station + ".png");
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        // The cast requires the station screen to be an AppCompatActivity with a support action
        // bar.
        System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + texts(activity.findViewById(R.id.music_controls)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The visible texts under a view, joined with " | ". */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A shown TextView with text contributes that text and nothing else; an empty or hidden
        // one adds nothing, so a row with texts "A", "" and "B" prints "A | B".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }

    /**
     * Depth-first search in pre-order that also tests the starting view, returning the first match
     * or null when none of the tree matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot matches what layout
        // produced.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Dims the screen drawn so far before the dialog is painted on top, as a dialog's
            // backdrop would.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: for a 540 by 960 screen and a 400 by 300 dialog the offset is
            // (70, 330); save and restore keep this shift from touching later drawing.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
