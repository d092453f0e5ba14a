/*
 * Checks the image and lens rules without opening the camera screen. It covers EXIF orientation on
 * decode, the sizes from cropToRatio and downscale and the cases where each returns its input
 * unchanged, and where each watermark style draws its logo. It also covers the order of lenses
 * from CameraCapabilities.enumerate and the fallback values used when a lens reports few
 * characteristics. Each test starts from solid-colour bitmaps built by plain, so any pixel that
 * differs from the base colour was drawn by the code under test.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    /**
     * A solid-colour ARGB_8888 bitmap: every pixel starts as color, so a pixel check can tell
     * drawn marks from the background.
     */
    private static Bitmap plain(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void exifRotationIsApplied() throws Exception {
        // The JPEG is written first and the orientation tag is added afterwards with
        // saveAttributes, so decodeJpeg only gets the rotation from the EXIF data in the bytes.
        File file = File.createTempFile("exif", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            plain(40, 20, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The file is read only after saveAttributes, so the bytes include the ROTATE_90 tag; a
        // 40x20 image turned by 90° must come back as 20x40.
        Bitmap rotated = CameraMediaProcessor.decodeJpeg(Files.readAllBytes(file.toPath()));
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }

    @Test
    public void cropAndDownscaleKeepTheRules() {
        // Cropping 400x300 to 1:1 keeps the shorter side, so the result is 300x300.
        Bitmap cropped = CameraMediaProcessor.cropToRatio(plain(400, 300, Color.GRAY), 1f);
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        // At 16:9 the full width of 400 is kept, and the height becomes 400 * 9 / 16 = 225.
        Bitmap wide = CameraMediaProcessor.cropToRatio(plain(400, 300, Color.GRAY), 16f / 9f);
        assertEquals(225, wide.getHeight());
        // 300x300 is ratio 1.0, and 1.005 is close enough that the same bitmap instance comes back
        // with no new crop.
        assertSame(cropped, CameraMediaProcessor.cropToRatio(cropped, 1.005f));
        // Downscaling 200x100 to 50 keeps the 2:1 aspect, so the height is 25.
        Bitmap small = CameraMediaProcessor.downscale(plain(200, 100, Color.GRAY), 50);
        assertEquals(25, small.getHeight());
        // A bitmap already within the limit is returned as the same instance, not copied.
        assertSame(small, CameraMediaProcessor.downscale(small, 1000));
    }

    @Test
    public void watermarkStylesDrawWhereTheySay() {
        // One pair of red values per style, indexed by ordinal: the left spot at (45, 537) and the
        // right spot at (740, 570).
        int[][] corners = new int[CameraMediaProcessor.WatermarkStyle.values().length][];
        for (CameraMediaProcessor.WatermarkStyle style : CameraMediaProcessor.WatermarkStyle.values()) {
            // A black 800x600 base with the ORIGINAL filter means any red above 0 at a sampled
            // spot comes from the watermark.
            Bitmap out = CameraMediaProcessor.decorate(RuntimeEnvironment.getApplication(), plain(800, 600, Color.BLACK),
                    CameraFilters.ORIGINAL, style, "Pixel  4.7mm  f/1.8", "北京市海淀区");
            // The logo's place: bottom right for the logo styles, bottom left beside the text for the others.
            corners[style.ordinal()] = new int[] {Color.red(out.getPixel(45, 537)), Color.red(out.getPixel(740, 570))};
        }
        // The full table is the assertion message, so a failure shows every style's readings at
        // once.
        String seen = java.util.Arrays.deepToString(corners);
        // The style with ordinal 0 leaves both spots black.
        assertEquals(seen, 0, corners[0][0] + corners[0][1]);
        // Styles 1 and 2 must light only the right spot, and styles 3 and 4 only the left one; a
        // red above 150 on black counts as drawn.
        for (int style = 1; style <= 4; style++) {
            assertTrue(seen, style <= 2 ? corners[style][1] > 150 && corners[style][0] == 0 : corners[style][0] > 150 && corners[style][1] == 0);
        }
        // An index past the last style falls back to LOCATION rather than failing.
        assertEquals(CameraMediaProcessor.WatermarkStyle.LOCATION, CameraMediaProcessor.WatermarkStyle.fromIndex(99));
    }

    @Test
    public void lensesAreOrderedAndMissingKeysFallBack() throws Exception {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Three lenses get ids "0", "1" and "2": back, front, and one whose facing is left unset
        // because its entry is -1.
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT, -1};
        for (int index = 0; index < facings.length; index++) {
            CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(lens);
            // Every lens reports the same capability list, so only the facing tells them apart.
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
            if (facings[index] >= 0) shadow.set(CameraCharacteristics.LENS_FACING, facings[index]);
            shadowOf(manager).addCamera(String.valueOf(index), lens);
        }
        // The expected order is id "2" (no facing) first, then "1" (front), then "0" (back).
        List<CameraCapabilities> lenses = CameraCapabilities.enumerate(manager);
        assertEquals("2", lenses.get(0).id);
        assertEquals("1", lenses.get(1).id);
        assertEquals("0", lenses.get(2).id);
        CameraCapabilities unknown = lenses.get(0);
        // A lens with no LENS_FACING gets the external-or-unknown label.
        assertEquals("外接或未知镜头", unknown.lensKind());
        // Missing keys give empty size and focal-length lists and no flash, with no exception.
        assertTrue(unknown.jpegSizes.isEmpty() && unknown.focalLengths.isEmpty() && !unknown.flash);
        String summary = unknown.summary();
        // The summary shows placeholder text for the JPEG size, ISO and closest focus when they
        // are missing.
        assertTrue(summary, summary.contains("最大 JPEG：无") && summary.contains("ISO：不支持") && summary.contains("最近对焦：未报告"));
        // The back lens, which reports only its facing, is still labelled unknown.
        assertEquals("未知镜头", lenses.get(2).lensKind());
    }
}
