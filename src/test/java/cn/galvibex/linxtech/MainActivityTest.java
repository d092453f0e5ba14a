/*
 * Checks MainActivity's WebView shell under Robolectric. It covers the home page load with
 * JavaScript on, the notification offer shown on first open, and the rule that only first-party
 * open_url links are loaded, both at launch and through newIntent. It also covers the two menu
 * actions and how a granted notification permission turns on MessageSync and schedules its job.
 * Each test builds a fresh activity with open and reads the loaded URL from the WebView's shadow.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Adds the open_url extra only when a link is given, then runs the activity through setup
     * (create, start and resume).
     */
    private static ActivityController<MainActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) intent.putExtra("open_url", url);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The WebView is expected as the first and only child of the content frame.
     */
    private static WebView find(MainActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void opensHomeAndOffersNotifications() {
        MainActivity activity = open(null).get();
        assertEquals(UrlPolicy.HOME, shadowOf(find(activity)).getLastLoadedUrl());
        assertTrue(find(activity).getSettings().getJavaScriptEnabled());
        // A first launch shows the dialog that offers message notifications.
        assertEquals("开启消息提醒？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void opensOnlyFirstPartyLinks() {
        // A path and query under HOME counts as first party and is loaded exactly as given.
        String link = UrlPolicy.HOME + "account/messages?tab=notifications";
        ActivityController<MainActivity> controller = open(link);
        assertEquals(link, shadowOf(find(controller.get())).getLastLoadedUrl());
        // A link to a foreign host is ignored, and the page falls back to HOME.
        assertEquals(UrlPolicy.HOME, shadowOf(find(open("https://evil.example/").get())).getLastLoadedUrl());

        String next = UrlPolicy.HOME + "post/7";
        // newIntent on the running activity must load the new link in the same WebView.
        controller.newIntent(new Intent().putExtra("open_url", next));
        assertEquals(next, shadowOf(find(controller.get())).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("open_url", "http://" + next.substring(8)));
        assertEquals(next, shadowOf(find(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void menuReachesNotificationsAndUpdateCheck() throws Exception {
        MainActivity activity = open(null).get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(item(menu, "APP 通知"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("APP 通知", shadowOf(dialog).getTitle().toString());
        // The update check runs in the background, and its first visible sign is the in-progress
        // toast.
        activity.onOptionsItemSelected(item(menu, "检查版本更新"));
        assertEquals("正在检查版本更新…", ShadowToast.getTextOfLatestToast());
        // The check ends, here with no update feed to read, before the next test runs.
        Loop.until(() -> !"正在检查版本更新…".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("检查更新失败，请稍后重试。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Matches menu items by title text; a missing title fails the test with that title as the
     * message.
     */
    private static MenuItem item(RoboMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        throw new AssertionError(title);
    }

    @Test
    public void grantedPermissionTurnsNotificationsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the result arrives, so the handler finds it actually
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = open(null).get();
        activity.onRequestPermissionsResult(MessageSync.PERMISSION_REQUEST,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(MessageSync.enabled(app));
        // 32071 is the job id MessageSync schedules; the other tests look for the same id.
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(32071) != null);
    }
}
