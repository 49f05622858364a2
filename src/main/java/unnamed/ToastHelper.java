/*
 * Builds a TextView by hand as the toast's content, so the text color, background and padding come
 * from this code and not from the system toast style.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A long toast in white text on the given background drawable.
 */
public final class ToastHelper {
    public static void show(Activity activity, int backgroundRes, String message) {
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setBackgroundResource(backgroundRes);
        // This is 16 dp in pixels: at a density of 2.0 it gives 32 px side padding, 16 px top and
        // bottom, and a position 128 px up from the bottom edge.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding / 2, padding, padding / 2);
        Toast toast = new Toast(activity);
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, padding * 4);
        toast.show();
    }
}
