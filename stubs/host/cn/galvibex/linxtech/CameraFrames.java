/*
 * Stand-in for the camera's captured frames, which Robolectric does not play: Robolectric shadows
 * for tests and tries. A still capture whose request targets an ImageReader hands that reader, through
 * its own listener, the next JPEG that a test or try gave with give(), so ProCameraActivity's capture
 * code runs unchanged. StandInImage is the plain Image these shadows (and EncoderInput) hand out.
 */
package cn.galvibex.linxtech;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

public final class CameraFrames {
    private static final Deque<byte[]> JPEGS = new ArrayDeque<>();
    private static final List<ImageReader> READERS = new ArrayList<>();
    /** The request of the last capture, for tests to read. */
    public static volatile CaptureRequest lastCapture;

    private CameraFrames() {}

    /** The JPEGs the next still captures deliver, in order. */
    public static synchronized void give(byte[]... jpegs) {
        for (byte[] jpeg : jpegs) JPEGS.add(jpeg);
    }

    private static synchronized byte[] next() {
        return JPEGS.poll();
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private final Deque<Image> ready = new ArrayDeque<>();

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
            synchronized (CameraFrames.class) {
                READERS.add(reader);
            }
        }

        @Implementation
        protected Image acquireNextImage() {
            return ready.poll();
        }

        void deliver(byte[] jpeg) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(jpeg.length);
            buffer.put(jpeg).flip();
            ready.add(new StandInImage(reader.getImageFormat(), reader.getWidth(), reader.getHeight(),
                    new StandInImage.Plane(buffer, 0, 0)));
            // A null handler throws here, whereas Android's ImageReader delivers on the calling
            // thread's looper instead.
            if (listener != null) handler.post(() -> listener.onImageAvailable(reader));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * The callback and handler are ignored and 1 is returned for every capture. Android
         * instead reports each capture to the callback and returns a unique sequence id.
         */
        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastCapture = request;
            for (Surface target : request.getTargets()) {
                synchronized (CameraFrames.class) {
                    for (ImageReader reader : READERS) {
                        if (reader.getSurface() != target) continue;
                        byte[] jpeg = next();
                        if (jpeg != null) ((Reader) Shadow.extract(reader)).deliver(jpeg);
                    }
                }
            }
            return 1;
        }
    }

    /** A plain Image over the given planes. */
    public static final class StandInImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final Image.Plane[] planes;

        public StandInImage(int format, int width, int height, Image.Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Image.Plane[] getPlanes() { return planes; }
        /**
         * close does nothing here, unlike Android's Image, whose planes cannot be used after
         * close.
         */
        @Override public void close() { }

        public static final class Plane extends Image.Plane {
            private final ByteBuffer buffer;
            private final int rowStride;
            private final int pixelStride;

            public Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
                this.buffer = buffer;
                this.rowStride = rowStride;
                this.pixelStride = pixelStride;
            }

            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        }
    }
}
