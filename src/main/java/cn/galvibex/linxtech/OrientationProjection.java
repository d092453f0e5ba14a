/*
 * Reduces a nine-element rotation matrix to a {yaw, pitch} pair in radians, using only entries 2,
 * 5 and 8; null or any other length throws.
 */
package cn.galvibex.linxtech;

final class OrientationProjection {
    private OrientationProjection() {}
    static float[] view(float[] rotationMatrix) {
        if (rotationMatrix == null || rotationMatrix.length != 9) throw new IllegalArgumentException("rotation matrix");
        float yaw = (float) Math.atan2(-rotationMatrix[2], -rotationMatrix[5]);
        float pitch = (float) Math.asin(Math.max(-1f, Math.min(1f, -rotationMatrix[8])));
        return new float[]{yaw, pitch};
    }
}
