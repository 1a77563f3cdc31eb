package org.zalreria.nasimekaramat.utils.jazzy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that may wrap a page of a {@link JazzyViewPager}; the page is its first child.
 */
public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
