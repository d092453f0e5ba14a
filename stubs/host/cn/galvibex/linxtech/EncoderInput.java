/*
 * Stand-in for the video encoder's input images, which Robolectric's MediaCodec does not give: a
 * Robolectric shadow for tests and tries. The AVC encoder hands out YUV 420 input images (planar,
 * over its own input buffer) that OrbitVideoEncoder fills; Robolectric's codec then passes each frame
 * on as an output buffer after the output format, and its MediaMuxer writes them to the file. It is
 * no H.264 encoder: the file's samples are the raw frames.
 */
package cn.galvibex.linxtech;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class EncoderInput extends ShadowMediaCodec {
    private static final int SIZE = 720;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Input buffers big enough for one 720x720 YUV 420 frame; the output is the frame itself.
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(SIZE * SIZE * 3 / 2, SIZE * SIZE * 3 / 2,
                (input, output) -> output.put(input)));
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        if (!input) return null;
        ByteBuffer buffer = getBuffer(true, index);
        int luma = SIZE * SIZE;
        return new CameraFrames.StandInImage(ImageFormat.YUV_420_888, SIZE, SIZE,
                new CameraFrames.StandInImage.Plane(slice(buffer, 0, luma), SIZE, 1),
                new CameraFrames.StandInImage.Plane(slice(buffer, luma, luma / 4), SIZE / 2, 1),
                new CameraFrames.StandInImage.Plane(slice(buffer, luma * 5 / 4, luma / 4), SIZE / 2, 1));
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.clear().position(offset).limit(offset + length);
        return copy.slice();
    }
}
