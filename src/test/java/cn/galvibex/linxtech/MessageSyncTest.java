/*
 * Exercises MessageSync polling against SiteStandIn, where a session token maps to an account id
 * and each account has numbered items with a title, text and path. The "message_sync" preferences
 * hold the current account, the cursor (the last item id seen) and the time of the last foreground
 * check. Together the tests cover the following rules. The first answer for a session only sets
 * the cursor, and later items become notifications that open their path. Turning notifications off
 * cancels the job and clears what was posted. A changed or unknown session resets the account. An
 * oversized batch is dropped, the cursor never moves back, and foreground checks are throttled.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("message_sync", 0);
    /**
     * Rebuilt before every test by signIn.
     */
    private SiteStandIn site;

    @Before
    public void signIn() throws Exception {
        site = SiteStandIn.start();
        // Token token-a belongs to account 7, whose only item, id 3, is already there before any
        // check.
        site.session("token-a", 7);
        site.addItem(7, 3, "旧消息", "已读", "/post/3");
        // MessageSync finds the session through this cookie on HOME.
        CookieManager.getInstance().setCookie(UrlPolicy.HOME, "lxkc_session=token-a");
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * A one-element array lets the lambda set a flag; Loop.until then runs the main looper until
     * the callback has fired.
     */
    private void check() throws InterruptedException {
        boolean[] done = {false};
        MessageSync.check(app, () -> done[0] = true);
        Loop.until(() -> done[0]);
    }

    /**
     * Account 7 being stored shows that the first check after enabling has finished and set the
     * cursor.
     */
    private void enable() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MessageSync.enable(app, true);
        Loop.until(() -> prefs.getLong("account", 0) == 7);
    }

    @Test
    public void offerPermissionJobAndNotificationsEndToEnd() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The positive button of the first-launch offer leads to the POST_NOTIFICATIONS request
        // checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(MessageSync.PERMISSION_REQUEST,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(32071));
        // The first answer for a session only sets the cursor.
        Loop.until(() -> prefs.getLong("account", 0) == 7);
        // The first answer only moves the cursor to the newest existing id, 3, and posts nothing
        // for it.
        assertEquals(3, prefs.getLong("cursor", 0));
        assertTrue(posted().isEmpty());

        site.addItem(7, 5, "审核通过", "你的帖子已通过审核", "/post/5");
        MessageSyncJob job = Robolectric.buildService(MessageSyncJob.class).create().get();
        // onStartJob returns true, meaning the work goes on in the background until the job
        // reports finished.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadowJob = shadowOf(job);
        Loop.until(shadowJob::getIsJobFinished);
        // Item 5 is newer than cursor 3, so exactly one notification is posted, carrying its title
        // and text.
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("审核通过", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你的帖子已通过审核", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent targets MainActivity; passing it to newIntent must load HOME plus the
        // item's path.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(UrlPolicy.HOME + "post/5", shadowOf(web).getLastLoadedUrl());

        MessageSync.manage(activity);
        // Confirming the manage dialog turns notifications off: the job is cancelled and the
        // posted notification is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(32071));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void unknownOrChangedSessionClearsTheAccount() throws Exception {
        enable();
        // The cookie now names a different session; observeSession alone must reset the stored
        // account to 0 before any request.
        CookieManager.getInstance().setCookie(UrlPolicy.HOME, "lxkc_session=token-b");
        site.session("token-b", 8);
        MessageSync.observeSession(app);
        assertEquals(0, prefs.getLong("account", 0));
        // The next check looks up token-b and stores its account, 8.
        check();
        assertEquals(8, prefs.getLong("account", 0));
        // The restarted SiteStandIn has no session registered for token-b, and the check that
        // follows leaves the account at 0.
        SiteStandIn.start();
        check();
        assertEquals(0, prefs.getLong("account", 0));
    }

    @Test
    public void oversizedBatchIsDroppedAndCursorOnlyMovesForward() throws Exception {
        enable();
        // Twenty-one new items, ids 10 to 30, make a batch too large to notify: nothing is posted
        // and the cursor stays at 3.
        for (long id = 10; id < 31; id++) site.addItem(7, id, "消息 " + id, "", "/post/" + id);
        check();
        assertTrue(posted().isEmpty());
        assertEquals(3, prefs.getLong("cursor", 0));
        // With the cursor set to 40, past every item, a check must not move it back.
        prefs.edit().putLong("cursor", 40).apply();
        check();
        assertEquals(40, prefs.getLong("cursor", 0));
    }

    @Test
    public void foregroundChecksAtMostOnceAMinute() throws Exception {
        enable();
        // Counts notification requests already made, including the one from enable.
        int before = site.notificationRequests.get();
        boolean[] done = {false, false};
        MessageSync.maybeCheck(app, () -> done[0] = true);
        Loop.until(() -> done[0]);
        // A second call within the minute calls back at once, since done[1] is already true with
        // no wait, and makes no request.
        MessageSync.maybeCheck(app, () -> done[1] = true);
        assertTrue(done[1]);
        assertEquals(before + 1, site.notificationRequests.get());
        // A minute later:
        prefs.edit().putLong("foreground_checked_at", System.currentTimeMillis() - 61_000).apply();
        // This callback clears done[0], so the wait ends only when the new check has completed.
        MessageSync.maybeCheck(app, () -> done[0] = false);
        Loop.until(() -> !done[0]);
        assertEquals(before + 2, site.notificationRequests.get());
    }
}
