/*
 * Builds one panorama bitmap from an ordered list of frames with OpenCV. stitch scales every frame
 * to a common height through prepare, then walks the frames in order: homography matches each
 * frame with ORB features against the last frame that was placed, and the running placement matrix
 * chains that match into the result. place then warps the result and the new frame onto an
 * enlarged canvas and blends their overlap. When OpenCV cannot load, when no frame after the first
 * is placed, or when anything throws, fallback lays the frames out as an overlapping strip
 * instead.
 */
package cn.galvibex.linxtech;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;

final class PanoramaStitcher {
    /**
     * Upper limit on ORB keypoints detected per frame.
     */
    private static final int FEATURES = 2200;
    /**
     * Every frame is rescaled to this pixel height, keeping its aspect ratio, before matching.
     */
    private static final int TARGET_HEIGHT = 1100;

    private PanoramaStitcher() {}

    /**
     * Each frame is placed onto the growing result using its homography to the previous placed
     * frame, carried on by where that frame lies in the result. Frames that fail matching or
     * placement are skipped. Any exception falls back to a plain side-by-side strip.
     */
    static Bitmap stitch(List<Bitmap> frames) {
        if (frames == null || frames.isEmpty()) throw new IllegalArgumentException("没有全景画面");
        // Without the native library no Mat can be made, so the strip is built from the bitmaps
        // alone.
        if (!OpenCVLoader.initLocal()) return fallback(frames);
        List<Mat> mats = new ArrayList<>();
        try {
            for (Bitmap frame : frames) mats.add(prepare(frame));
            // The result is a clone, so releasing it later never frees the first frame's Mat,
            // which previous still uses and the finally block releases.
            Mat result = mats.get(0).clone();
            Mat previous = mats.get(0);
            // Maps the previous placed frame into the result; the first frame is the result.
            Mat placement = Mat.eye(3, 3, CvType.CV_64F);
            int success = 0;
            for (int index = 1; index < mats.size(); index++) {
                Mat current = mats.get(index);
                // The homography maps current's pixels into previous's pixels. previous advances
                // only on success, so a skipped frame leaves the next one matched against the last
                // placed frame.
                Mat homography = homography(previous, current);
                if (homography.empty()) continue;
                Mat toResult = new Mat();
                // placement × homography carries current into previous and then into the result.
                Core.gemm(placement, homography, 1, new Mat(), 0, toResult);
                homography.release();
                // place may shift the canvas and rewrites toResult with that shift, which is why
                // toResult becomes the next placement.
                Mat stitched = place(result, current, toResult);
                // null means the canvas would be empty or too large; the frame is skipped and
                // placement stays as it was.
                if (stitched == null) {
                    toResult.release();
                    continue;
                }
                result.release();
                result = stitched;
                previous = current;
                placement.release();
                placement = toResult;
                success++;
            }
            // With a single frame the loop never runs, so this throws too; the catch below turns
            // it into the fallback strip.
            if (success == 0) throw new IllegalStateException("全景特征不足");
            // ARGB_8888 matches the four-channel RGBA Mat that bitmapToMat produces.
            Bitmap output = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, output);
            result.release();
            return output;
        } catch (Exception ignored) {
            return fallback(frames);
        } finally {
            // previous and current always point into mats, so these releases cover them as well.
            for (Mat mat : mats) mat.release();
        }
    }

    private static Mat prepare(Bitmap bitmap) {
        // Example: a 4000x3000 frame becomes 4000 × 1100 / 3000 = 1466.67, rounded to 1467 wide;
        // the floor of 1 covers very narrow frames.
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) TARGET_HEIGHT / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, TARGET_HEIGHT, true);
        Mat mat = new Mat();
        Utils.bitmapToMat(scaled, mat);
        // createScaledBitmap can return the input itself, so only a real copy is recycled and the
        // caller's bitmap stays usable.
        if (scaled != bitmap) scaled.recycle();
        return mat;
    }

    /**
     * Estimates the homography that maps right's pixels onto left's; an empty Mat signals too few
     * features or matches, and stitch skips the frame.
     */
    private static Mat homography(Mat left, Mat right) {
        Mat leftGray = new Mat();
        Mat rightGray = new Mat();
        Imgproc.cvtColor(left, leftGray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.cvtColor(right, rightGray, Imgproc.COLOR_RGBA2GRAY);
        ORB orb = ORB.create(FEATURES);
        MatOfKeyPoint leftPoints = new MatOfKeyPoint();
        MatOfKeyPoint rightPoints = new MatOfKeyPoint();
        Mat leftDescriptors = new Mat();
        Mat rightDescriptors = new Mat();
        orb.detectAndCompute(leftGray, new Mat(), leftPoints, leftDescriptors);
        orb.detectAndCompute(rightGray, new Mat(), rightPoints, rightDescriptors);
        leftGray.release();
        rightGray.release();
        if (leftDescriptors.empty() || rightDescriptors.empty()) return new Mat();
        // Hamming distance suits ORB's binary descriptors; cross-checking stays off because the
        // ratio test needs two neighbours per query.
        BFMatcher matcher = BFMatcher.create(Core.NORM_HAMMING, false);
        List<MatOfDMatch> candidates = new ArrayList<>();
        matcher.knnMatch(leftDescriptors, rightDescriptors, candidates, 2);
        leftDescriptors.release();
        rightDescriptors.release();
        // Ratio test: keep a match only if it is clearly better than the runner-up.
        List<DMatch> good = new ArrayList<>();
        for (MatOfDMatch match : candidates) {
            DMatch[] pair = match.toArray();
            // Example: best 30 and runner-up 40 gives 30 < 30.4, so it is kept; with a runner-up
            // of 39 the limit is 29.64 and the match is dropped.
            if (pair.length >= 2 && pair[0].distance < pair[1].distance * 0.76f) good.add(pair[0]);
        }
        // findHomography needs at least four pairs; ten leaves RANSAC room to reject outliers.
        if (good.size() < 10) return new Mat();
        KeyPoint[] sourcePoints = leftPoints.toArray();
        KeyPoint[] destinationPoints = rightPoints.toArray();
        Point[] source = new Point[good.size()];
        Point[] destination = new Point[good.size()];
        for (int index = 0; index < good.size(); index++) {
            // left's descriptors were the query, so queryIdx indexes left's keypoints and trainIdx
            // indexes right's. Taking the source from right makes the homography run right to
            // left.
            source[index] = destinationPoints[good.get(index).trainIdx].pt;
            destination[index] = sourcePoints[good.get(index).queryIdx].pt;
        }
        // Points farther than 2.5 pixels from the fitted model count as outliers; an empty result
        // from a failed fit is skipped by stitch like the other failures.
        return Calib3d.findHomography(new MatOfPoint2f(source), new MatOfPoint2f(destination),
                Calib3d.RANSAC, 2.5);
    }

    /**
     * Warps right onto left's pixel grid, grows the canvas to hold both, and overwrites
     * homographyToLeft with the matrix that maps right onto that canvas.
     */
    private static Mat place(Mat left, Mat right, Mat homographyToLeft) {
        Point[] corners = new Point[]{new Point(0, 0), new Point(right.cols(), 0),
                new Point(right.cols(), right.rows()), new Point(0, right.rows())};
        MatOfPoint2f transformedCorners = new MatOfPoint2f();
        Core.perspectiveTransform(new MatOfPoint2f(corners), transformedCorners, homographyToLeft);
        Point[] projected = transformedCorners.toArray();
        // Bounds start from left's full rectangle, so left always fits. Example: left 1500x1100
        // with right's corners spanning x 1200 to 2700 and y -40 to 1120 gives a 2700x1160 canvas
        // shifted 40 down.
        double minX = 0, minY = 0, maxX = left.cols(), maxY = left.rows();
        for (Point point : projected) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        int width = (int) Math.ceil(maxX - minX);
        int height = (int) Math.ceil(maxY - minY);
        // The 36-million-pixel cap stops a runaway homography from requesting a huge canvas.
        if (width <= 0 || height <= 0 || (long) width * height > 36_000_000L) return null;
        Mat translation = new Mat(3, 3, CvType.CV_64F);
        // Row-major translation by (-minX, -minY); both minimums are at most 0, so content only
        // moves right and down.
        translation.put(0, 0, 1, 0, -minX, 0, 1, -minY, 0, 0, 1);
        Mat combined = new Mat();
        Core.gemm(translation, homographyToLeft, 1, new Mat(), 0, combined);
        // The caller's homography now maps the right image onto the returned canvas.
        combined.copyTo(homographyToLeft);
        Size size = new Size(width, height);
        Mat warpedLeft = new Mat();
        Mat warpedRight = new Mat();
        Imgproc.warpPerspective(left, warpedLeft, translation, size);
        Imgproc.warpPerspective(right, warpedRight, combined, size, Imgproc.INTER_LINEAR,
                Core.BORDER_CONSTANT, new Scalar(0, 0, 0, 0));
        Mat leftMask = new Mat(left.rows(), left.cols(), CvType.CV_8UC1, new Scalar(255));
        Mat rightMask = new Mat(right.rows(), right.cols(), CvType.CV_8UC1, new Scalar(255));
        Mat warpedLeftMask = new Mat();
        Mat warpedRightMask = new Mat();
        // Solid 255 masks warped like their images mark which canvas pixels each image covers.
        Imgproc.warpPerspective(leftMask, warpedLeftMask, translation, size);
        Imgproc.warpPerspective(rightMask, warpedRightMask, combined, size);
        Mat overlap = new Mat();
        Core.bitwise_and(warpedLeftMask, warpedRightMask, overlap);
        Mat canvas = warpedLeft.clone();
        // right overwrites left wherever it lands, then the overlap is replaced by the blend.
        warpedRight.copyTo(canvas, warpedRightMask);
        // Where both images cover the canvas, use an even blend of the two.
        Mat blended = new Mat();
        // Equal weights average the two images, so channel values 200 and 100 become 150.
        Core.addWeighted(warpedLeft, 0.5, warpedRight, 0.5, 0, blended);
        blended.copyTo(canvas, overlap);
        // combined was already copied into the caller's matrix, so releasing it here is harmless.
        for (Mat mat : new Mat[]{translation, combined, warpedLeft, warpedRight, leftMask, rightMask,
                warpedLeftMask, warpedRightMask, overlap, blended}) mat.release();
        return canvas;
    }

    private static Bitmap fallback(List<Bitmap> frames) {
        // Frames are scaled to one height, capped at 1400, and advance by 78% of their width; the
        // last is drawn whole. Three 1000-wide frames give 2 x 780 + 1000 = 2560.
        int height = Math.min(1400, frames.get(0).getHeight());
        List<Bitmap> normalized = new ArrayList<>();
        int width = 0;
        for (Bitmap frame : frames) {
            int scaledWidth = Math.max(1, Math.round(frame.getWidth() * (float) height / frame.getHeight()));
            normalized.add(Bitmap.createScaledBitmap(frame, scaledWidth, height, true));
            // Only 78% of each frame counts toward the width, because the next frame is drawn over
            // the rest.
            width += Math.max(1, Math.round(scaledWidth * 0.78f));
        }
        Bitmap last = normalized.get(normalized.size() - 1);
        // Adds back the last frame's remaining 22%, using the same rounding, so it shows in full.
        width += last.getWidth() - Math.max(1, Math.round(last.getWidth() * 0.78f));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float x = 0f;
        for (Bitmap bitmap : normalized) {
            canvas.drawBitmap(bitmap, x, 0f, null);
            // Each frame starts at the previous step, so later frames cover the right 22% of
            // earlier ones.
            x += Math.round(bitmap.getWidth() * 0.78f);
            // createScaledBitmap returns a frame itself when its size already matches; only copies
            // are recycled.
            if (!frames.contains(bitmap)) bitmap.recycle();
        }
        return output;
    }
}
