/*
 * Defines a fixed set of colour filters, each pairing a translucent preview tint colour with a 4x5
 * ColorMatrix that apply draws a captured Bitmap through. fromIndex maps an index onto a filter,
 * clamping out-of-range values.
 */
package cn.galvibex.linxtech;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * 取景器和静态滤镜矩阵。
 *
 * 每个滤镜带有取景器预览着色，以及拍摄后应用到 Bitmap 的 ColorMatrix。
 */
public enum CameraFilters {
    ORIGINAL("原片", 0, new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
    }),
    /**
     * Each row computes one output channel from R, G, B and A weights plus an offset in 0-255
     * units; here a pixel with red 200 and no green or blue gets red 1.08×200+5 = 221.
     */
    CLEAR("清透", Color.argb(12, 120, 205, 255), new float[]{
            1.08f, 0.02f, 0.00f, 0, 5,
            0.01f, 1.07f, 0.01f, 0, 7,
            0.00f, 0.02f, 1.10f, 0, 9,
            0, 0, 0, 1, 0
    }),
    FILM("胶片", Color.argb(22, 210, 142, 82), new float[]{
            1.05f, 0.08f, 0.02f, 0, 8,
            0.03f, 0.98f, 0.04f, 0, 4,
            0.01f, 0.05f, 0.84f, 0, 2,
            0, 0, 0, 1, 0
    }),
    /**
     * Every colour row uses the same luma weights, so R, G and B come out equal and the image
     * turns grey.
     */
    NOIR("黑白", Color.argb(18, 230, 230, 230), new float[]{
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
            0, 0, 0, 1, 0
    }),
    VIVID("鲜明", Color.argb(10, 255, 190, 80), new float[]{
            1.22f, -0.08f, -0.02f, 0, 2,
            -0.04f, 1.18f, -0.02f, 0, 2,
            -0.03f, -0.05f, 1.20f, 0, 2,
            0, 0, 0, 1, 0
    }),
    COOL("冷调", Color.argb(18, 80, 150, 255), new float[]{
            0.96f, 0.00f, 0.04f, 0, 0,
            0.00f, 1.01f, 0.03f, 0, 0,
            0.02f, 0.02f, 1.12f, 0, 5,
            0, 0, 0, 1, 0
    });

    public final String label;
    public final int previewTint;
    private final float[] matrix;

    CameraFilters(String label, int previewTint, float[] matrix) {
        this.label = label;
        this.previewTint = previewTint;
        this.matrix = matrix;
    }

    /**
     * Returns the source itself for ORIGINAL or null; otherwise returns a new ARGB_8888 bitmap of
     * the same size.
     */
    public Bitmap apply(Bitmap source) {
        if (this == ORIGINAL || source == null) return source;
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
        canvas.drawBitmap(source, 0f, 0f, paint);
        return output;
    }

    public static CameraFilters fromIndex(int index) {
        CameraFilters[] values = values();
        // Clamps to the valid range: -3 gives ORIGINAL and 99 gives COOL, the last of the six.
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }
}
