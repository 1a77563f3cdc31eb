package org.zalreria.nasimekaramat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Starts MainActivity and chooses a side menu row the way a user does. */
public final class MenuScreen {

    /** Clicks the row titled by titleId and lets the posted fragment swap run. */
    public static MainActivity open(int titleId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the main page comes first, and its feed starts loading 100 ms after it shows
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.menu_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_text)).getText().toString().equals(main.getString(titleId))) {
                row.performClick();
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
                return main;
            }
        }
        throw new AssertionError("No menu row " + main.getString(titleId));
    }

    /** A finger drawn down a list, as a user scrolls it back up. */
    public static void dragDown(View list) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 200; y <= 500; y += 100)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** The text of the snack bar on screen, or null. */
    public static String snack(android.app.Activity activity) {
        TextView message = (TextView) activity.findViewById(R.id.sb__message);
        return message == null ? null : message.getText().toString();
    }
}
