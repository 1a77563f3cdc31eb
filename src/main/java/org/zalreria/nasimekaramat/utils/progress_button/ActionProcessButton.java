package org.zalreria.nasimekaramat.utils.progress_button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import org.zalreria.nasimekaramat.R;

/**
 * A button that shows the state of an action: 0 normal, 1..99 working, 100 done, -1 error.
 */
public class ActionProcessButton extends Button {

    public enum Mode {
        ENDLESS
    }

    private int progress;
    private CharSequence normalText;
    private Drawable normalBackground;
    private ColorStateList normalTextColors;

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The button knows the endless mode only: while working it shows its text with "...".
     */
    public void setMode(Mode mode) {
    }

    public void setProgress(int progress) {
        if (this.progress == 0) {
            // Remember the normal look before the first state change.
            normalText = getText();
            normalBackground = getBackground();
            normalTextColors = getTextColors();
        }
        this.progress = progress;
        if (progress == 0) {
            setText(normalText);
            setBackground(normalBackground);
            setTextColor(normalTextColors);
            return;
        }
        setTextColor(getResources().getColor(R.color.apb__text));
        if (progress < 0) {
            setText(normalText);
            setBackgroundColor(getResources().getColor(R.color.apb__error));
        } else if (progress >= 100) {
            setText(normalText);
            setBackgroundColor(getResources().getColor(R.color.apb__done));
        } else {
            setText(normalText + "...");
            setBackgroundColor(getResources().getColor(R.color.apb__working));
        }
    }
}
