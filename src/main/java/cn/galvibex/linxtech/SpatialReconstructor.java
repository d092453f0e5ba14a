/*
 * Builds a colored point cloud from an ordered list of at least four photos. Each bitmap is scaled
 * to 720 pixels wide and given ORB features and an assumed pinhole camera matrix. Neighbouring
 * frames are then matched. When a pair passes the essential-matrix, pose, motion and projection
 * checks, its inliers are triangulated. They are moved into a shared world frame by a pose chained
 * across accepted pairs, then deduplicated into a voxel-keyed map with colors sampled from the
 * second frame. The cloud is finally centered, scaled and written as text, or an exception
 * explains why too few pairs or points were obtained.
 */
package cn.galvibex.linxtech;

import android.graphics.Bitmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;

/**
 * 多视角单目重建：ORB 特征 + 本质矩阵 + 增量三角化，输出归一化的彩色点云。
 */
final class SpatialReconstructor {
    /**
     * Every frame is resized to exactly this width, up or down, so pixel coordinates, the
     * principal point and fx all refer to a 720-pixel-wide image.
     */
    private static final int MAX_WIDTH = 720;
    /**
     * Upper bound on ORB keypoints detected per frame.
     */
    private static final int FEATURES = 1800;
    /**
     * Edge length of the cubic cells used to deduplicate world points, and only the first point
     * added to a cell is kept. recoverPose yields unit-length translations, so this size is
     * relative to that chained scale, not to meters.
     */
    private static final double VOXEL = 0.012d;


    /**
     * Handed back to the caller: the written file, the number of distinct voxels written, and the
     * count of neighbouring pairs that contributed points.
     */
    static final class Result {
        final File file;
        final int points;
        final int pairs;
        Result(File file, int points, int pairs) { this.file = file; this.points = points; this.pairs = pairs; }
    }

    private SpatialReconstructor() { }

    /**
     * Frames are processed in list order, so only consecutive images are matched. pose holds the
     * accumulated camera transform and advances only when a pair is accepted; a skipped pair
     * leaves it unchanged, so the next pair's points are placed with the pose last reached.
     */
    static Result reconstruct(List<Bitmap> bitmaps, File output) throws Exception {
        // OpenCV native code must be loaded before any Mat is created, including those made in
        // prepare.
        if (!OpenCVLoader.initLocal()) throw new IllegalStateException("OpenCV 本地引擎初始化失败");
        if (bitmaps == null || bitmaps.size() < 4) throw new IllegalArgumentException("至少需要 4 个空间视角");

        List<Frame> frames = new ArrayList<>();
        // All frames are prepared up front, and each keeps its RGBA Mat so colors can be sampled
        // later.
        for (Bitmap b : bitmaps) frames.add(prepare(b));

        // Keys are rounded voxel indices "x:y:z" of the world position, so the map size equals the
        // number of occupied cells.
        Map<String, Point3> cloud = new HashMap<>();
        Pose pose = Pose.identity();
        // pairs counts accepted pairs. rejectedPairs counts pairs that got past matching but then
        // failed a check or threw. Together they choose the final error message.
        int pairs = 0;
        int rejectedPairs = 0;

        for (int i = 0; i < frames.size() - 1; i++) {
            Pair matches = match(frames.get(i), frames.get(i + 1));
            // Too few matches is not counted as a rejected pair
            if (matches == null || matches.points1.rows() < 12) {
                continue;
            }
            try {
                // RANSAC with 99.9% confidence, a 0.8-pixel threshold and up to 1000 iterations,
                // using only the first frame's camera matrix for both views. It writes the inlier
                // flags into matches.mask, which the later steps read.
                Mat essential = Calib3d.findEssentialMat(matches.points1, matches.points2, frames.get(i).cameraMatrix,
                        Calib3d.RANSAC, 0.999d, 0.80d, 1000, matches.mask);
                if (essential.empty() || Core.countNonZero(matches.mask) < 12) {
                    rejectedPairs++;
                    continue;
                }
                Mat relativeRotation = new Mat();
                Mat relativeTranslation = new Mat();
                // recoverPose narrows the mask to points in front of both cameras and returns
                // their count. R and t map first-view coordinates into the second view, with t of
                // unit length.
                int inliers = Calib3d.recoverPose(essential, matches.points1, matches.points2, frames.get(i).cameraMatrix,
                        relativeRotation, relativeTranslation, matches.mask);
                if (inliers < 12) {
                    rejectedPairs++;
                    continue;
                }
                double[] translationValues = new double[3];
                // Reads all three components of the 3x1 translation in one call.
                relativeTranslation.get(0, 0, translationValues);
                // Measures how far the inliers move beyond what a single homography explains; see
                // medianParallaxPx.
                double medianParallaxPx = medianParallaxPx(matches);
                // If either guard returns false, the pair is rejected before any triangulation.
                if (!SpatialMotionGuard.hasValidRelativeTranslation(translationValues)
                        || !SpatialMotionGuard.hasSufficientParallax(inliers, medianParallaxPx)) {
                    rejectedPairs++;
                    continue;
                }
                // Keeps only points whose mask byte is nonzero after recoverPose, in the same
                // order in both views.
                MatOfPoint2f masked1 = maskedPoints(matches.points1, matches.mask);
                MatOfPoint2f masked2 = maskedPoints(matches.points2, matches.mask);
                if (masked1.rows() < 12) {
                    rejectedPairs++;
                    continue;
                }
                // Computed here but assigned only after the pair's points are added, so addPoints
                // still sees the pose of view i.
                Pose nextPose = pose.next(relativeRotation, relativeTranslation);
                // The pair is triangulated in the first view's camera frame, K[I|0] and K[R|t];
                // addPoints then moves its points into the world with pose.
                Mat projection1 = projection(frames.get(i).cameraMatrix, Pose.identity());
                Mat projection2 = projection(frames.get(i + 1).cameraMatrix, new Pose(relativeRotation, relativeTranslation));
                // Rejects a matrix with non-finite values or with a near-singular left 3x3 block.
                if (!hasValidProjection(projection1) || !hasValidProjection(projection2)) {
                    rejectedPairs++;
                    continue;
                }
                Mat homogeneous = new Mat();
                // Output is a 4xN matrix with one homogeneous column per inlier correspondence.
                Calib3d.triangulatePoints(projection1, projection2, masked1, masked2, homogeneous);
                // Colors come from the second frame, at the matched pixel of each point.
                addPoints(cloud, homogeneous, masked2.toArray(), frames.get(i + 1), pose);
                pose = nextPose;
                pairs++;
            } catch (RuntimeException ignored) {
                rejectedPairs++;
            }
        }

        // The motion message wins when rejections dominate: no accepted pair despite rejections,
        // or under 80 points with more rejected than accepted pairs. Example: 1 accepted, 2
        // rejected and 50 points gives the motion message.
        if ((pairs == 0 && rejectedPairs > 0) || (cloud.size() < 80 && rejectedPairs > pairs)) {
            throw new IllegalStateException(SpatialMotionGuard.insufficientParallaxMessage());
        }
        // Reached with no rejections when every pair failed at matching. Also reached when
        // accepted pairs outnumber rejections but fewer than 80 points were gathered.
        if (pairs == 0 || cloud.size() < 80) {
            throw new IllegalStateException("当前环境纹理不足，无法建立 3D 点云，请增加光线并靠近主体重新拍摄");
        }
        // Points are written in HashMap iteration order, which is not tied to insertion order.
        writeNormalized(cloud.values(), output);
        return new Result(output, cloud.size(), pairs);
    }

    /**
     * Keeps the aspect ratio: a 4000x3000 photo becomes 720x540 (720*3000/4000). The intrinsics
     * assume a 62-degree horizontal field of view, since fx = 720 / (2 tan 31°) ≈ 599 pixels, and
     * use the same value for fy. The principal point sits at the image center.
     */
    private static Frame prepare(Bitmap bitmap) {
        int height = Math.max(1, Math.round((float) (MAX_WIDTH * bitmap.getHeight()) / bitmap.getWidth()));
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, height, true);
        Mat color = new Mat();
        Utils.bitmapToMat(resized, color);
        Mat gray = new Mat();
        // bitmapToMat gives a 4-channel RGBA Mat; ORB runs on the grayscale copy.
        Imgproc.cvtColor(color, gray, Imgproc.COLOR_RGBA2GRAY);
        ORB orb = ORB.create(FEATURES);
        MatOfKeyPoint points = new MatOfKeyPoint();
        Mat descriptors = new Mat();
        orb.detectAndCompute(gray, new Mat(), points, descriptors);
        double fx = MAX_WIDTH / (2d * Math.tan(Math.toRadians(31d)));
        Mat k = new Mat(3, 3, CvType.CV_64F);
        k.put(0, 0, fx, 0d, MAX_WIDTH / 2d, 0d, fx, height / 2d, 0d, 0d, 1d);
        // createScaledBitmap returns the source itself when the size already matches, so only a
        // new copy is recycled and the caller's bitmap is left intact.
        if (resized != bitmap) resized.recycle();
        return new Frame(color, points, descriptors, k);
    }

    /**
     * Brute-force Hamming kNN with k=2 is followed by the ratio test at 0.75. A best distance of
     * 30 against a second best of 45 passes, because 30 < 33.75. Survivors are sorted by distance
     * and capped at the 420 best.
     */
    private static Pair match(Frame a, Frame b) {
        if (a.descriptors.empty() || b.descriptors.empty()) return null;
        // Cross-checking is off; the ratio test over two candidates per query does the filtering
        // instead.
        BFMatcher matcher = BFMatcher.create(Core.NORM_HAMMING, false);
        List<MatOfDMatch> knn = new ArrayList<>();
        matcher.knnMatch(a.descriptors, b.descriptors, knn, 2);
        List<DMatch> good = new ArrayList<>();
        for (MatOfDMatch entry : knn) {
            DMatch[] values = entry.toArray();
            if (values.length >= 2 && values[0].distance < values[1].distance * 0.75f) good.add(values[0]);
        }
        good.sort(Comparator.comparingDouble(match -> match.distance));
        if (good.size() > 420) good = new ArrayList<>(good.subList(0, 420));
        // Returning null makes the caller skip the pair without counting a rejection.
        if (good.size() < 12) return null;
        KeyPoint[] aPoints = a.keyPoints.toArray();
        KeyPoint[] bPoints = b.keyPoints.toArray();
        Point[] left = new Point[good.size()];
        Point[] right = new Point[good.size()];
        for (int i = 0; i < good.size(); i++) {
            DMatch match = good.get(i);
            // queryIdx indexes a's keypoints and trainIdx indexes b's, because a's descriptors
            // were the query set.
            left[i] = aPoints[match.queryIdx].pt;
            right[i] = bPoints[match.trainIdx].pt;
        }
        // The empty mask is filled by findEssentialMat and then narrowed by recoverPose.
        return new Pair(new MatOfPoint2f(left), new MatOfPoint2f(right), new Mat());
    }

    /**
     * Dehomogenizes each triangulated column and keeps points with depth in (0.01, 80] in the
     * first view's frame. Kept points are mapped to world with pose and colored from the clamped,
     * rounded match pixel in the second frame.
     */
    private static void addPoints(Map<String, Point3> cloud, Mat homogeneous, Point[] points2, Frame frame, Pose pose) {
        // Uses the smaller count so a mismatch between columns and points cannot index past either
        // one.
        int count = Math.min(homogeneous.cols(), points2.length);
        double[] p = new double[4];
        for (int i = 0; i < count; i++) {
            // Column i holds the point's four homogeneous coordinates, in the points' float type.
            for (int row = 0; row < 4; row++) p[row] = homogeneous.get(row, i)[0];
            // A w near zero marks a point at infinity, where the division would blow up.
            if (Math.abs(p[3]) < 1e-7) continue;
            double x = p[0] / p[3];
            double y = p[1] / p[3];
            double z = p[2] / p[3];
            // Drops NaN or infinite coordinates, points behind or barely in front of the first
            // camera, and points farther than 80 units.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || z <= 0.01d || z > 80d) continue;
            double[] world = pose.toWorld(x, y, z);
            Point imagePoint = points2[i];
            // Clamping keeps a match rounded at the border from indexing outside the image.
            int px = Math.max(0, Math.min(frame.rgba.cols() - 1, (int) Math.round(imagePoint.x)));
            int py = Math.max(0, Math.min(frame.rgba.rows() - 1, (int) Math.round(imagePoint.y)));
            double[] color = frame.rgba.get(py, px);
            if (color == null) continue;
            // Example: world x of 0.05 gives round(0.05/0.012) = round(4.17) = 4.
            String key = Math.round(world[0] / VOXEL) + ":" + Math.round(world[1] / VOXEL) + ":" + Math.round(world[2] / VOXEL);
            // The first point in a voxel wins. y is negated on storage, so the saved y axis points
            // opposite to the image's downward y. Channels 0 to 2 of the RGBA pixel become r, g
            // and b.
            if (!cloud.containsKey(key)) cloud.put(key, new Point3(world[0], -world[1], world[2], (int) color[0], (int) color[1], (int) color[2]));
        }
    }

    /**
     * Builds the 3x4 matrix K[R|t]: the rotation fills columns 0 to 2, the translation fills
     * column 3, and gemm multiplies the result by K.
     */
    private static Mat projection(Mat k, Pose pose) {
        Mat rt = new Mat(3, 4, CvType.CV_64F);
        pose.rotation.copyTo(rt.submat(0, 3, 0, 3));
        pose.translation.copyTo(rt.submat(0, 3, 3, 4));
        Mat result = new Mat();
        Core.gemm(k, rt, 1d, new Mat(), 0d, result);
        return result;
    }

    /**
     * Fits a RANSAC homography with a 3-pixel threshold to all matches. Over the mask's inliers it
     * then takes the median distance between each homography-predicted position and the actual
     * match. Any exception, a non-finite homography or no usable residual returns positive
     * infinity.
     */
    private static double medianParallaxPx(Pair matches) {
        try {
            Mat homography = Calib3d.findHomography(matches.points1, matches.points2, Calib3d.RANSAC, 3.0d);
            if (homography == null || homography.empty()) return Double.POSITIVE_INFINITY;
            double[] matrix = new double[9];
            homography.get(0, 0, matrix);
            for (double value : matrix) if (!Double.isFinite(value)) return Double.POSITIVE_INFINITY;
            Point[] left = matches.points1.toArray();
            Point[] right = matches.points2.toArray();
            // The mask is read as one byte per match, in match order.
            byte[] bytes = new byte[(int) matches.mask.total()];
            matches.mask.get(0, 0, bytes);
            List<Double> residuals = new ArrayList<>();
            for (int i = 0; i < Math.min(left.length, Math.min(right.length, bytes.length)); i++) {
                if (bytes[i] == 0) continue;
                // Third row of H applied to (x, y, 1), giving the perspective divisor.
                double denominator = matrix[6] * left[i].x + matrix[7] * left[i].y + matrix[8];
                if (!Double.isFinite(denominator) || Math.abs(denominator) < 1.0e-9d) continue;
                double x = (matrix[0] * left[i].x + matrix[1] * left[i].y + matrix[2]) / denominator;
                double y = (matrix[3] * left[i].x + matrix[4] * left[i].y + matrix[5]) / denominator;
                double residual = Math.hypot(x - right[i].x, y - right[i].y);
                if (Double.isFinite(residual)) residuals.add(residual);
            }
            if (residuals.isEmpty()) return Double.POSITIVE_INFINITY;
            Collections.sort(residuals);
            // Example: residuals 1, 2, 5, 9 have middle 2, so the median is (2+5)/2 = 3.5; with 1,
            // 2, 5 it is 2.
            int middle = residuals.size() / 2;
            return residuals.size() % 2 == 0
                    ? (residuals.get(middle - 1) + residuals.get(middle)) / 2.0d
                    : residuals.get(middle);
        } catch (RuntimeException ignored) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Reads the mask as raw bytes, one per point, and keeps points with a nonzero flag in their
     * original order.
     */
    private static MatOfPoint2f maskedPoints(MatOfPoint2f points, Mat mask) {
        Point[] values = points.toArray();
        byte[] bytes = new byte[(int) mask.total()];
        mask.get(0, 0, bytes);
        List<Point> filtered = new ArrayList<>();
        for (int i = 0; i < Math.min(values.length, bytes.length); i++) {
            if (bytes[i] != 0) filtered.add(values[i]);
        }
        return new MatOfPoint2f(filtered.toArray(new Point[0]));
    }

    /**
     * Requires a finite 3x4 matrix whose left 3x3 block, K times R, has a determinant magnitude
     * above 1e-9. The block is copied out of the row-major 12-value array at index row*4+column.
     */
    private static boolean hasValidProjection(Mat projection) {
        if (projection == null || projection.empty() || projection.rows() != 3 || projection.cols() != 4) return false;
        double[] values = new double[12];
        projection.get(0, 0, values);
        for (double value : values) if (!Double.isFinite(value)) return false;
        Mat rotation = new Mat(3, 3, CvType.CV_64F);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                rotation.put(row, column, new double[] { values[row * 4 + column] });
            }
        }
        double determinant = Core.determinant(rotation);
        return Double.isFinite(determinant) && Math.abs(determinant) > 1.0e-9d;
    }

    /**
     * Centers the cloud on its bounding-box midpoint and divides by half its largest extent, so
     * the widest axis spans -1 to 1. Example: x in [2, 6], y in [0, 1] and z in [0, 2] give center
     * x 4 and scale 2, so x=6 is written as 1.0.
     */
    private static void writeNormalized(Iterable<Point3> source, File output) throws Exception {
        List<Point3> points = new ArrayList<>();
        // Negative MAX_VALUE, not MIN_VALUE, is the lowest finite double.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Point3 point : source) {
            points.add(point);
            minX = Math.min(minX, point.x); maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y); maxY = Math.max(maxY, point.y);
            minZ = Math.min(minZ, point.z); maxZ = Math.max(maxZ, point.z);
        }
        double cx = (minX + maxX) / 2d;
        double cy = (minY + maxY) / 2d;
        double cz = (minZ + maxZ) / 2d;
        // The 1e-6 floor keeps a single point or a degenerate cloud from dividing by zero; such
        // points are written as 0.
        double scale = Math.max(1e-6d, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)) / 2d);
        // The output must have a parent path, since getParentFile is dereferenced directly.
        output.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(output))) {
            writer.write("# LinxTech spatial point cloud v1\n");
            for (Point3 point : points) {
                // Locale.US keeps a dot as the decimal separator; each line holds x y z r g b.
                writer.write(String.format(Locale.US, "%.6f %.6f %.6f %d %d %d%n", (point.x - cx) / scale, (point.y - cy) / scale,
                        (point.z - cz) / scale, point.r, point.g, point.b));
            }
        }
    }

    /**
     * Per-image data kept for the whole run: the resized RGBA image for colors, the keypoints and
     * ORB descriptors for matching, and the 3x3 intrinsics.
     */
    private static final class Frame {
        final Mat rgba; final MatOfKeyPoint keyPoints; final Mat descriptors; final Mat cameraMatrix;
        Frame(Mat rgba, MatOfKeyPoint keyPoints, Mat descriptors, Mat cameraMatrix) {
            this.rgba = rgba; this.keyPoints = keyPoints; this.descriptors = descriptors; this.cameraMatrix = cameraMatrix;
        }
    }

    /**
     * Matched pixel coordinates in the same order in both views, plus the inlier mask filled
     * during pose estimation.
     */
    private static final class Pair {
        final MatOfPoint2f points1; final MatOfPoint2f points2; final Mat mask;
        Pair(MatOfPoint2f points1, MatOfPoint2f points2, Mat mask) { this.points1 = points1; this.points2 = points2; this.mask = mask; }
    }

    /**
     * World-to-camera transform: a world point X maps to camera coordinates R X + t.
     */
    private static final class Pose {
        final Mat rotation; final Mat translation;
        Pose(Mat rotation, Mat translation) { this.rotation = rotation; this.translation = translation; }
        static Pose identity() { return new Pose(Mat.eye(3, 3, CvType.CV_64F), new Mat(3, 1, CvType.CV_64F, Scalar.all(0d))); }
        /**
         * Applies the relative motion after this pose: R' = Rrel R and t' = Rrel t + trel.
         */
        Pose next(Mat relativeRotation, Mat relativeTranslation) {
            Mat nextRotation = new Mat();
            Core.gemm(relativeRotation, rotation, 1d, new Mat(), 0d, nextRotation);
            Mat transformed = new Mat();
            Core.gemm(relativeRotation, translation, 1d, new Mat(), 0d, transformed);
            Mat nextTranslation = new Mat();
            Core.add(transformed, relativeTranslation, nextTranslation);
            return new Pose(nextRotation, nextTranslation);
        }
        /**
         * Inverts the transform as R^T (p - t), where the transpose stands in for the inverse of a
         * rotation.
         */
        double[] toWorld(double x, double y, double z) {
            Mat source = new Mat(3, 1, CvType.CV_64F);
            source.put(0, 0, new double[] { x, y, z });
            Mat shifted = new Mat();
            Core.subtract(source, translation, shifted);
            Mat transposed = new Mat();
            Core.transpose(rotation, transposed);
            Mat output = new Mat();
            Core.gemm(transposed, shifted, 1d, new Mat(), 0d, output);
            double[] values = new double[3];
            output.get(0, 0, values);
            return values;
        }
    }

    private static final class Point3 {
        final double x; final double y; final double z; final int r; final int g; final int b;
        Point3(double x, double y, double z, int r, int g, int b) { this.x = x; this.y = y; this.z = z; this.r = r; this.g = g; this.b = b; }
    }
}
