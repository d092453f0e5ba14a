/*
 * Draws a round coverage dial: a ring of 24 sectors that fills clockwise from the top as
 * setCoverage reports captured sectors, and a dot that circles the centre at the current yaw.
 * setCoverage only stores the two values and invalidates, and onDraw repaints entirely from those
 * fields. The view is hidden from accessibility services.
 */
package cn.galvibex.linxtech;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class SpatialCoverageView extends View {
    private static final int SECTORS = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int captured;
    private float currentYaw;

    SpatialCoverageView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setCoverage(int capturedSectors, float yaw) {
        // Clamped to 0 through 24, so 30 draws a full ring and -1 an empty one.
        captured = Math.max(0, Math.min(SECTORS, capturedSectors));
        currentYaw = yaw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = dp(9);
        float inset = dp(13);
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(145, 4, 9, 13));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        for (int index = 0; index < SECTORS; index++) {
            // Each sector spans 15 degrees, starting at the top (-90). A 1.5-degree inset on both
            // sides leaves a 12-degree sweep, so sector 0 runs from -88.5 to -76.5.
            float start = -90f + index * 360f / SECTORS + 1.5f;
            // Sectors are lit by count from the top, not by which direction was captured.
            paint.setColor(index < captured ? Color.rgb(238, 199, 105) : Color.argb(92, 225, 236, 242));
            canvas.drawArc(oval, start, 360f / SECTORS - 3f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, dp(4), paint);
        float cursorRadius = getWidth() * 0.36f;
        // yaw in radians is used directly as a canvas angle: 0 puts the dot at 3 o'clock, and
        // because y grows downward, increasing yaw moves it clockwise.
        float cursorX = getWidth() / 2f + (float) Math.cos(currentYaw) * cursorRadius;
        float cursorY = getHeight() / 2f + (float) Math.sin(currentYaw) * cursorRadius;
        paint.setColor(Color.rgb(126, 220, 247));
        canvas.drawCircle(cursorX, cursorY, dp(6), paint);
    }

    /**
     * Converts density-independent pixels to pixels; on a density-3 screen, 9 becomes 27.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
