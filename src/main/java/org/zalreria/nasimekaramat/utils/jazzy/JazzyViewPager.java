package org.zalreria.nasimekaramat.utils.jazzy;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A view pager with the stack page transition, which keeps a position-to-page mapping.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Stack
    }

    private final HashMap<Integer, Object> objects = new HashMap<>();
    private boolean fadeEnabled;

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        // Reverse drawing order draws the left page above the right one, so the left page
        // slides off over the next page, which stays in place underneath.
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                boolean between = position > -1 && position < 1;
                page.setTranslationX(position > 0 && position < 1 ? -page.getWidth() * position : 0);
                page.setAlpha(fadeEnabled && between ? 1 - Math.abs(position) : 1);
            }
        });
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setObjectForPosition(Object obj, int position) {
        objects.put(position, obj);
    }

    /**
     * @return the page view for the object last set for position, or null
     */
    public View findViewFromObject(int position) {
        Object obj = objects.get(position);
        PagerAdapter adapter = getAdapter();
        if (obj == null || adapter == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, obj)) {
                return child;
            }
        }
        return null;
    }
}
