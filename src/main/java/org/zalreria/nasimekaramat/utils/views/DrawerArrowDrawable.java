package org.zalreria.nasimekaramat.utils.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A menu icon (three bars) that morphs into an arrow as the parameter goes from 0 to 1.
 * The shape turns half a circle on the way; the flip reverses the turn, so opening and closing
 * keep turning the same way.
 */
public class DrawerArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float parameter;
    private boolean flip;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        size = (int) (24 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFF000000);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    public void setParameter(float parameter) {
        this.parameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height());
        float half = s * 0.3f;
        float gap = s * 0.2f;
        float arm = half * 0.9f;
        float p = parameter;
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate((flip ? -180f : 180f) * p);
        // Middle bar: stays, its right end pulls back a little to meet the arrow's tip.
        canvas.drawLine(-half, 0, half - p * paint.getStrokeWidth() / 2, 0, paint);
        // Top and bottom bars: from full-width bars to the two arms of an arrow pointing right.
        for (int sign = -1; sign <= 1; sign += 2) {
            float startX = lerp(-half, half - arm, p);
            float startY = lerp(sign * gap, sign * arm, p);
            float endY = lerp(sign * gap, 0, p);
            canvas.drawLine(startX, startY, half, endY, paint);
        }
        canvas.restore();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
