package cn.galvibex.linxtech;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Pictures the tests draw: textured scenes for the panorama and views of a scene with depth. */
final class Scenes {
    private Scenes() {}

    /** Random 8 px blocks: of any colour, or of the given tint (0 for none) at random brightness. */
    static Bitmap texture(Random random, int width, int height, int tint) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y += 8) {
            for (int x = 0; x < width; x += 8) {
                float k = 0.45f + 0.55f * random.nextFloat();
                int color = tint != 0 ? Color.rgb(Math.round(Color.red(tint) * k), Math.round(Color.green(tint) * k), Math.round(Color.blue(tint) * k))
                        : Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
                for (int dy = 0; dy < 8 && y + dy < height; dy++) {
                    for (int dx = 0; dx < 8 && x + dx < width; dx++) bitmap.setPixel(x + dx, y + dy, color);
                }
            }
        }
        return bitmap;
    }

    /** Overlapping frames cut from one wide picture, as a pan gives them. */
    static List<Bitmap> pan(int count, int frameWidth, int step, int height) {
        Bitmap wide = texture(new Random(7), frameWidth + step * (count - 1), height, 0);
        // A magenta landmark, 48 px square, in the middle of the last frame.
        Paint magenta = new Paint();
        magenta.setColor(Color.MAGENTA);
        float x = step * (count - 1) + frameWidth / 2f;
        new Canvas(wide).drawRect(x - 24, height / 2f - 24, x + 24, height / 2f + 24, magenta);
        List<Bitmap> frames = new ArrayList<>();
        for (int index = 0; index < count; index++) frames.add(Bitmap.createBitmap(wide, index * step, 0, frameWidth, height));
        return frames;
    }

    /**
     * Views, 720x540 through a pinhole of 62° horizontal field, of textured patches, each of its own
     * red tint, facing the camera at several depths (or all at one depth when flat), the camera moved
     * sideways between views.
     */
    static List<Bitmap> sideways(int count, boolean flat) {
        Random random = new Random(11);
        double fx = 720 / (2 * Math.tan(Math.toRadians(31)));
        List<double[]> patches = new ArrayList<>();
        List<Bitmap> textures = new ArrayList<>();
        // Depth layers are scattered over the view, so no single homography maps one view to the next.
        int[] layer = {0, 2, 1, 3, 3, 1, 2, 0, 1, 3, 0, 2};
        for (int index = 0; index < 12; index++) {
            double z = flat ? 3 : 2 + layer[index] * 0.9;
            patches.add(new double[] {((index % 4) - 1.5) * 0.35 * z, (index / 4 - 1) * 0.35 * z, z, 0.15 * z});
            textures.add(texture(random, 64, 64, tint(index)));
        }
        List<Bitmap> views = new ArrayList<>();
        for (int view = 0; view < count; view++) {
            double tx = view * 0.3;
            Bitmap bitmap = Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            Canvas canvas = new Canvas(bitmap);
            // Farthest first, so nearer patches cover them.
            for (int depth = 11; depth >= 0; depth--) {
                for (int index = 0; index < patches.size(); index++) {
                    double[] p = patches.get(index);
                    if ((int) Math.round((p[2] - 2) / 0.25) != depth) continue;
                    double half = p[3] / 2;
                    canvas.drawBitmap(textures.get(index), null, new RectF(
                            (float) (fx * (p[0] - half - tx) / p[2] + 360), (float) (fx * (p[1] - half) / p[2] + 270),
                            (float) (fx * (p[0] + half - tx) / p[2] + 360), (float) (fx * (p[1] + half) / p[2] + 270)), null);
                }
            }
            views.add(bitmap);
        }
        return views;
    }

    /** Patch index's tint: red above green and blue, told apart by green (index % 4) and blue (index / 4). */
    private static int tint(int index) {
        return Color.rgb(255, index % 4 * 60, index / 4 * 90);
    }
}
