package cn.galvibex.linxtech;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 专业相机：Camera2 预览与拍摄，滤镜、水印、画幅，全景拼接与空间扫描。
 */
public final class ProCameraActivity extends Activity implements SensorEventListener {
    private static final int REQUEST_CAMERA = 41;
    private static final int REQUEST_LOCATION = 42;
    private static final int REQUEST_IMPORT = 43;
    private static final String[] MODES = {"拍照", "全景", "空间"};
    private static final String[] RATIO_LABELS = {"4:3", "1:1", "16:9"};
    private static final float[] RATIOS = {4f / 3f, 1f, 16f / 9f};
    /** Panorama frames and spatial views are downscaled to this width, so memory stays bounded. */
    private static final int FRAME_WIDTH = 1280;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Bitmap> panoramaFrames = new ArrayList<>();
    private final List<Bitmap> spatialViews = new ArrayList<>();
    private final Set<Integer> spatialSectors = new HashSet<>();

    private SharedPreferences prefs;
    private CameraManager manager;
    private List<CameraCapabilities> lenses = new ArrayList<>();
    private int lensIndex;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface previewSurface;
    private boolean flashOn;
    private int mode;
    private int ratioIndex;
    private float yaw;

    private TextureView preview;
    private View tint;
    private CameraOverlayView overlay;
    private SpatialCoverageView coverage;
    private ImageButton flash;
    private Button done;
    private TextView status;
    private final List<TextView> modeViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("camera", MODE_PRIVATE);
        manager = getSystemService(CameraManager.class);
        try {
            lenses = CameraCapabilities.enumerate(manager);
        } catch (Exception error) {
            toast("无法读取相机：" + error.getMessage());
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tint = new View(this);
        root.addView(tint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay = new CameraOverlayView(this);
        overlay.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) focusAt(event.getX(), event.getY());
            return true;
        });
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        coverage = new SpatialCoverageView(this);
        FrameLayout.LayoutParams coverageParams = new FrameLayout.LayoutParams(dp(132), dp(132), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        coverageParams.topMargin = dp(72);
        root.addView(coverage, coverageParams);

        LinearLayout top = row();
        top.addView(icon(R.drawable.ic_camera_back, "返回", view -> finish()));
        flash = icon(R.drawable.ic_camera_flash, "闪光灯", view -> {
            flashOn = !flashOn;
            flash.setAlpha(flashOn ? 1f : 0.5f);
        });
        // Off reads dim; the button shows once a lens with a flash is open.
        flash.setAlpha(0.5f);
        flash.setVisibility(View.GONE);
        top.addView(flash);
        top.addView(icon(R.drawable.ic_camera_grid, "网格", view -> overlay.configure(!overlay.isGridVisible(),
                overlay.isCenterVisible(), overlay.isSafeFrameVisible(), overlay.isLevelVisible())));
        top.addView(button("设置", view -> showSettings()));
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0x99000000);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        bottom.addView(status);
        LinearLayout modes = row();
        for (int index = 0; index < MODES.length; index++) {
            int chosen = index;
            TextView label = button(MODES[index], view -> setMode(chosen));
            modeViews.add(label);
            modes.addView(label);
        }
        bottom.addView(modes);
        LinearLayout controls = row();
        controls.addView(icon(R.drawable.ic_camera_gallery, "导入照片", view -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_IMPORT)));
        controls.addView(button("拍摄", view -> shoot()));
        done = button("完成", view -> finishSeries());
        controls.addView(done);
        controls.addView(icon(R.drawable.ic_camera_flip, "切换镜头", view -> {
            if (lenses.isEmpty()) return;
            lensIndex = (lensIndex + 1) % lenses.size();
            closeCamera();
            openCamera();
        }));
        bottom.addView(controls);
        root.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        ratioIndex = prefs.getInt("ratio", 0);
        applyFilterTint();
        setMode(0);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        return row;
    }

    private ImageButton icon(int drawable, String description, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private CameraFilters filter() {
        return CameraFilters.fromIndex(prefs.getInt("filter", 0));
    }

    private CameraMediaProcessor.WatermarkStyle watermark() {
        return CameraMediaProcessor.WatermarkStyle.fromIndex(prefs.getInt("watermark", 0));
    }

    private void applyFilterTint() {
        tint.setBackgroundColor(filter().previewTint);
    }

    private void setMode(int chosen) {
        mode = chosen;
        for (int index = 0; index < modeViews.size(); index++) {
            modeViews.get(index).setTextColor(index == mode ? Color.rgb(238, 199, 105) : Color.BLACK);
        }
        done.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        coverage.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        updateStatus();
    }

    private void updateStatus() {
        if (mode == 1) status.setText("全景：已拍 " + panoramaFrames.size() + " 张，平移后继续拍摄");
        else if (mode == 2) status.setText("空间：已拍 " + spatialViews.size() + " 个视角，覆盖 " + spatialSectors.size() + " / 24");
        else status.setText(filter().label + " · " + watermark().label + " · " + RATIO_LABELS[ratioIndex]);
        coverage.setCoverage(spatialSectors.size(), yaw);
    }

    // ---- settings ----

    private void showSettings() {
        new AlertDialog.Builder(this)
                .setTitle("设置")
                .setItems(new String[] {"滤镜", "水印", "画幅比例", "辅助线", "相机信息"}, (dialog, which) -> {
                    if (which == 0) chooseFilter();
                    else if (which == 1) chooseWatermark();
                    else if (which == 2) chooseRatio();
                    else if (which == 3) chooseGuides();
                    else showInfo();
                })
                .show();
    }

    private void chooseFilter() {
        CameraFilters[] values = CameraFilters.values();
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; index++) labels[index] = values[index].label;
        new AlertDialog.Builder(this).setTitle("滤镜").setSingleChoiceItems(labels, filter().ordinal(), (dialog, which) -> {
            prefs.edit().putInt("filter", which).apply();
            applyFilterTint();
            updateStatus();
            dialog.dismiss();
        }).show();
    }

    private void chooseWatermark() {
        CameraMediaProcessor.WatermarkStyle[] values = CameraMediaProcessor.WatermarkStyle.values();
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; index++) labels[index] = values[index].label;
        new AlertDialog.Builder(this).setTitle("水印").setSingleChoiceItems(labels, watermark().ordinal(), (dialog, which) -> {
            prefs.edit().putInt("watermark", which).apply();
            // The address watermark is the only one that needs the location.
            if (watermark() == CameraMediaProcessor.WatermarkStyle.LOCATION
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            }
            updateStatus();
            dialog.dismiss();
        }).show();
    }

    private void chooseRatio() {
        new AlertDialog.Builder(this).setTitle("画幅比例").setSingleChoiceItems(RATIO_LABELS, ratioIndex, (dialog, which) -> {
            ratioIndex = which;
            prefs.edit().putInt("ratio", which).apply();
            updateStatus();
            dialog.dismiss();
        }).show();
    }

    private void chooseGuides() {
        boolean[] checked = {overlay.isGridVisible(), overlay.isCenterVisible(), overlay.isSafeFrameVisible(), overlay.isLevelVisible()};
        new AlertDialog.Builder(this)
                .setTitle("辅助线")
                .setMultiChoiceItems(new String[] {"网格", "中心", "安全框", "水平仪"}, checked, (dialog, which, on) -> checked[which] = on)
                .setPositiveButton("确定", (dialog, which) -> overlay.configure(checked[0], checked[1], checked[2], checked[3]))
                .setNegativeButton("取消", null)
                .show();
    }

    private void showInfo() {
        StringBuilder info = new StringBuilder();
        for (CameraCapabilities lens : lenses) {
            if (info.length() > 0) info.append("\n\n");
            info.append(lens.summary());
        }
        new AlertDialog.Builder(this)
                .setTitle("相机信息")
                .setMessage(info.length() == 0 ? "没有可用的相机" : info)
                .setPositiveButton("关闭", null)
                .show();
    }

    // ---- camera ----

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensors = getSystemService(SensorManager.class);
        Sensor rotation = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (preview.isAvailable()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        SensorManager sensors = getSystemService(SensorManager.class);
        if (sensors != null) sensors.unregisterListener(this);
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_CAMERA) {
            if (!granted) toast("需要相机权限才能拍摄");
            else if (preview.isAvailable()) openCamera();
        }
    }

    private CameraCapabilities lens() {
        return lenses.isEmpty() ? null : lenses.get(lensIndex);
    }

    private void openCamera() {
        CameraCapabilities lens = lens();
        if (lens == null || device != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        flash.setVisibility(View.GONE);
        // Stills are taken at the lens's largest JPEG size.
        Size size = lens.jpegSizes.isEmpty() ? new Size(1920, 1440) : lens.jpegSizes.get(0);
        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        reader.setOnImageAvailableListener(source -> {
            Image image = source.acquireNextImage();
            if (image == null) return;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            image.close();
            onJpeg(jpeg);
        }, main);
        try {
            manager.openCamera(lens.id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    flash.setVisibility(lens.flash ? View.VISIBLE : View.GONE);
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                    toast("相机打开失败：" + error);
                }
            }, main);
        } catch (Exception error) {
            toast("相机打开失败：" + error.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void startPreview() {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            texture.setDefaultBufferSize(preview.getWidth() > 0 ? preview.getWidth() : 1080, preview.getHeight() > 0 ? preview.getHeight() : 1440);
            previewSurface = new Surface(texture);
            device.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    try {
                        CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(previewSurface);
                        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        session.setRepeatingRequest(request.build(), null, main);
                    } catch (Exception error) {
                        toast("预览失败：" + error.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    toast("预览失败");
                }
            }, main);
        } catch (Exception error) {
            toast("预览失败：" + error.getMessage());
        }
    }

    private void closeCamera() {
        if (session != null) session.close();
        session = null;
        if (device != null) device.close();
        device = null;
        if (reader != null) reader.close();
        reader = null;
    }

    /** Shows the focus ring at the tap and runs auto-focus on that spot of the sensor. */
    private void focusAt(float x, float y) {
        overlay.showFocus(x, y);
        CameraCapabilities lens = lens();
        if (session == null || lens == null) return;
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            Rect area = lens.activeArray;
            if (area != null && overlay.getWidth() > 0 && overlay.getHeight() > 0) {
                // The tap, mirrored for a front lens, turned back by the sensor's orientation into
                // sensor coordinates: at 90°, (u, v) on the preview is (v, 1 - u) on the sensor.
                float u = x / overlay.getWidth();
                float v = y / overlay.getHeight();
                if (lens.facing == CameraMetadata.LENS_FACING_FRONT) u = 1f - u;
                for (int turn = 0; turn < lens.sensorOrientation / 90; turn++) {
                    float previousU = u;
                    u = v;
                    v = 1f - previousU;
                }
                int centerX = Math.round(u * area.width());
                int centerY = Math.round(v * area.height());
                int half = Math.max(1, area.width() / 20);
                Rect spot = new Rect(Math.max(0, centerX - half), Math.max(0, centerY - half),
                        Math.min(area.width(), centerX + half), Math.min(area.height(), centerY + half));
                request.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {
                    new MeteringRectangle(spot, MeteringRectangle.METERING_WEIGHT_MAX)});
            }
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(request.build(), null, main);
        } catch (Exception error) {
            toast("对焦失败：" + error.getMessage());
        }
    }

    private void shoot() {
        CameraCapabilities lens = lens();
        if (session == null || lens == null) {
            toast("相机未就绪");
            return;
        }
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            request.set(CaptureRequest.JPEG_ORIENTATION, lens.sensorOrientation);
            if (flashOn && lens.flash) {
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            session.capture(request.build(), null, main);
        } catch (Exception error) {
            toast("拍摄失败：" + error.getMessage());
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] matrix = new float[9];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        // The phone is held upright: the level turns with the world's up (row 3) in device x and y,
        // reading 0 when level, so the line stays parallel to the horizon.
        overlay.setRollDegrees((float) Math.toDegrees(Math.atan2(matrix[6], matrix[7])));
        yaw = OrientationProjection.view(matrix)[0];
        coverage.setCoverage(spatialSectors.size(), yaw);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    // ---- photos ----

    private void onJpeg(byte[] jpeg) {
        if (mode == 0) {
            worker.execute(() -> {
                try {
                    savePhoto(CameraMediaProcessor.decodeJpeg(jpeg));
                } catch (Exception error) {
                    toast("保存失败：" + error.getMessage());
                }
            });
            return;
        }
        Bitmap frame;
        try {
            frame = CameraMediaProcessor.downscale(CameraMediaProcessor.decodeJpeg(jpeg), FRAME_WIDTH);
        } catch (Exception error) {
            toast("无法读取照片");
            return;
        }
        if (mode == 1) {
            panoramaFrames.add(frame);
        } else {
            spatialViews.add(frame);
            // 24 sectors of 15° each around the subject.
            spatialSectors.add(Math.floorMod((int) Math.floor(Math.toDegrees(yaw) / 15d), 24));
        }
        updateStatus();
    }

    /** The camera's photo and an imported one take the same path to a new photo in the gallery. */
    private void savePhoto(Bitmap photo) throws Exception {
        // RATIOS are width:height for a landscape photo; an upright one gets the ratio turned (3:4).
        float ratio = photo.getHeight() > photo.getWidth() ? 1f / RATIOS[ratioIndex] : RATIOS[ratioIndex];
        Bitmap cropped = CameraMediaProcessor.cropToRatio(photo, ratio);
        saveDecorated(cropped, "LinxTech_" + System.currentTimeMillis() + ".jpg", "照片已保存到相册");
    }

    private void saveDecorated(Bitmap bitmap, String name, String message) throws Exception {
        CameraMediaProcessor.WatermarkStyle style = watermark();
        String address = style == CameraMediaProcessor.WatermarkStyle.LOCATION ? address() : null;
        Bitmap output = CameraMediaProcessor.decorate(this, bitmap, filter(), style, deviceInfo(), address);
        CameraMediaProcessor.saveNew(this, output, name);
        output.recycle();
        toast(message);
    }

    private String deviceInfo() {
        StringBuilder info = new StringBuilder(Build.MODEL);
        CameraCapabilities lens = lens();
        if (lens != null && !lens.focalLengths.isEmpty()) info.append(String.format(Locale.US, "  %.1fmm", lens.focalLengths.get(0)));
        if (lens != null && !lens.apertures.isEmpty()) info.append(String.format(Locale.US, "  f/%.1f", lens.apertures.get(0)));
        return info.toString();
    }

    /** The address of the last known location, or null without a location or a geocoder answer. */
    @SuppressWarnings("deprecation")
    private String address() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
        try {
            LocationManager locations = getSystemService(LocationManager.class);
            Location location = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) location = locations.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location == null || !Geocoder.isPresent()) return null;
            List<Address> found = new Geocoder(this, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
        } catch (Exception error) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        worker.execute(() -> {
            try {
                savePhoto(CameraMediaProcessor.decodeUri(this, uri));
            } catch (Exception error) {
                toast("导入失败：" + error.getMessage());
            }
        });
    }

    // ---- panorama and spatial ----

    private void finishSeries() {
        if (mode == 1) {
            if (panoramaFrames.size() < 2) {
                toast("全景至少需要 2 张照片");
                return;
            }
            List<Bitmap> frames = new ArrayList<>(panoramaFrames);
            panoramaFrames.clear();
            updateStatus();
            toast("正在拼接全景…");
            worker.execute(() -> {
                try {
                    Bitmap stitched = PanoramaStitcher.stitch(frames);
                    saveDecorated(stitched, "LinxTech_pano_" + System.currentTimeMillis() + ".jpg", "全景已保存到相册");
                } catch (Exception error) {
                    toast("全景失败：" + error.getMessage());
                }
            });
        } else if (mode == 2) {
            if (spatialViews.size() < 4) {
                toast("至少需要 4 个空间视角");
                return;
            }
            List<Bitmap> views = new ArrayList<>(spatialViews);
            spatialViews.clear();
            spatialSectors.clear();
            updateStatus();
            toast("正在建立 3D 点云…");
            worker.execute(() -> {
                long time = System.currentTimeMillis();
                String message;
                try {
                    SpatialReconstructor.Result result = SpatialReconstructor.reconstruct(views,
                            new File(new File(getFilesDir(), "spatial"), "scan_" + time + ".txt"));
                    File video = OrbitVideoEncoder.encode(views, new File(getCacheDir(), "orbit_" + time + ".mp4"));
                    CameraMediaProcessor.saveVideo(this, video, "LinxTech_orbit_" + time + ".mp4");
                    message = "空间扫描完成：" + result.points + " 个点，" + result.pairs + " 对视角，环绕视频已保存到相册";
                } catch (Exception error) {
                    message = error.getMessage();
                }
                String shown = message;
                main.post(() -> status.setText(shown));
                toast(shown);
            });
        }
    }

    private void toast(String message) {
        main.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
