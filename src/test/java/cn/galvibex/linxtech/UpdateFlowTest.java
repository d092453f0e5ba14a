/*
 * Runs MainActivity's update flow against SiteStandIn, which publishes a feed and a package, and
 * waits on Loop.until for the asynchronous results. It checks the mandatory update through the
 * permission prompt, download and install hand-off. It also checks that a package with the wrong
 * hash or too small a size is refused, that feed errors and the current version give no update,
 * and what the update provider will serve.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static final String FAILED = "更新下载或校验失败，请稍后重试。";
    private SiteStandIn site;
    private byte[] apk;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        site = SiteStandIn.start();
        // This is the package published as version 54, read from the build output, so that file
        // must exist before the tests run.
        apk = Files.readAllBytes(Paths.get("target/site/linxtech-54.apk"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void press() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * check with true first toasts a message that starts with the checking prefix. Waiting until
     * the latest toast no longer starts with it yields the outcome.
     */
    private void manualCheckSays(String toast) throws Exception {
        UpdateManager.check(activity, true);
        Loop.until(() -> !ShadowToast.getTextOfLatestToast().startsWith("正在检查"));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog awaitUpdateDialog() throws Exception {
        Loop.until(() -> "必须更新后继续使用".equals(title()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void mandatoryUpdateDownloadsVerifiesAndInstalls() throws Exception {
        site.publish(54, "1.11.3", apk, "修复问题");
        // The automatic check runs 10 s after the main screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog update = awaitUpdateDialog();
        // With install permission off, the update button must lead to the dialog asking to allow
        // installs. Once permission is on, the first press starts the download and a second press
        // gets a please-wait toast.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("允许安装更新", title());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("正在安全下载更新…", ShadowToast.getTextOfLatestToast());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("正在下载更新，请稍候。", ShadowToast.getTextOfLatestToast());
        Intent[] install = new Intent[1];
        // A one-slot array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        Loop.until(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(Uri.parse("content://cn.galvibex.linxtech.update/package"), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes served through the provider must equal the published package exactly.
        try (InputStream input = activity.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    private void downloadFails() throws Exception {
        UpdateManager.check(activity, true);
        awaitUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Loop.until(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongHashAndTinyPackageAreRefused() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Replaces the feed's hash with 64 well-formed hex digits that are not the package's hash.
        site.publish(54, "1.11.3", apk, "").put("sha256", "ab".repeat(32));
        downloadFails();
        ShadowToast.reset();
        // A package of 1000 zero bytes must also be refused.
        site.publish(54, "1.11.3", new byte[1000], "");
        downloadFails();
    }

    @Test
    public void invalidFeedsAndCurrentVersionGiveNoUpdate() throws Exception {
        manualCheckSays("检查更新失败，请稍后重试。");
        site.publish(53, "1.11.2", apk, "");
        manualCheckSays("已经是最新版本。");
        // Each row spoils one field of an otherwise valid version-54 feed: a url on another host,
        // a url under the home that is not an .apk, a hash that is not hex, and notes 6000
        // characters long.
        String[][] broken = {{"url", "https://evil.example/linxtech-54.apk"}, {"url", UrlPolicy.HOME + "linxtech-54.zip"},
            {"sha256", "xyz"}, {"notes", "长".repeat(6000)}};
        for (String[] field : broken) {
            site.publish(54, "1.11.3", apk, "").put(field[0], field[1]);
            manualCheckSays("检查更新失败，请稍后重试。");
        }
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void providerServesOnlyItsPackageReadOnly() throws Exception {
        UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class, "cn.galvibex.linxtech.update");
        Uri uri = UpdateFileProvider.updateUri(activity);
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getLong(1));
        }
        assertNull(provider.query(Uri.parse("content://other.update/package"), null, null, null, null));
        assertNull(provider.getType(Uri.parse("content://other.update/package")));
        // Reading another authority's URI, and writing or truncating its own, must each throw
        // FileNotFoundException. If a call succeeds it reaches the AssertionError, which the catch
        // does not take.
        for (String mode : new String[] {"r", "w", "rwt"}) {
            try {
                provider.openFile(mode.equals("r") ? Uri.parse("content://other.update/package") : uri, mode);
                throw new AssertionError(mode);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
