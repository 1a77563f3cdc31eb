/*
 * Builds a horizontal bar from the builder's fields and adds it to the bottom of the activity's
 * content frame. Any earlier bar, found by its tag, is removed first. The bar leaves when its
 * action button is tapped or, for a nonzero duration, after that many milliseconds. The message
 * takes the free width, and an optional action button sits at the right.
 */
package org.zalreria.nasimekaramat.utils.snack_bar;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zalreria.nasimekaramat.R;

/**
 * A message bar shown at the bottom of an activity's content view, with an optional action.
 */
public class SnackBar {

    /**
     * Marks the bar view so show can find and remove the bar from an earlier call.
     */
    private static final String TAG_BAR = "sb__bar";

    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    public static class Builder {

        private final Activity activity;
        private String message;
        private String actionMessage;
        private int backgroundColorId;
        /**
         * A short, so the longest timed bar lasts 32767 ms.
         */
        private short duration;
        private Typeface typeface;
        private OnMessageClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withBackgroundColorId(int colorId) {
            this.backgroundColorId = colorId;
            return this;
        }

        /**
         * @param duration time in ms before the bar goes; 0 keeps it until its action is tapped
         */
        public Builder withDuration(Short duration) {
            this.duration = duration;
            return this;
        }

        public Builder withActionMessage(String actionMessage) {
            this.actionMessage = actionMessage;
            return this;
        }

        public Builder withTypeFace(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder withOnClickListener(OnMessageClickListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            // The activity's content view is treated as a FrameLayout so the bar can be laid over
            // it with bottom gravity.
            final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            // Only one bar at a time: a new one replaces the one on screen.
            View old = content.findViewWithTag(TAG_BAR);
            if (old != null) {
                content.removeView(old);
            }
            final LinearLayout bar = new LinearLayout(activity);
            bar.setTag(TAG_BAR);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(activity.getResources().getColor(backgroundColorId));
            // Twelve dp on the sides and half of that above and below; with density 2 that is 24
            // px and 12 px.
            int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
            bar.setPadding(pad, pad / 2, pad, pad / 2);
            // Swallows touches so they do not reach the views under the bar.
            bar.setClickable(true);

            TextView text = new TextView(activity);
            text.setId(R.id.sb__message);
            text.setText(message);
            text.setTextColor(activity.getResources().getColor(R.color.sb__text_color));
            text.setTypeface(typeface);
            // Zero width with weight 1 lets the message fill the space the action button leaves,
            // which keeps the button at the right edge.
            bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (actionMessage != null) {
                Button action = new Button(activity);
                action.setId(R.id.sb__action);
                action.setText(actionMessage);
                // Color 0 is fully transparent, so the button shows only its text on the bar's
                // color.
                action.setBackgroundColor(0);
                action.setTextColor(activity.getResources().getColor(R.color.sb__button_text_color_yellow));
                action.setTypeface(typeface);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        content.removeView(bar);
                        // The token passed is always null. An action message needs a listener set
                        // through withOnClickListener, because it is called here.
                        listener.onMessageClick(null);
                    }
                });
                bar.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Added last, so it is drawn above the content; bottom gravity keeps it at the foot of
            // the frame.
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // With a duration of 0 only the action tap removes the bar, and a bar without an
            // action stays until another bar replaces it.
            if (duration != 0) {
                bar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This removes this bar only, so it never takes away a newer bar that
                        // replaced it.
                        content.removeView(bar);
                    }
                }, duration);
            }
        }
    }
}
