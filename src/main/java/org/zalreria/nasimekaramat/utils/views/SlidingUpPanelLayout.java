/*
 * Stacks a full-size first child under a second child, the panel, whose top edge is worked out
 * from slideOffset: collapsed leaves a strip panelHeight pixels tall at the bottom, and expanded
 * raises the panel by its height minus that strip. onMeasure and onLayout size and place only
 * these two children. After that, placePanel or a drag shifts the laid-out panel with
 * offsetTopAndBottom rather than through a new layout pass. onInterceptTouchEvent records a down
 * on the handle and claims the gesture once it moves past the touch slop. From then on
 * onTouchEvent follows the finger, and setPanelState settles the end state and reports it to the
 * listener.
 */
package org.zalreria.nasimekaramat.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A layout whose first child fills it and whose second child is a panel sliding up over the
 * first. When collapsed, only the panel's top strip (its handle, panelHeight tall) shows at the
 * bottom. A tap on the collapsed panel or a drag up on its handle opens it; a drag down on the
 * handle closes it. Touches elsewhere on the panel go to its children.
 * State changes are immediate: the callback fires as soon as the panel is in place.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private final int panelHeight;
    private final int touchSlop;
    private PanelState state = PanelState.COLLAPSED;
    private PanelSlideListener listener;
    // 0 when collapsed, 1 when expanded.
    private float slideOffset;
    /**
     * Finger y and panel top recorded at ACTION_DOWN; a drag moves the panel by the finger's
     * distance from downY, starting at downTop.
     */
    private float downY;
    private int downTop;
    /**
     * onHandle is set only by a down inside the handle band; dragging turns true once that touch
     * moves past touchSlop and is cleared on up or cancel.
     */
    private boolean onHandle;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp as whole pixels, truncated by the cast; at density 1.5 this is 72.
        panelHeight = (int) (48 * getResources().getDisplayMetrics().density);
        // Vertical distance a handle touch must exceed before it becomes a drag and is taken from
        // the children.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public PanelState getPanelState() {
        return state;
    }

    public void smoothToBottom() {
        setPanelState(PanelState.COLLAPSED);
    }

    public void setPanelState(PanelState newState) {
        View panel = getPanel();
        PanelState old = state;
        state = newState;
        // ANCHORED and COLLAPSED both map to offset 0, so they put the panel in the same place.
        slideOffset = newState == PanelState.EXPANDED ? 1 : 0;
        // The panel moves before the listener check, so it moves whether or not a listener is set.
        placePanel();
        if (listener == null || panel == null) {
            return;
        }
        // onPanelSlide fires on every call, even when the state is unchanged; the state callback
        // fires only on a change, and any new state other than EXPANDED reports onPanelCollapsed.
        listener.onPanelSlide(panel, slideOffset);
        if (old == newState) {
            return;
        }
        if (newState == PanelState.EXPANDED) {
            listener.onPanelExpanded(panel);
        } else {
            listener.onPanelCollapsed(panel);
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int slideRange() {
        View panel = getPanel();
        // Distance between the collapsed and expanded tops; clamped at 0 so a panel no taller than
        // the handle gives 0, which onTouchEvent checks before dividing by it.
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - panelHeight);
    }

    private int panelTop() {
        // With a 1000 px layout, a 48 px handle and a 600 px panel, the range is 552, so the top
        // is 952 at offset 0, 676 at 0.5 and 400 at 1.
        return Math.round(getMeasuredHeight() - panelHeight - slideOffset * slideRange());
    }

    private void placePanel() {
        View panel = getPanel();
        // A height of 0 means the panel has not been laid out yet; onLayout then places it from
        // the same slideOffset.
        if (panel != null && panel.getHeight() > 0) {
            panel.offsetTopAndBottom(panelTop() - panel.getTop());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View panel = getPanel();
        if (panel != null) {
            // While collapsed only the handle shows, so any tap on the panel is a tap on it.
            panel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while expanded does nothing; closing goes through a drag down or
                    // setPanelState.
                    if (state == PanelState.COLLAPSED) {
                        setPanelState(PanelState.EXPANDED);
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Children after the second are neither measured nor laid out, and GONE children are
        // skipped.
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int lpHeight = child.getLayoutParams().height;
            // The first child always gets the full height. The panel gets the full height exactly
            // for MATCH_PARENT, a fixed height capped at the layout's height (1200 in a 1000 px
            // layout gives 1000), or at most the full height for WRAP_CONTENT.
            int heightSpec = i == 0 || lpHeight == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    : lpHeight >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lpHeight, height), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            child.measure(exactWidth, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0 && getChildAt(0).getVisibility() != GONE) {
            View main = getChildAt(0);
            main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            // Because the top comes from slideOffset, a re-layout keeps the panel where the last
            // setPanelState or drag left it.
            int top = panelTop();
            panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
    }

    /**
     * The handle is the band panelHeight tall from the panel's current top, in this layout's
     * coordinates; x is not checked because the panel is measured to the full width.
     */
    private boolean isOnHandle(float y) {
        View panel = getPanel();
        return panel != null && panel.getVisibility() == VISIBLE
                && y >= panel.getTop() && y < panel.getTop() + panelHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                onHandle = isOnHandle(downY);
                dragging = false;
                if (onHandle) {
                    // Non-null here, since isOnHandle returns true only when a panel exists.
                    downTop = getPanel().getTop();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop applies in either direction, so a small wobble on the handle still
                // reaches the children, including the click listener that expands the panel.
                if (onHandle && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // While this is false the children keep the events; once it is true the rest of the
        // gesture goes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getPanel();
        if (panel == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging && slideRange() > 0) {
                    int collapsedTop = getHeight() - panelHeight;
                    // The top follows the finger from downTop, clamped between the expanded and
                    // collapsed tops. With collapsedTop 952 and range 552, a finger 300 px above
                    // downY gives top 652 and offset 300/552 ≈ 0.54, while 700 px above is held at
                    // 400, offset 1.
                    int top = Math.max(collapsedTop - slideRange(),
                            Math.min(collapsedTop, Math.round(downTop + ev.getY() - downY)));
                    slideOffset = (collapsedTop - top) / (float) slideRange();
                    panel.offsetTopAndBottom(top - panel.getTop());
                    if (listener != null) {
                        listener.onPanelSlide(panel, slideOffset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL settles like ACTION_UP; only the final y against downY counts, so
                // a drag ending exactly at downY collapses.
                if (dragging) {
                    // A drag up opens the panel, a drag down closes it.
                    setPanelState(ev.getY() < downY ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                dragging = false;
                onHandle = false;
                return true;
            default:
                // For ACTION_DOWN, onInterceptTouchEvent has just cleared dragging, so this
                // returns false and the view declines that gesture.
                return dragging;
        }
    }
}
