/*
 * Shows a full-screen splash image for 3.2 seconds and then opens MainActivity, and the skip
 * button or back key can take the same route early. In landscape a dimmed, cropped copy fills the
 * background while the main image is fitted inside margins. In portrait the image is cropped to
 * fill the screen. openMain is the single exit, and the opened flag plus removal of the posted
 * Runnable make its body run once, whichever trigger comes first.
 */
package cn.galvibex.linxtech;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class SplashActivity extends Activity {
    /**
     * Counted from onCreate, so it includes the 380 ms fade-in.
     */
    private static final long SPLASH_DURATION_MS = 3_200L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the same instance can later be removed from the handler.
     */
    private final Runnable enterApp = this::openMain;
    /**
     * Blocks a second start of MainActivity when a tap, a back press and the timer fire close
     * together.
     */
    private boolean opened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            ImageView backdrop = new ImageView(this);
            backdrop.setImageResource(R.drawable.app_splash);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // At 24% opacity the backdrop only tints the areas around the fitted image.
            backdrop.setAlpha(0.24f);
            backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(backdrop, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.app_splash);
        splash.setScaleType(landscape ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        splash.setContentDescription("凌序科创 · 流光溢彩开屏视觉");
        FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (landscape) splashParams.setMargins(dp(28), dp(16), dp(28), dp(16));
        root.addView(splash, splashParams);

        TextView skip = new TextView(this);
        skip.setText("跳过");
        skip.setTextColor(Color.WHITE);
        skip.setTextSize(14);
        skip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        skip.setGravity(Gravity.CENTER);
        skip.setMinWidth(dp(66));
        skip.setMinHeight(dp(44));
        skip.setPadding(dp(18), 0, dp(18), 0);
        GradientDrawable skipBackground = new GradientDrawable();
        // Semi-transparent black fill (alpha 0x73) with a translucent white 1 dp outline.
        skipBackground.setColor(0x73000000);
        skipBackground.setCornerRadius(dp(24));
        skipBackground.setStroke(dp(1), 0x66FFFFFF);
        skip.setBackground(skipBackground);
        skip.setClickable(true);
        skip.setFocusable(true);
        skip.setOnClickListener(view -> openMain());
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(dp(76), dp(44), Gravity.TOP | Gravity.END);
        skipParams.setMargins(0, dp(14), dp(16), 0);
        root.addView(skip, skipParams);

        // On API 30 and later, pads the root by the system-bar and cutout insets so the skip
        // button stays clear of them. Older versions get no padding.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                root.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            }
            return insets;
        });
        setContentView(root);
        // Starts transparent after setContentView, then fades in over 380 ms.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(380).start();
        handler.postDelayed(enterApp, SPLASH_DURATION_MS);
    }

    private void openMain() {
        if (opened) return;
        opened = true;
        handler.removeCallbacks(enterApp);
        // Starts MainActivity with a fade transition, then finishes so that back does not return
        // to the splash.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private int dp(int value) {
        // Converts dp to pixels at the display density, rounded: 16 dp at density 2.75 gives 44
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // Back skips ahead to the main screen instead of closing the app.
        openMain();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timer so it cannot fire after the activity is gone.
        handler.removeCallbacks(enterApp);
        super.onDestroy();
    }
}
