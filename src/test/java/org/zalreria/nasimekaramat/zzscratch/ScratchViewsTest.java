package org.zalreria.nasimekaramat.zzscratch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.utils.progress_button.ActionProcessButton;
import org.zalreria.nasimekaramat.utils.snack_bar.SnackBar;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;
import org.zalreria.nasimekaramat.utils.views.DrawerArrowDrawable;
import org.zalreria.nasimekaramat.utils.views.SlidingUpPanelLayout;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchViewsTest {
    @Test
    public void all() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicks = {0};
        new SnackBar.Builder(a).withMessage("hi").withBackgroundColorId(R.color.sb__snack_alert_bkgnd)
                .withDuration((short) 0).withActionMessage("retry").withOnClickListener(new SnackBar.OnMessageClickListener() {
            public void onMessageClick(Parcelable t) { clicks[0]++; }
        }).show();
        assertEquals("hi", ((TextView) a.findViewById(R.id.sb__message)).getText().toString());
        a.findViewById(R.id.sb__action).performClick();
        assertEquals(1, clicks[0]);
        assertNull(a.findViewById(R.id.sb__message));
        new SnackBar.Builder(a).withMessage("x").withDuration((short) 3500).show();
        assertNotNull(a.findViewById(R.id.sb__message));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNull(a.findViewById(R.id.sb__message));

        ActionProcessButton b = new ActionProcessButton(a);
        b.setText("Go");
        b.setMode(ActionProcessButton.Mode.ENDLESS);
        b.setProgress(1);
        assertEquals("Go...", b.getText().toString());
        b.setProgress(-1);
        assertEquals("Go", b.getText().toString());
        b.setProgress(0);
        assertEquals(0, b.getProgress());

        SlidingUpPanelLayout s = new SlidingUpPanelLayout(a);
        s.addView(new View(a));
        View panel = new FrameLayout(a);
        s.addView(panel, new android.view.ViewGroup.LayoutParams(-1, -1));
        s.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        s.layout(0, 0, 480, 800);
        int ph = (int) (48 * a.getResources().getDisplayMetrics().density);
        assertEquals(800 - ph, panel.getTop());
        final String[] last = {""};
        s.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View p, float o) {}
            public void onPanelExpanded(View p) { last[0] = "exp"; }
            public void onPanelCollapsed(View p) { last[0] = "col"; }
            public void onPanelAnchored(View p) {}
            public void onPanelHidden(View p) { last[0] = "hid"; }
        });
        s.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        assertEquals(0, panel.getTop());
        assertEquals("exp", last[0]);
        s.smoothToBottom();
        assertEquals(800 - ph, panel.getTop());
        assertEquals("col", last[0]);
        s.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        assertEquals(800, panel.getTop());

        DonutProgress d = new DonutProgress(a);
        d.setProgress(150);
        assertEquals(100, d.getProgress());
        DrawerArrowDrawable dr = new DrawerArrowDrawable(a.getResources());
        dr.setBounds(0, 0, 48, 48);
        dr.setParameter(0.5f);
        dr.setFlip(true);
        dr.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }
}
