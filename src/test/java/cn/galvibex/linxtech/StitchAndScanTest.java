package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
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
    public void overlappingFramesStitchWiderThanOneFrame() {
        Bitmap stitched = PanoramaStitcher.stitch(Scenes.pan(3, 900, 550, 600));
        // Frames are worked at 1100 px high, so one frame is 1650 px wide there.
        assertTrue("width " + stitched.getWidth(), stitched.getWidth() > 2500 && stitched.getWidth() < 4200);
        assertTrue(Math.abs(stitched.getHeight() - 1100) < 120);
    }

    @Test
    public void featurelessFramesFallBackToAStrip() {
        List<Bitmap> plain = new ArrayList<>();
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap frame = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            plain.add(frame);
        }
        Bitmap strip = PanoramaStitcher.stitch(plain);
        assertEquals(3 * 702, strip.getWidth());
        assertEquals(600, strip.getHeight());
        assertEquals(Color.GREEN, strip.getPixel(702 + 100, 300));
    }

    @Test
    public void viewsWithDepthGiveAColouredPointCloud() throws Exception {
        File output = File.createTempFile("scan", ".txt");
        SpatialReconstructor.Result result = SpatialReconstructor.reconstruct(Scenes.sideways(5, false), output);
        assertTrue(result.pairs >= 2 && result.points >= 80);
        List<String> lines = Files.readAllLines(output.toPath());
        assertEquals(result.points + 1, lines.size());
        int red = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split(" ");
            for (int i = 0; i < 3; i++) assertTrue(Math.abs(Double.parseDouble(v[i])) <= 1.0000001);
            if (Integer.parseInt(v[3]) > Integer.parseInt(v[4]) && Integer.parseInt(v[3]) > Integer.parseInt(v[5])) red++;
        }
        assertTrue(red + " of " + result.points, red > result.points * 0.9);
    }

    @Test
    public void viewsWithoutParallaxAreRefused() {
        try {
            SpatialReconstructor.reconstruct(Scenes.sideways(5, true), new File("unused"));
            throw new AssertionError("reconstructed a flat scene");
        } catch (Exception expected) {
            assertEquals(SpatialMotionGuard.insufficientParallaxMessage(), expected.getMessage());
        }
    }
}
