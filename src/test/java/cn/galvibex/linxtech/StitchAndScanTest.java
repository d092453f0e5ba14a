/*
 * Feeds PanoramaStitcher and SpatialReconstructor the pictures Scenes draws. The pan must stitch
 * to the scene's scaled size with its magenta landmark in place. Plain frames must fall back to a
 * side-by-side strip without recycling the inputs. Views with depth must give a normalised point
 * cloud whose points group by patch, and flat views must be refused with the guard's message.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StitchAndScanTest {
    @Test
    public void aLeftToRightPanStitchesAsWideAsTheScene() {
        // Four 800x600 frames of a 2300x600 scene. Worked at 1100 px high, the scene is 4217 px wide
        // and its landmark, at (1900, 300), lies at (3483, 550).
        Bitmap stitched = PanoramaStitcher.stitch(Scenes.pan(4, 800, 500, 600));
        // The scale is 1100 / 600, so a width of 2300 becomes about 4217 and the landmark at
        // (1900, 300) lands near (3483, 550).
        assertTrue("width " + stitched.getWidth(), Math.abs(stitched.getWidth() - 4217) < 60);
        assertTrue(Math.abs(stitched.getHeight() - 1100) < 120);
        int landmark = stitched.getPixel(3483, 550);
        assertTrue(Integer.toHexString(landmark), Color.red(landmark) > 200 && Color.green(landmark) < 60 && Color.blue(landmark) > 200);
    }

    @Test
    public void featurelessFramesFallBackToAStrip() {
        List<Bitmap> plain = new ArrayList<>();
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap frame = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            // Immutable, as decoded photos are, so a frame already at the strip's height is drawn as is.
            plain.add(frame.copy(Bitmap.Config.ARGB_8888, false));
        }
        Bitmap strip = PanoramaStitcher.stitch(plain);
        // 2304 = 2 × 702 + 900, the width of three 900 px frames that each start 702 px after the
        // last. x = 802 lies in both the first and second frame, and pure green there means the
        // second is drawn over the first.
        assertEquals(2 * 702 + 900, strip.getWidth());
        assertEquals(600, strip.getHeight());
        assertEquals(Color.GREEN, strip.getPixel(702 + 100, 300));
        for (Bitmap frame : plain) assertFalse(frame.isRecycled());
    }

    @Test
    public void viewsWithDepthGiveAColouredPointCloud() throws Exception {
        File output = File.createTempFile("scan", ".txt");
        SpatialReconstructor.Result result = SpatialReconstructor.reconstruct(Scenes.sideways(6, false), output);
        assertTrue(result.pairs >= 2 && result.points >= 80);
        List<String> lines = Files.readAllLines(output.toPath());
        assertEquals(result.points + 1, lines.size());
        // Points grouped by their patch's tint (red above green and blue) keep together along the motion (x).
        double[][] sums = new double[12][5];
        int tinted = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split(" ");
            for (int i = 0; i < 3; i++) assertTrue(Math.abs(Double.parseDouble(v[i])) <= 1.0000001);
            double r = Integer.parseInt(v[3]), g = Integer.parseInt(v[4]), b = Integer.parseInt(v[5]);
            if (r < 100 || r <= g || r <= b) continue;
            tinted++;
            // Dividing by red cancels a block's brightness. Patch 6 has tint (255, 120, 90), so a
            // block at k = 0.6 reads (153, 72, 54). That gives round(54/153·255/90) = 1 and
            // round(72/153·255/60) = 2, so the bucket is 1·4 + 2 = 6.
            double[] sum = sums[(int) Math.round(b / r * 255 / 90) * 4 + (int) Math.round(g / r * 255 / 60)];
            double x = Double.parseDouble(v[0]), y = Double.parseDouble(v[1]);
            sum[0]++; sum[1] += x; sum[2] += x * x; sum[3] += y; sum[4] += y * y;
        }
        assertTrue(tinted + " of " + result.points, tinted > result.points * 0.9);
        double spreadX = 0, spreadY = 0;
        for (double[] sum : sums) {
            if (sum[0] < 10) continue;
            // Standard deviation per patch, taken as the mean of squares less the squared mean.
            spreadX += Math.sqrt(sum[2] / sum[0] - Math.pow(sum[1] / sum[0], 2));
            spreadY += Math.sqrt(sum[4] / sum[0] - Math.pow(sum[3] / sum[0], 2));
        }
        // The patches are square: each pair's points shifted along x would spread them there.
        assertTrue(spreadX + " along x, " + spreadY + " along y", spreadX < 2 * spreadY);
    }

    @Test
    public void viewsWithoutParallaxAreRefused() {
        try {
            // AssertionError is an Error, not an Exception, so it passes the catch below and fails
            // the test.
            SpatialReconstructor.reconstruct(Scenes.sideways(5, true), new File("unused"));
            throw new AssertionError("reconstructed a flat scene");
        } catch (Exception expected) {
            assertEquals(SpatialMotionGuard.insufficientParallaxMessage(), expected.getMessage());
        }
    }
}
