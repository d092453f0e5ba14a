/*
 * Drives SplashActivity under Robolectric through each way it can leave: its timer, its skip label
 * and back. Each must start MainActivity once, and a later back press or timer firing must start
 * nothing more. next() pops the next started intent and asserts that it targets MainActivity, and
 * findSkip searches the view tree for the skip label.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * With no started activity this intent is null, so the getComponent call fails the test.
     */
    private static Intent next(ShadowActivity shadow) {
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void timerOpensMainOnceAndBackAddsNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // Running 3.2 s of main-looper time fires a timer that is due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_200));
        next(shadow);
        assertTrue(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void skipOpensMainOnceAndCancelsTimer() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        TextView skip = findSkip(controller.get().getWindow().getDecorView());
        assertEquals("跳过", skip.getText().toString());
        skip.performClick();
        next(shadow);
        controller.get().onBackPressed();
        // Five seconds outlasts the timer, so a timer left armed after skip would start a second
        // MainActivity and fail the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backOpensMainAndDestroyDropsTimer() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        next(shadowOf(controller.get()));
        // A second splash is destroyed straight after setup, and its timer must not start
        // MainActivity once the looper runs past the delay.
        ActivityController<SplashActivity> destroyed = Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(destroyed.get()).getNextStartedActivity());
    }

    /**
     * Searches depth-first and returns the first TextView it meets; the test's label assertion
     * confirms that this is the skip control.
     */
    private static TextView findSkip(android.view.View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findSkip(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
