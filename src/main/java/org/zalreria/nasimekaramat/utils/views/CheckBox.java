/*
 * A check box that sets the app's asset font every time it is created from a layout.
 */
package org.zalreria.nasimekaramat.utils.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import org.zalreria.nasimekaramat.Globals;

/**
 * A check box in the app font.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont();
    }

    private void setAppFont() {
        // In the layout editor's preview the asset font is not loaded, and the default typeface is
        // kept.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), Globals.appFont));
        }
    }
}
