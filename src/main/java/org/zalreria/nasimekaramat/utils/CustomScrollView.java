/*
 * Forwards each scroll offset change to one optional listener, after the ScrollView has handled
 * the scroll itself.
 */
package org.zalreria.nasimekaramat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that reports its scroll changes to a listener.
 */
public class CustomScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(CustomScrollView view, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The superclass runs first, so the view's own scroll state is current when the listener
        // sees the new and old offsets.
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener the view behaves as a plain ScrollView; each setter call replaces the
        // previous listener.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
