/*
 * Gives each TextViewCustom built from XML attributes the typeface loaded from the asset path in
 * Globals.appFont.
 */
package org.zalreria.nasimekaramat.utils.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.zalreria.nasimekaramat.Globals;

/**
 * A text view in the app font.
 */
public class TextViewCustom extends TextView {

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont();
    }

    private void setAppFont() {
        // Layout editor previews run with isInEditMode true and keep the default font.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), Globals.appFont));
        }
    }
}
