package cn.galvibex.linxtech;

/**
 * Rules that tell a usable pair of spatial views from one taken without moving the camera.
 */
final class SpatialMotionGuard {
    private static final int MIN_INLIERS = 12;
    /**
     * recoverPose returns a unit-length translation; anything else means the pose is unusable.
     */
    private static final double UNIT_TOLERANCE = 1.0e-3d;
    /**
     * A median homography residual below this means a pure rotation or a flat scene, which cannot
     * be triangulated.
     */
    private static final double MIN_MEDIAN_PARALLAX_PX = 1.0d;

    private SpatialMotionGuard() { }

    static boolean hasValidRelativeTranslation(double[] translation) {
        if (translation == null || translation.length != 3) return false;
        double squared = 0d;
        for (double value : translation) {
            if (!Double.isFinite(value)) return false;
            squared += value * value;
        }
        return Math.abs(Math.sqrt(squared) - 1d) <= UNIT_TOLERANCE;
    }

    /**
     * +∞ means no homography could be fitted at all, so the views are not related by a rotation.
     */
    static boolean hasSufficientParallax(int inliers, double medianParallaxPx) {
        return inliers >= MIN_INLIERS && !Double.isNaN(medianParallaxPx) && medianParallaxPx >= MIN_MEDIAN_PARALLAX_PX;
    }

    static String insufficientParallaxMessage() {
        return "视角变化不足，无法建立 3D 点云，请绕着主体移动位置拍摄，不要原地转动手机";
    }
}
