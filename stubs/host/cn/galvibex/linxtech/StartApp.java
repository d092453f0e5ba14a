/*
 * The app's start in its host: stands in for the device's launcher. Robolectric launches
 * SplashActivity as the launcher would, lets its timer run, follows it to MainActivity and prints
 * what each screen shows. The site's stand-in answers the app's requests. Run it with the command in README.md; the test suite leaves it out.
 */
package cn.galvibex.linxtech;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        // The site's feeds answer from the stand-in, here with no session and no update published.
        SiteStandIn.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("== SplashActivity");
        print(splash.getWindow().getDecorView(), "  ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("== after 3.2 s the splash opens " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("  WebView at " + shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("  menu: " + menu.getItem(i).getTitle());
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ImageView ? " " + view.getContentDescription() : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
