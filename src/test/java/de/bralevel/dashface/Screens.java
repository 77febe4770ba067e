/*
 * Supports Robolectric tests that need to see an Activity. Call start with an explicit intent
 * first, then capture the decor view into an ARGB bitmap and write it out with savePng, or use
 * describe to print the visible view tree as indented text. The class only has static methods and
 * cannot be instantiated.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Test helpers: draw an Activity's window into a PNG, and describe what the screen shows. */
public final class Screens {
    private Screens() {}

    /** Starts the activity an intent names, as the system would, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity start(android.content.Intent intent) throws ClassNotFoundException {
        // The intent must name a component, otherwise getComponent returns null and this line
        // fails.
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible, so its views exist
        // before anything is captured.
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Draws the whole window (decor view: action bar + content) into a bitmap. */
    public static Bitmap capture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has zero size, and createBitmap rejects that.
        // Here it is measured exactly to the display and laid out at 0,0.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File savePng(Bitmap bitmap, File file) throws IOException {
        // getAbsoluteFile gives a bare relative name a parent directory. If mkdirs fails, the
        // FileOutputStream constructor throws instead.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap.compress returned false");
            }
        }
        return file;
    }

    /** One line per visible view: indentation, class, id name, text, bounds. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("window title: ").append(activity.getTitle()).append('\n');
        dump(activity.getWindow().getDecorView(), 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // A hidden or gone view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Generated ids have no resource entry, so they fall back to hex, for example
                // #0x7f0a01.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" \"").append(t).append('"');
        }
        // The bounds are the position relative to the parent plus the size, as in TextView
        // "Customers" [0,0 200x48].
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']').append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
