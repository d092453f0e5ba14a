/*
 * Drives ProCameraActivity end to end under Robolectric, with the frame reader, capture session
 * and encoder input replaced by the shadows named in @Config. Before each test, backLens registers
 * a single back lens, grants the camera permission and mounts TestMediaStore as the media
 * provider, so every save lands in TestMediaStore.ROWS and FILES. open reaches the screen through
 * MainActivity's menu and gives the preview a surface. shoot queues JPEG frames with
 * CameraFrames.give before each shutter press. Saves run in the background, so each test waits
 * with Loop.until for the toast that reports the result.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * These shadows replace the camera and encoder pieces that cannot run in the sandbox;
 * CameraFrames.lastCapture and CameraFrames.give come from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraFrames.Reader.class, CameraFrames.Session.class, EncoderInput.class})
public class CameraScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Runs before every test, so open always finds exactly one lens with id "0".
    @Before
    public void backLens() {
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(lens);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.7f});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {1.8f});
        // A sensor orientation of 90° and a 4000x3000 active array are what the tap-to-focus check
        // maps preview touches onto.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", lens);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registered under the "media" authority, which MediaStore uses, so photo and video
        // inserts go to TestMediaStore.
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    /** Opens the screen from MainActivity's menu, its preview shown. */
    static ProCameraActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The options menu is built by hand on a RoboMenu, because Robolectric shows no action bar
        // to tap.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Selecting the item titled 相机 makes MainActivity start the camera screen; its intent
            // is then read from the shadow.
            if ("相机".contentEquals(menu.getItem(i).getTitle())) main.onOptionsItemSelected(menu.getItem(i));
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        ProCameraActivity camera = Robolectric.buildActivity(ProCameraActivity.class, started).setup().get();
        TextureView preview = find(camera.getWindow().getDecorView(), TextureView.class, null);
        // The TextureView has no real surface in Robolectric, so one is attached and the available
        // callback is called directly at 1080x1440; this is what makes the activity open the
        // camera.
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
        // Idling the main looper runs the posted camera callbacks, so the session is configured
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given the view is cast to TextView, so text must only be passed with a
        // TextView type such as Button.
        if (type.isInstance(view) && (text == null || text.contentEquals(((android.widget.TextView) view).getText()))) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void opensTheLensAndListsItsInfo() {
        ProCameraActivity camera = open();
        // The settings dialog lists its items, and item 4 opens the camera information dialog.
        find(camera.getWindow().getDecorView(), Button.class, "设置").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相机信息", shadowOf(info).getTitle().toString());
        String text = shadowOf(info).getMessage().toString();
        // The ID, the flash support and the 4.7 focal length all come from the characteristics set
        // in backLens.
        assertTrue(text, text.contains("Camera ID: 0") && text.contains("闪光灯：支持") && text.contains("4.7"));
        // The session is configured, so the shutter captures.
        find(camera.getWindow().getDecorView(), Button.class, "拍摄").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null latest toast means the capture raised no error message.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The level, the phone upright: turned 8° anticlockwise about the lens, the line turns 8° clockwise to stay
        // with the horizon; at 0.5° it reads level (gold).
        Bitmap tilted = levelAt(camera, 8);
        // d is where the sampled point sits on the level line: the line's half length, min(width *
        // 0.25, 110dp), minus 12dp, measured from the centre at (width / 2, 0.43 * height).
        float dp = camera.getResources().getDisplayMetrics().density;
        float d = Math.min(tilted.getWidth() * 0.25f, 110 * dp) - 12 * dp;
        int x = tilted.getWidth() / 2, y = Math.round(tilted.getHeight() * 0.43f);
        // Screen y grows downward, so a point at +8° (cos for x, +sin for y) lies clockwise from
        // the horizontal; an alpha above 100 means the line was drawn there.
        assertTrue(Color.alpha(tilted.getPixel(x + (int) (d * Math.cos(Math.toRadians(8))), y + (int) (d * Math.sin(Math.toRadians(8))))) > 100);
        // At 0.5° the line counts as level and turns gold: high red and low blue at the centre.
        int level = levelAt(camera, 0.5).getPixel(x, y);
        assertTrue(Integer.toHexString(level), Color.red(level) > 200 && Color.blue(level) < 130);
        // A tap 20% across and 30% down the preview focuses on its spot of the 90° sensor, about (1200, 2400).
        View overlay = find(camera.getWindow().getDecorView(), CameraOverlayView.class, null);
        // Only ACTION_UP is sent, at 20% across and 30% down the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, overlay.getWidth() * 0.2f, overlay.getHeight() * 0.3f, 0));
        Rect spot = CameraFrames.lastCapture.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
        // With the 90° sensor, the distance down the portrait preview runs along the sensor's x
        // axis (0.3 * 4000 = 1200), and the distance across runs backwards along its y axis ((1 -
        // 0.2) * 3000 = 2400); the check allows 20 pixels either way.
        assertTrue(spot.toShortString(), Math.abs(spot.centerX() - 1200) < 20 && Math.abs(spot.centerY() - 2400) < 20);
    }

    /** The overlay drawn after the rotation sensor reads the upright phone turned by degrees about its lens. */
    private static Bitmap levelAt(ProCameraActivity camera, double degrees) {
        // A half-angle quaternion scaled by √½: at 0° it is (√½, 0, 0, √½), the 90° turn about
        // east, and degrees adds a turn about the lens axis on top.
        float c = (float) (Math.cos(Math.toRadians(degrees) / 2) * Math.sqrt(0.5));
        float s = (float) (Math.sin(Math.toRadians(degrees) / 2) * Math.sqrt(0.5));
        // 90° about east (upright, the lens looking north), then turned about the lens axis.
        camera.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR),
                new float[] {c, -s, s, c}).build());
        View overlay = find(camera.getWindow().getDecorView(), CameraOverlayView.class, null);
        // The overlay is drawn into a bitmap at its laid-out size so its pixels can be read.
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        return drawn;
    }

    @Test
    public void importedPhotoIsCroppedFilteredWatermarkedAndSaved() throws Exception {
        // NOIR filter, PURE watermark and ratio index 1, which the 300x300 result shows gives a
        // square crop; apply writes these before open, so the activity reads them on creation.
        app.getSharedPreferences("camera", 0).edit().putInt("filter", CameraFilters.NOIR.ordinal())
                .putInt("watermark", CameraMediaProcessor.WatermarkStyle.PURE.ordinal()).putInt("ratio", 1).apply();
        ProCameraActivity camera = open();
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 30, 30));
        File photo = File.createTempFile("import", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        java.util.ArrayList<View> gallery = new java.util.ArrayList<>();
        // The gallery button is found by its content description, not by visible text.
        camera.getWindow().getDecorView().findViewsWithText(gallery, "导入照片", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        gallery.get(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's result is a file URI for the red JPEG, delivered as RESULT_OK.
        shadowOf(camera).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Cropping, filtering and saving happen off the main thread, so the test waits for the
        // saved-photo toast.
        Loop.until(() -> "照片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("image/jpeg", TestMediaStore.ROWS.values().iterator().next().getAsString("mime_type"));
        byte[] saved = Files.readAllBytes(TestMediaStore.FILES.values().iterator().next().toPath());
        Bitmap result = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(300, result.getWidth());
        assertEquals(300, result.getHeight());
        int body = result.getPixel(150, 150);
        // NOIR turns the rgb(200, 30, 30) body into a dark grey: red and blue within 10 of each
        // other, and red below 110.
        assertTrue(Integer.toHexString(body), Math.abs(Color.red(body) - Color.blue(body)) < 10 && Color.red(body) < 110);
        int logo = result.getPixel(258, 276);
        // Near the bottom-right corner of the 300x300 result, the PURE style leaves a light,
        // neutral grey logo pixel.
        assertTrue(Integer.toHexString(logo), Color.red(logo) > 180 && Math.abs(Color.red(logo) - Color.blue(logo)) < 10);
    }

    /** Takes each frame through the shutter in the given mode, then presses 完成 where the mode has it. */
    private static void shoot(ProCameraActivity camera, String mode, List<Bitmap> frames) {
        View root = camera.getWindow().getDecorView();
        find(root, Button.class, mode).performClick();
        for (Bitmap frame : frames) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            // Queues this JPEG as the next frame the shadowed reader hands over, so it must come
            // before the shutter press.
            CameraFrames.give(jpeg.toByteArray());
            find(root, Button.class, "拍摄").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the single-photo mode 拍照 has no 完成 button; the other modes finish their series with
        // it.
        if (!mode.equals("拍照")) find(root, Button.class, "完成").performClick();
    }

    private static Bitmap saved(int index) throws Exception {
        // Picks a saved file by its position when TestMediaStore.FILES is iterated.
        byte[] bytes = Files.readAllBytes(new ArrayList<>(TestMediaStore.FILES.values()).get(index).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void shutterSavesAPhoto() throws Exception {
        // An upright photo keeps its height at the default 4:3, turned to 3:4.
        shoot(open(), "拍照", Scenes.pan(1, 480, 0, 640));
        Loop.until(() -> "照片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(480, saved(0).getWidth());
        assertEquals(640, saved(0).getHeight());
    }

    @Test
    public void panoramaFramesAreStitchedAndSaved() throws Exception {
        // Three frames go into the panorama; the stitched width must pass 2500 pixels.
        shoot(open(), "全景", Scenes.pan(3, 900, 550, 600));
        Loop.until(() -> "全景已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved(0).getWidth() > 2500);
    }

    @Test
    public void spatialViewsGiveAPointCloudAndAVideo() throws Exception {
        ProCameraActivity camera = open();
        // Five views through the spatial mode.
        shoot(camera, "空间", Scenes.sideways(5, false));
        Loop.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("空间扫描完成"));
        // The point cloud is written under the app's files directory in spatial; the test expects
        // more than 80 lines in the first file.
        File[] clouds = new File(camera.getFilesDir(), "spatial").listFiles();
        assertTrue(Files.readAllLines(clouds[0].toPath()).size() > 80);
        assertEquals("video/mp4", TestMediaStore.ROWS.values().iterator().next().getAsString("mime_type"));
        // The mp4 must be larger than 720 * 720 bytes, which rules out an empty or header-only
        // file.
        assertTrue(TestMediaStore.FILES.values().iterator().next().length() > 720 * 720);
    }
}
