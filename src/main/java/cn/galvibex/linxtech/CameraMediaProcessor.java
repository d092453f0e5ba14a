/*
 * Turns camera JPEG bytes or a content Uri into an upright Bitmap, crops and shrinks it, applies
 * filters and an optional watermark, and writes photos and videos into the MediaStore gallery or
 * to a given Uri. decodeUri buffers the whole stream and hands the bytes to decodeJpeg, which
 * rotates by the EXIF orientation. cropToRatio, downscale and decorate recycle their input
 * whenever they produce a new bitmap, so callers must keep only the returned bitmap. decorate
 * draws through drawWatermark, and saveNew and saveVideo insert a gallery row first and delete it
 * again if writing fails.
 */
package cn.galvibex.linxtech;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class CameraMediaProcessor {
    private CameraMediaProcessor() {
    }

    /**
     * The order of constants matters because fromIndex maps a stored integer to a constant by
     * position, so reordering or inserting values changes what saved indexes mean.
     */
    enum WatermarkStyle {
        OFF("关闭"),
        PURE("纯 Logo"),
        FRAME("白框 Logo"),
        DETAILS("Logo + 设备参数"),
        LOCATION("Logo + 参数 + 地址");

        final String label;

        WatermarkStyle(String label) {
            this.label = label;
        }

        boolean enabled() {
            return this != OFF;
        }

        /**
         * Out-of-range indexes are clamped instead of throwing: -3 gives OFF and 99 gives
         * LOCATION, the last of the five values.
         */
        static WatermarkStyle fromIndex(int index) {
            WatermarkStyle[] values = values();
            return values[Math.max(0, Math.min(values.length - 1, index))];
        }
    }

    static Bitmap decodeJpeg(byte[] bytes) throws Exception {
        // A null result means the bytes are not a decodable image; the EXIF read below needs the
        // same bytes again, which is why they arrive as an array.
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (source == null) {
            throw new IllegalArgumentException("无法读取照片");
        }
        int rotation;
        // Only the three pure rotation orientations are honoured; mirrored or transposed EXIF
        // values and any metadata read failure fall to rotation 0, and the photo is returned as
        // decoded.
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            );
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                    break;
            }
        } catch (Exception ignored) {
            rotation = 0;
        }
        if (rotation == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Rotating by 90 or 270 swaps the dimensions, e.g. 4000x3000 becomes 3000x4000; the true
        // flag filters pixels while resampling.
        Bitmap rotated = Bitmap.createBitmap(
            source,
            0,
            0,
            source.getWidth(),
            source.getHeight(),
            matrix,
            true
        );
        // createBitmap may hand back the same object, which must then not be recycled.
        if (rotated != source) source.recycle();
        return rotated;
    }

    static Bitmap decodeUri(Context context, Uri uri) throws Exception {
        // The whole stream is held in memory because decodeJpeg reads the bytes twice, once for
        // pixels and once for EXIF.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // A provider that yields no stream is reported the same way as an undecodable image.
            if (input == null) {
                throw new IllegalArgumentException("无法读取照片");
            }
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        }
        return decodeJpeg(bytes);
    }

    /**
     * Centre-crops to a width/height ratio; a null bitmap or a ratio of zero or less is passed
     * through untouched.
     */
    static Bitmap cropToRatio(Bitmap source, float ratio) {
        if (source == null || ratio <= 0f) return source;
        int width = source.getWidth();
        int height = source.getHeight();
        float currentRatio = width / (float) height;
        // Ratios within 0.01 of each other count as equal, so near matches skip the copy instead
        // of trimming a pixel or two.
        if (Math.abs(currentRatio - ratio) < 0.01f) return source;

        int targetWidth = width;
        int targetHeight = height;
        // Too wide keeps the height and trims the width, e.g. 4000x3000 (1.333) at ratio 1 gives
        // targetWidth 3000 and x 500; too tall keeps the width and trims the height.
        if (currentRatio > ratio) {
            targetWidth = Math.round(height * ratio);
        } else {
            targetHeight = Math.round(width / ratio);
        }
        int x = Math.max(0, (width - targetWidth) / 2);
        int y = Math.max(0, (height - targetHeight) / 2);
        Bitmap cropped = Bitmap.createBitmap(source, x, y, targetWidth, targetHeight);
        if (cropped != source) source.recycle();
        return cropped;
    }

    static Bitmap downscale(Bitmap source, int maxWidth) {
        // Only shrinks: images at or below maxWidth come back unchanged. Height keeps the aspect,
        // e.g. 4000x3000 with maxWidth 1600 gives 1200, and is never below 1.
        if (source == null || source.getWidth() <= maxWidth) return source;
        int targetHeight = Math.max(
            1,
            Math.round((float) (source.getHeight() * maxWidth) / source.getWidth())
        );
        Bitmap scaled = Bitmap.createScaledBitmap(source, maxWidth, targetHeight, true);
        if (scaled != source) source.recycle();
        return scaled;
    }

    /**
     * Applies the filters and then the watermark; the input and each intermediate bitmap are
     * recycled once replaced, so only the returned bitmap may be used afterwards.
     */
    static Bitmap decorate(
        Context context,
        Bitmap source,
        CameraFilters filters,
        WatermarkStyle watermarkStyle,
        String deviceInfo,
        String location
    ) {
        Bitmap output = filters.apply(source);
        if (output != source) source.recycle();
        if (watermarkStyle == null || !watermarkStyle.enabled()) return output;

        // Drawing needs a mutable bitmap; if the copy fails, the filtered image is returned
        // without a watermark.
        Bitmap mutable = output.copy(Bitmap.Config.ARGB_8888, true);
        if (mutable == null) return output;
        if (mutable != output) output.recycle();

        // Both logo resources are decoded on every call and recycled as soon as drawing ends.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark_logo);
        Bitmap fallbackLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.brand_icon);
        Canvas canvas = new Canvas(mutable);
        drawWatermark(
            canvas,
            mutable.getWidth(),
            mutable.getHeight(),
            watermarkStyle,
            deviceInfo,
            location,
            logo,
            fallbackLogo
        );
        if (logo != null) logo.recycle();
        if (fallbackLogo != null) fallbackLogo.recycle();
        return mutable;
    }

    /**
     * Sizes are in image pixels, scaled to the image width with fixed floors for small images.
     * PURE and FRAME put a logo in the bottom-right corner, while DETAILS and LOCATION put a logo
     * bottom-left with text beside it.
     */
    static void drawWatermark(
        Canvas canvas,
        int width,
        int height,
        WatermarkStyle watermarkStyle,
        String deviceInfo,
        String location,
        Bitmap logo,
        Bitmap fallbackLogo
    ) {
        if (watermarkStyle == null || !watermarkStyle.enabled()) return;
        // The margin is 2.8% of the width with a 16 px floor, e.g. 112 for a 4000 px wide photo.
        float edge = Math.max(16f, width * 0.028f);
        if (watermarkStyle == WatermarkStyle.PURE || watermarkStyle == WatermarkStyle.FRAME) {
            // Without a logo these two styles draw nothing.
            if (logo == null) return;
            // Logo width is 8.5% of the image width (at least 52); height follows the logo's
            // aspect, and the divisor is floored at 1 to avoid dividing by zero.
            float logoWidth = Math.max(52f, width * 0.085f);
            float logoHeight = logoWidth * logo.getHeight()
                / Math.max(1f, logo.getWidth());
            float left = width - logoWidth - edge;
            float top = height - logoHeight - edge;
            Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            logoPaint.setAlpha(220);
            canvas.drawBitmap(
                logo,
                null,
                new RectF(left, top, left + logoWidth, top + logoHeight),
                logoPaint
            );
            if (watermarkStyle == WatermarkStyle.FRAME) {
                Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                framePaint.setStyle(Paint.Style.STROKE);
                framePaint.setStrokeWidth(Math.max(2f, width * 0.002f));
                framePaint.setColor(Color.argb(228, 255, 255, 255));
                // The frame is padded by pad on every side and uses pad as its corner radius, so
                // it surrounds the logo with a gap.
                float pad = Math.max(8f, width * 0.012f);
                canvas.drawRoundRect(
                    left - pad,
                    top - pad,
                    left + logoWidth + pad,
                    top + logoHeight + pad,
                    pad,
                    pad,
                    framePaint
                );
            }
            return;
        }

        // For a 4000 px wide image: text 64, logo 240 wide, line height about 85.8.
        float textSize = Math.max(18f, width * 0.016f);
        float logoWidth = Math.max(46f, width * 0.06f);
        float logoHeight = 0f;
        if (logo != null) {
            logoHeight = logoWidth * logo.getHeight()
                / Math.max(1f, logo.getWidth());
        }
        float lineHeight = textSize * 1.34f;
        // The block always reserves room for two text lines
        float blockHeight = Math.max(logoHeight, lineHeight * 2f);
        // The block is anchored to the bottom margin, and the logo's top lines up with the block's
        // top.
        float top = height - blockHeight - edge;
        // Text starts after the logo plus a gap of 0.65 margins, or at the margin when there is no
        // logo.
        float textX = logo != null ? edge + logoWidth + edge * 0.65f : edge;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setColor(Color.argb(225, 255, 255, 255));
        textPaint.setShadowLayer(
            Math.max(2f, width * 0.0015f),
            0,
            Math.max(1f, width * 0.001f),
            Color.argb(180, 0, 0, 0)
        );
        textPaint.setTextSize(textSize);

        if (logo != null) {
            Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            logoPaint.setAlpha(218);
            canvas.drawBitmap(
                logo,
                null,
                new RectF(edge, top, edge + logoWidth, top + logoHeight),
                logoPaint
            );
        }

        // Lines are laid out upward from the bottom baseline: in LOCATION style with an address,
        // the info line moves up one line so the address can sit on the baseline.
        float baseline = height - edge;
        String info = deviceInfo == null ? "" : deviceInfo.trim();
        String address = location == null ? "" : location.trim();
        float y = baseline;
        if (watermarkStyle == WatermarkStyle.LOCATION && !address.isEmpty()) {
            y -= lineHeight;
        }
        if (!info.isEmpty()) {
            canvas.drawText(info, textX, y, textPaint);
            // After info is drawn, y is back at the baseline; when info is empty, the address is
            // instead drawn one line above the baseline.
            y += lineHeight;
        }
        if (watermarkStyle == WatermarkStyle.LOCATION && !address.isEmpty()) {
            // The address uses a smaller size, 1.4% of the width with a 16 floor.
            textPaint.setTextSize(Math.max(16f, width * 0.014f));
            canvas.drawText(address, textX, y, textPaint);
        }
    }

    /**
     * file: Uris are written straight through a File; any other scheme goes through the content
     * resolver in mode rwt, which truncates existing content before writing.
     */
    static void saveToUri(Context context, Uri target, Bitmap bitmap, int quality) throws Exception {
        if ("file".equals(target.getScheme()) && target.getPath() != null) {
            File file = new File(target.getPath());
            try (OutputStream output = new FileOutputStream(file)) {
                // compress reports encoding failure by returning false, so it is turned into an
                // exception here.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    throw new IllegalStateException("照片编码失败");
                }
            }
            return;
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(target, "rwt")) {
            if (output == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                throw new IllegalStateException("照片保存失败");
            }
        }
    }

    /**
     * Creates a MediaStore image row named name, then fills it through saveToUri at JPEG quality
     * 95.
     */
    static Uri saveNew(Context context, Bitmap bitmap, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY exist only from Android Q; older releases use
        // the legacy external collection with no folder set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LinxTech");
        }
        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri uri = context.getContentResolver().insert(collection, values);
        if (uri == null) {
            throw new IllegalStateException("无法创建相册文件");
        }
        try {
            saveToUri(context, uri, bitmap, 95);
        } catch (Exception error) {
            // The row holds no photo, so it leaves the gallery.
            context.getContentResolver().delete(uri, null, null);
            throw error;
        }
        return uri;
    }

    /**
     * Copies a finished video file into a new MediaStore video row; the source file is left where
     * it is.
     */
    static Uri saveVideo(Context context, File source, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/LinxTech");
        }
        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri uri = context.getContentResolver().insert(collection, values);
        if (uri == null) throw new IllegalStateException("无法创建视频文件");
        // Copies in 32 KB chunks, so the video is never held in memory as a whole.
        try (InputStream input = new FileInputStream(source);
             OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IllegalStateException("无法写入视频");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (Exception error) {
            // A partly copied video leaves the gallery.
            context.getContentResolver().delete(uri, null, null);
            throw error;
        }
        return uri;
    }
}
