/*
 * Pins down SpatialMotionGuard's two static checks by example. A translation passes when it is
 * three finite values of unit length, and fails when it is zero, NaN, too short or null. Parallax
 * passes only with both enough inliers and a large enough residual.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpatialMotionGuardTest {
    @Test
    public void translationMustBeFiniteAndUnitLength() {
        assertTrue(SpatialMotionGuard.hasValidRelativeTranslation(new double[] {0.6, 0, -0.8}));
        assertFalse(SpatialMotionGuard.hasValidRelativeTranslation(new double[] {0, 0, 0}));
        assertFalse(SpatialMotionGuard.hasValidRelativeTranslation(new double[] {Double.NaN, 0, 1}));
        assertFalse(SpatialMotionGuard.hasValidRelativeTranslation(new double[] {0, 1}));
        assertFalse(SpatialMotionGuard.hasValidRelativeTranslation(null));
    }

    @Test
    public void parallaxNeedsInliersAndResidual() {
        // An infinite residual counts as enough and NaN does not. Five inliers fail even at
        // residual 10, so each condition is needed on its own.
        assertTrue(SpatialMotionGuard.hasSufficientParallax(40, 2.5));
        assertTrue(SpatialMotionGuard.hasSufficientParallax(40, Double.POSITIVE_INFINITY));
        assertFalse(SpatialMotionGuard.hasSufficientParallax(40, 0.2));
        assertFalse(SpatialMotionGuard.hasSufficientParallax(40, Double.NaN));
        assertFalse(SpatialMotionGuard.hasSufficientParallax(5, 10));
        assertTrue(SpatialMotionGuard.insufficientParallaxMessage().contains("绕着主体"));
    }
}
