/*
 * A transparent view over a camera preview that draws an optional safe frame, a rule-of-thirds
 * grid, a centre cross, a roll level line and a timed focus ring. Callers toggle layers with
 * configure, feed roll angles to setRollDegrees and tap points to showFocus; each invalidates, and
 * onDraw repaints everything from the stored fields. All stroke widths and mark sizes go through
 * dp, so marks keep their physical size across screen densities.
 */
package cn.galvibex.linxtech;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class CameraOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF safeFrame = new RectF();

    private boolean showGrid = true;
    private boolean showCenter = true;
    private boolean showSafeFrame = false;
    private boolean showLevel = true;
    /**
     * Negative coordinates mean no focus point yet; focusUntil is an uptimeMillis deadline after
     * which the ring is no longer drawn.
     */
    private float focusX = -1f;
    private float focusY = -1f;
    private long focusUntil = 0L;
    /**
     * NaN means no roll reading has arrived yet, which keeps the level line hidden.
     */
    private float rollDegrees = Float.NaN;

    public CameraOverlayView(Context context) {
        super(context);
        init();
    }

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Clearing the will-not-draw flag makes the framework call onDraw; the overlay is also
        // kept out of accessibility because it draws only marks.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void configure(boolean grid, boolean center, boolean safeFrame, boolean level) {
        showGrid = grid;
        showCenter = center;
        showSafeFrame = safeFrame;
        showLevel = level;
        invalidate();
    }

    public boolean isGridVisible() {
        return showGrid;
    }

    public boolean isCenterVisible() {
        return showCenter;
    }

    public boolean isSafeFrameVisible() {
        return showSafeFrame;
    }

    public boolean isLevelVisible() {
        return showLevel;
    }

    public void setRollDegrees(float degrees) {
        // Changes of 0.15 degrees or less are ignored to skip redraws for tiny sensor jitter; the
        // first reading always applies.
        if (Float.isNaN(rollDegrees) || Math.abs(rollDegrees - degrees) > 0.15f) {
            rollDegrees = degrees;
            invalidate();
        }
    }

    public void showFocus(float x, float y) {
        focusX = x;
        focusY = y;
        focusUntil = SystemClock.uptimeMillis() + 1600L;
        invalidate();
        // A second redraw 50 ms after the 1600 ms window lets onDraw see the expired deadline and
        // remove the ring without another call.
        postInvalidateDelayed(1650L);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) return;

        if (showSafeFrame) {
            // Insets are 6% horizontally and 7.5% vertically, e.g. 64.8 and 144 px on a 1080x1920
            // view.
            float horizontal = width * 0.06f;
            float vertical = height * 0.075f;
            safeFrame.set(horizontal, vertical, width - horizontal, height - vertical);
            paint.setColor(Color.argb(118, 255, 255, 255));
            paint.setStrokeWidth(dp(1f));
            canvas.drawRoundRect(safeFrame, dp(2f), dp(2f), paint);
        }

        if (showGrid) {
            paint.setColor(Color.argb(74, 255, 255, 255));
            paint.setStrokeWidth(dp(1f));
            canvas.drawLine(width / 3f, 0, width / 3f, height, paint);
            canvas.drawLine(width * 2f / 3f, 0, width * 2f / 3f, height, paint);
            canvas.drawLine(0, height / 3f, width, height / 3f, paint);
            canvas.drawLine(0, height * 2f / 3f, width, height * 2f / 3f, paint);
        }

        if (showCenter) {
            paint.setColor(Color.argb(180, 255, 255, 255));
            paint.setStrokeWidth(dp(1.2f));
            float centerX = width / 2f;
            float centerY = height / 2f;
            canvas.drawLine(centerX - dp(13f), centerY, centerX - dp(4f), centerY, paint);
            canvas.drawLine(centerX + dp(4f), centerY, centerX + dp(13f), centerY, paint);
            canvas.drawLine(centerX, centerY - dp(13f), centerX, centerY - dp(4f), paint);
            canvas.drawLine(centerX, centerY + dp(4f), centerX, centerY + dp(13f), paint);
        }

        if (showLevel && !Float.isNaN(rollDegrees)) {
            // Within 1.2 degrees of level, the line turns gold and doubles in thickness.
            boolean aligned = Math.abs(rollDegrees) < 1.2f;
            paint.setColor(aligned ? Color.rgb(225, 190, 92) : Color.argb(180, 255, 255, 255));
            paint.setStrokeWidth(dp(aligned ? 2f : 1f));
            float centerX = width / 2f;
            // The line sits at 43% of the height; its half-length is a quarter of the width,
            // capped at 110 dp.
            float centerY = height * 0.43f;
            float length = Math.min(width * 0.25f, dp(110f));
            canvas.save();
            // restore undoes the rotation so the focus ring below is drawn upright.
            canvas.rotate(rollDegrees, centerX, centerY);
            canvas.drawLine(centerX - length, centerY, centerX - length + dp(24f), centerY, paint);
            canvas.drawLine(centerX - dp(12f), centerY, centerX + dp(12f), centerY, paint);
            canvas.drawLine(centerX + length - dp(24f), centerY, centerX + length, centerY, paint);
            canvas.restore();
        }

        if (focusX >= 0f && focusY >= 0f && SystemClock.uptimeMillis() < focusUntil) {
            float radius = dp(38f);
            paint.setColor(Color.argb(235, 244, 205, 113));
            paint.setStrokeWidth(dp(1.6f));
            canvas.drawCircle(focusX, focusY, radius, paint);
            // Each tick crosses the circle, running from 8 dp outside to 4 dp inside.
            canvas.drawLine(focusX - radius - dp(8f), focusY, focusX - radius + dp(4f), focusY, paint);
            canvas.drawLine(focusX + radius - dp(4f), focusY, focusX + radius + dp(8f), focusY, paint);
            canvas.drawLine(focusX, focusY - radius - dp(8f), focusX, focusY - radius + dp(4f), paint);
            canvas.drawLine(focusX, focusY + radius - dp(4f), focusX, focusY + radius + dp(8f), paint);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
