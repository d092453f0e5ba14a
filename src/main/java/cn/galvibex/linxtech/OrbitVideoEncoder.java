/*
 * Turns a list of bitmaps into a looping square H.264 MP4: each picture is center-cropped and
 * scaled to 720 by 720, converted to YUV 4:2:0 and queued into a MediaCodec encoder several times
 * in a row. After each input the encoder output is drained without waiting into a MediaMuxer,
 * which gets its track and starts on the first format change. An end-of-stream buffer then forces
 * a blocking drain until the last frame is written, and once both exist the codec and muxer are
 * released whatever happens.
 */
package cn.galvibex.linxtech;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

final class OrbitVideoEncoder {
  private static final int SIZE = 720;
  private static final int FPS = 30;
  /**
   * Each picture fills 5 frames, 1/6 s at 30 fps, and the whole list plays 3 times, so 8 pictures
   * give 120 frames, 4 seconds.
   */
  private static final int HOLD_FRAMES = 5;
  private static final int LOOPS = 3;

  private OrbitVideoEncoder() {}

  static File encode(List<Bitmap> frames, File output) throws Exception {
    // An empty list is rejected before any codec is created.
    if (frames == null || frames.isEmpty()) throw new IllegalArgumentException("没有空间环视画面");
    MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, SIZE, SIZE);
    // Flexible YUV lets the codec choose its plane layout; fillYuv reads the strides from each
    // Image instead of assuming one.
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 4_500_000);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
    // One key frame per second.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    MediaMuxer muxer;
    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    } catch (Exception error) {
      // The finally below is not reached yet, so the codec is released here.
      codec.release();
      throw error;
    }
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    int total = 0;
    int track = -1;
    boolean muxerStarted = false;
    try {
      for (int loop = 0; loop < LOOPS; loop += 1) {
        for (Bitmap source : frames) {
          // Converted once per picture and reused for all of its held frames.
          Bitmap frame = square(source);
          for (int repeat = 0; repeat < HOLD_FRAMES; repeat += 1) {
            int input = awaitInput(codec);
            Image image = codec.getInputImage(input);
            if (image == null) throw new IllegalStateException("编码器不支持当前 YUV 输入");
            fillYuv(image, frame);
            // Timestamps come from the running frame count, so frame 30 is at 1,000,000 µs; the
            // size is a full 720x720 4:2:0 frame, 777,600 bytes.
            codec.queueInputBuffer(input, 0, SIZE * SIZE * 3 / 2, total * 1_000_000L / FPS, 0);
            total += 1;
            // Draining after every input frees output buffers so awaitInput does not stall; track
            // and started come back through the returned array.
            int[] writer = drain(codec, muxer, info, track, muxerStarted, false);
            track = writer[0];
            muxerStarted = writer[1] != 0;
          }
          // square can return the caller's own bitmap, which must not be recycled here.
          if (frame != source) frame.recycle();
        }
      }
      int input = awaitInput(codec);
      // The end-of-stream marker carries no data and takes the next timestamp.
      codec.queueInputBuffer(input, 0, 0, total * 1_000_000L / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      int[] writer = drain(codec, muxer, info, track, muxerStarted, true);
      track = writer[0];
      muxerStarted = writer[1] != 0;
      // Without a format change the muxer never started and stop would fail, so this is reported
      // instead.
      if (!muxerStarted) throw new IllegalStateException("编码器没有产生视频格式");
      muxer.stop();
    } finally {
      // stop may throw after an error, and release must still run for both codec and muxer.
      try { codec.stop(); } catch (Exception ignored) {}
      codec.release();
      try { muxer.release(); } catch (Exception ignored) {}
    }
    return output;
  }

  private static int awaitInput(MediaCodec codec) throws InterruptedException {
    // Waits at most 200 polls of 10 ms, about 2 seconds, before giving up.
    for (int i = 0; i < 200; i += 1) {
      int index = codec.dequeueInputBuffer(10_000);
      if (index >= 0) return index;
    }
    throw new IllegalStateException("编码器输入超时");
  }

  private static int[] drain(MediaCodec codec, MediaMuxer muxer, MediaCodec.BufferInfo info, int track, boolean started, boolean endOfStream) {
    while (true) {
      // Before end of stream it never blocks and returns on the first empty poll; at the end it
      // waits 10 ms per poll and loops until the buffer flagged as last.
      int index = codec.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream) return new int[] {track, started ? 1 : 0};
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        if (!started) {
          // The track can be added only once the codec reports its real output format, and samples
          // can be written only after start.
          track = muxer.addTrack(codec.getOutputFormat());
          muxer.start();
          started = true;
        }
      } else if (index >= 0) {
        ByteBuffer buffer = codec.getOutputBuffer(index);
        // Codec config data is skipped because the muxer already has it from the output format;
        // empty buffers are skipped too.
        if (buffer != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
          buffer.position(info.offset);
          buffer.limit(info.offset + info.size);
          muxer.writeSampleData(track, buffer, info);
        }
        boolean done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        codec.releaseOutputBuffer(index, false);
        if (done) return new int[] {track, started ? 1 : 0};
      }
    }
  }

  private static Bitmap square(Bitmap source) {
    int size = Math.min(source.getWidth(), source.getHeight());
    // Crops the centered square of the shorter side: a 1280x720 source keeps columns 280 to 999.
    Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
    // A 720-wide crop is already 720x720, so no scaling is needed.
    if (cropped.getWidth() == SIZE) return cropped;
    Bitmap scaled = Bitmap.createScaledBitmap(cropped, SIZE, SIZE, true);
    // createBitmap may hand back the caller's own bitmap, which must stay usable
    if (scaled != cropped && cropped != source) cropped.recycle();
    return scaled;
  }

  private static void fillYuv(Image image, Bitmap bitmap) {
    int[] pixels = new int[SIZE * SIZE];
    bitmap.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
    Image.Plane yPlane = image.getPlanes()[0];
    Image.Plane uPlane = image.getPlanes()[1];
    Image.Plane vPlane = image.getPlanes()[2];
    ByteBuffer yBuffer = yPlane.getBuffer();
    ByteBuffer uBuffer = uPlane.getBuffer();
    ByteBuffer vBuffer = vPlane.getBuffer();
    int yRow = yPlane.getRowStride();
    int yPixel = yPlane.getPixelStride();
    int uRow = uPlane.getRowStride();
    int uPixel = uPlane.getPixelStride();
    int vRow = vPlane.getRowStride();
    int vPixel = vPlane.getPixelStride();
    for (int y = 0; y < SIZE; y += 1) {
      for (int x = 0; x < SIZE; x += 1) {
        int color = pixels[y * SIZE + x];
        float red = (color >> 16) & 255;
        float green = (color >> 8) & 255;
        float blue = color & 255;
        // BT.601 limited-range conversion: white (255,255,255) gives 0.859 × 255 = 219, plus 16 =
        // 235.
        yBuffer.put(y * yRow + x * yPixel, (byte) clamp((int) (0.257f * red + 0.504f * green + 0.098f * blue) + 16));
        // Chroma is taken once per 2x2 block from its top-left pixel: pixel (5,3) is skipped and
        // (4,2) writes chroma cell (2,1).
        if ((x & 1) == 0 && (y & 1) == 0) {
          int u = clamp((int) (-0.148f * red - 0.291f * green + 0.439f * blue) + 128);
          int v = clamp((int) (0.439f * red - 0.368f * green - 0.071f * blue) + 128);
          // Row and pixel strides from each plane place every sample, so planar and interleaved
          // chroma layouts go through the same code.
          uBuffer.put((y / 2) * uRow + (x / 2) * uPixel, (byte) u);
          vBuffer.put((y / 2) * vRow + (x / 2) * vPixel, (byte) v);
        }
      }
    }
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}
