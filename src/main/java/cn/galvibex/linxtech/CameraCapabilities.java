/*
 * Reads each camera's Camera2 characteristics once and flattens them into immutable public fields.
 * Wherever a key is missing or the Android version is too low, it substitutes an empty list, an
 * empty array or a fixed default, so only isoRange, exposureRange, zoomRange and activeArray can
 * be null. enumerate builds one snapshot per camera id, skips ids whose characteristics fail, and
 * orders the result by facing. lensKind and summary only read the fields, and summary relies on
 * sizeList having sorted every size list largest first.
 */
package cn.galvibex.linxtech;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 单个 Camera ID 的完整能力快照。
 *
 * 把 Camera2 元数据中的原始 key 统一转换为界面可直接读取的结构化数据。
 */
public final class CameraCapabilities {
    public final String id;
    /**
     * A LENS_FACING constant, or -1 when the key is absent; -1 sorts ahead of every real facing in
     * enumerate.
     */
    public final int facing;
    public final int sensorOrientation;
    public final int hardwareLevel;
    public final List<Float> focalLengths;
    public final List<Float> apertures;
    /**
     * In diopters as reported by Camera2; it is 0 both when the key is missing and when the lens
     * reports 0, and summary shows either case as not reported.
     */
    public final float minimumFocusDistance;
    /**
     * Null when the key is absent, as are exposureRange and activeArray.
     */
    public final Range<Integer> isoRange;
    public final Range<Long> exposureRange;
    /**
     * Only read on Android R and later and null below that, where summary falls back to
     * maxDigitalZoom.
     */
    public final Range<Float> zoomRange;
    public final float maxDigitalZoom;
    public final Rect activeArray;
    public final int[] aeModes;
    public final int[] awbModes;
    public final int[] afModes;
    public final int[] opticalStabilizationModes;
    public final int[] videoStabilizationModes;
    /**
     * Each size list is sorted by pixel area, largest first, so index 0 is the biggest output.
     */
    public final List<Size> jpegSizes;
    public final List<Size> yuvSizes;
    public final List<Size> videoSizes;
    public final List<Size> highSpeedSizes;
    /**
     * One entry per pair of size and fps range, formatted as the Size then the Range, for example
     * 1280x720 followed by [120, 240].
     */
    public final List<String> highSpeedFps;
    public final List<String> dynamicRangeProfiles;
    public final boolean flash;
    public final boolean raw;
    public final boolean opticalStabilization;
    public final boolean videoStabilization;
    public final boolean logical;
    public final List<String> physicalIds;

    private CameraCapabilities(String id, CameraCharacteristics item) {
        this.id = id;
        facing = value(item.get(CameraCharacteristics.LENS_FACING), -1);
        sensorOrientation = value(item.get(CameraCharacteristics.SENSOR_ORIENTATION), 0);
        hardwareLevel = value(item.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL), -1);
        flash = Boolean.TRUE.equals(item.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));

        // A missing capability list becomes an empty array, so contains can scan it without a null
        // check.
        int[] capabilities = value(item.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES), new int[0]);
        raw = contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
        // The logical multi-camera capability and physical ids exist only from Android P, so older
        // devices get false and an empty list.
        logical = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
        physicalIds = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new ArrayList<>(item.getPhysicalCameraIds())
                : Collections.emptyList();

        focalLengths = floatList(item.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS));
        apertures = floatList(item.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES));
        isoRange = item.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        exposureRange = item.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        Float focus = item.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        minimumFocusDistance = focus == null ? 0f : focus;
        aeModes = value(item.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), new int[0]);
        awbModes = value(item.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES), new int[0]);
        afModes = value(item.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), new int[0]);

        opticalStabilizationModes = value(
                item.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION),
                new int[0]);
        videoStabilizationModes = value(
                item.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                new int[0]);
        opticalStabilization = contains(opticalStabilizationModes,
                CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON);
        videoStabilization = contains(videoStabilizationModes,
                CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON);

        Float maxZoom = item.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Defaults to 1x, meaning no digital zoom, when unreported.
        maxDigitalZoom = maxZoom == null ? 1f : maxZoom;
        zoomRange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? item.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                : null;

        activeArray = item.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        StreamConfigurationMap map = item.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        jpegSizes = sizes(map, ImageFormat.JPEG);
        yuvSizes = sizes(map, ImageFormat.YUV_420_888);
        // MediaRecorder-compatible sizes come from the class-based overload rather than an image
        // format.
        videoSizes = map == null
                ? Collections.emptyList()
                : sizeList(map.getOutputSizes(MediaRecorder.class));

        highSpeedSizes = map == null
                ? Collections.emptyList()
                : sizeList(map.getHighSpeedVideoSizes());
        // getHighSpeedVideoFpsRangesFor throws IllegalArgumentException for a size the map does
        // not list as high-speed, so such a size is skipped without ending the loop.
        highSpeedFps = new ArrayList<>();
        if (map != null) {
            for (Size size : highSpeedSizes) {
                try {
                    Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
                    if (ranges == null) continue;
                    for (Range<Integer> range : ranges) highSpeedFps.add(size + " " + range);
                } catch (IllegalArgumentException ignored) { }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dynamicRangeProfiles = new ArrayList<>();
            // The profiles key exists only from Android 13; its supported profiles are numeric
            // constants, stored here as their decimal strings.
            if (item.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES) != null) {
                item.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES)
                        .getSupportedProfiles()
                        .forEach(profile -> dynamicRangeProfiles.add(profile.toString()));
            }
        } else {
            dynamicRangeProfiles = Collections.emptyList();
        }
    }

    /**
     * Returns a snapshot for every id whose characteristics could be read, skipping any id that
     * fails. The last exception is rethrown only when none succeed and at least one failed, so an
     * empty id list gives an empty list rather than an error.
     */
    public static List<CameraCapabilities> enumerate(CameraManager manager) throws Exception {
        List<CameraCapabilities> result = new ArrayList<>();
        Exception lastError = null;
        for (String id : manager.getCameraIdList()) {
            try {
                result.add(new CameraCapabilities(id, manager.getCameraCharacteristics(id)));
            } catch (Exception error) {
                lastError = error;
            }
        }
        if (result.isEmpty() && lastError != null) throw lastError;
        // Camera2 facing values are FRONT 0, BACK 1 and EXTERNAL 2, so the order is unknown,
        // front, back, external; List.sort is stable, so cameras with equal facing keep the id
        // list's order.
        result.sort((left, right) -> Integer.compare(left.facing, right.facing));
        return result;
    }

    /**
     * Front and non-back facings are labelled before focal lengths are checked. Back cameras are
     * classified by their shortest focal length in millimetres: for [4.38, 6.0] the shortest,
     * 4.38, lies between 2.5 and 8 and gives the main-camera label, while under 2.5 is an
     * ultra-wide candidate and over 8 a telephoto candidate.
     */
    public String lensKind() {
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) return "前置";
        if (facing != CameraCharacteristics.LENS_FACING_BACK) return "外接或未知镜头";
        if (focalLengths.isEmpty()) return "未知镜头";
        float shortest = Collections.min(focalLengths);
        if (shortest < 2.5f) return "超广角候选";
        if (shortest > 8f) return "长焦候选";
        return "主摄候选";
    }

    /**
     * Builds one multi-line text block, replacing every nullable or empty value with a placeholder
     * so each line is always present. The largest JPEG and video sizes are read from index 0
     * because sizeList sorts in descending order.
     */
    public String summary() {
        String physical = physicalIds.isEmpty() ? "无" : String.join(", ", physicalIds);
        String zoom = zoomRange == null ? "最大数码 " + maxDigitalZoom + "x" : zoomRange.toString();
        String iso = isoRange == null ? "不支持" : isoRange.toString();
        String exposure = exposureRange == null ? "不支持" : exposureRange.toString();
        String largestJpeg = jpegSizes.isEmpty() ? "无" : jpegSizes.get(0).toString();
        String largestVideo = videoSizes.isEmpty() ? "无" : videoSizes.get(0).toString();
        String highSpeed = highSpeedFps.isEmpty() ? "无" : String.join(" / ", highSpeedFps);
        return "Camera ID: " + id
                + "\n镜头：" + lensKind()
                + " · " + (facing == CameraCharacteristics.LENS_FACING_FRONT ? "前置" : "后置")
                + "\n焦距：" + focalLengths
                + " · 光圈：" + apertures
                + "\n变焦：" + zoom
                + "\nISO：" + iso
                + "\n快门：" + exposure
                + "\n最近对焦：" + (minimumFocusDistance > 0
                ? String.format(Locale.CHINA, "%.2f diopter", minimumFocusDistance)
                : "未报告")
                + "\n白平衡模式：" + Arrays.toString(awbModes)
                + "\n对焦模式：" + Arrays.toString(afModes)
                + "\n光学防抖：" + (opticalStabilization ? "支持" : "不支持")
                + " · 视频防抖：" + (videoStabilization ? "支持" : "不支持")
                + "\nRAW：" + (raw ? "支持" : "不支持")
                + " · 闪光灯：" + (flash ? "支持" : "不支持")
                + "\n动态范围配置：" + (dynamicRangeProfiles.isEmpty() ? "未报告" : dynamicRangeProfiles)
                + "\n逻辑多摄：" + (logical ? "是" : "否")
                + " · 物理镜头：" + physical
                + "\n最大 JPEG：" + largestJpeg
                + "\n最大视频：" + largestVideo
                + "\n高帧率尺寸：" + (highSpeedSizes.isEmpty() ? "无" : highSpeedSizes)
                + "\n高帧率：" + highSpeed
                + "\n传感器方向：" + sensorOrientation
                + "° · 硬件级别：" + hardwareLevel;
    }

    private static List<Size> sizes(StreamConfigurationMap map, int format) {
        return map == null ? Collections.emptyList() : sizeList(map.getOutputSizes(format));
    }

    /**
     * Copies the array before sorting so the caller's order is untouched, then orders by area,
     * largest first; width is widened to long so the product cannot overflow int. Example:
     * 1920x1080 (2,073,600) comes before 1280x720 (921,600).
     */
    private static List<Size> sizeList(Size[] input) {
        if (input == null) return Collections.emptyList();
        List<Size> result = new ArrayList<>(Arrays.asList(input));
        result.sort((left, right) -> Long.compare(
                (long) right.getWidth() * right.getHeight(),
                (long) left.getWidth() * left.getHeight()));
        return result;
    }

    /**
     * Boxes each float in order; null becomes an empty list.
     */
    private static List<Float> floatList(float[] input) {
        if (input == null) return Collections.emptyList();
        List<Float> result = new ArrayList<>();
        for (float item : input) result.add(item);
        return result;
    }

    /**
     * Linear scan; an empty array always yields false.
     */
    private static boolean contains(int[] values, int target) {
        for (int value : values) if (value == target) return true;
        return false;
    }

    /**
     * Unboxes with a fallback so an absent Integer key does not throw on auto-unboxing.
     */
    private static int value(Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    private static int[] value(int[] value, int[] fallback) {
        return value != null ? value : fallback;
    }
}
