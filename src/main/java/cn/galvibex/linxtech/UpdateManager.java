/*
 * Checks a JSON feed on the app's own host for a newer build and, when one exists, shows a dialog
 * that cannot be cancelled and that downloads, verifies and hands the package to the system
 * installer. autoCheck schedules AUTO_CHECK on the main looper after a startup delay. check runs
 * fetch on a worker thread and posts the result back to the UI thread, where showUpdate opens the
 * dialog. The dialog's button calls download, which calls install on success. Two static flags
 * allow one check and one download in flight, each cleared on the UI thread, and weak references
 * hold the scheduled activity and the current dialog.
 */
package cn.galvibex.linxtech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateManager {
  /**
   * 6 × 60 × 60 × 1000 = 21,600,000 ms, so background checks repeat every six hours after the
   * first one.
   */
  private static final long CONTINUOUS_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
  private static final String FEED = UrlPolicy.HOME + "assets/app-update.json";
  /**
   * 100 × 1024 × 1024 = 104,857,600 bytes, applied both to the declared Content-Length and to the
   * running byte count while downloading.
   */
  private static final int MAX_APK_BYTES = 100 * 1024 * 1024;
  /**
   * 16 × 1024 = 16,384 bytes, the most read() accepts from the feed body.
   */
  private static final int MAX_FEED_BYTES = 16 * 1024;
  private static final long STARTUP_DELAY_MS = 10_000L;

  /**
   * Set by check before its worker starts and cleared on the UI thread, so a second check while
   * one is in flight is dropped; a manual one gets a toast instead.
   */
  private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
  /** Allows one package download at a time; cleared on the UI thread once it ends. */
  private static final AtomicBoolean DOWNLOADING = new AtomicBoolean(false);
  private static final Handler AUTO_HANDLER = new Handler(Looper.getMainLooper());
  /**
   * Replaced on each autoCheck call; AUTO_CHECK stops rescheduling once this referent is gone,
   * finishing or destroyed.
   */
  private static WeakReference<Activity> AUTO_ACTIVITY = new WeakReference<>(null);
  /**
   * Cleared by the dialog's dismiss listener; showUpdate reads it so periodic checks do not stack
   * dialogs.
   */
  private static WeakReference<AlertDialog> UPDATE_DIALOG = new WeakReference<>(null);
  // Periodic background check; reschedules itself while the activity is alive.
  private static final Runnable AUTO_CHECK = new Runnable() {
    @Override
    public void run() {
      Activity activity = AUTO_ACTIVITY.get();
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
      check(activity, false);
      AUTO_HANDLER.postDelayed(this, CONTINUOUS_CHECK_INTERVAL_MS);
    }
  };

  private UpdateManager() {}

  /**
   * Removing pending callbacks before posting keeps a single scheduled chain, so repeated calls
   * restart the 10-second delay and the latest activity replaces the earlier one.
   */
  static void autoCheck(Activity activity) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    AUTO_ACTIVITY = new WeakReference<>(activity);
    AUTO_HANDLER.removeCallbacks(AUTO_CHECK);
    AUTO_HANDLER.postDelayed(AUTO_CHECK, STARTUP_DELAY_MS);
  }

  /**
   * manual only controls the busy, up-to-date and failure toasts; a newer version opens the dialog
   * either way. The worker's lambdas hold the activity until the UI callback runs.
   */
  static void check(Activity activity, boolean manual) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    if (!RUNNING.compareAndSet(false, true)) {
      if (manual) toast(activity, "正在检查更新，请稍候。");
      return;
    }
    if (manual) toast(activity, "正在检查版本更新…");
    new Thread(() -> {
      Update latest;
      boolean reached;
      try {
        latest = fetch();
        reached = true;
      } catch (Exception error) {
        latest = null;
        reached = false;
      }
      // Effectively final copies so the UI lambda can capture them.
      Update result = latest;
      boolean checked = reached;
      activity.runOnUiThread(() -> {
        // Cleared before the lifecycle check so that a check whose activity has gone still frees
        // the flag.
        RUNNING.set(false);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Only a strictly higher versionCode opens the dialog; an equal or lower one, or null
        // after a failed fetch, falls through to the manual toast.
        if (result != null && result.versionCode() > BuildConfig.VERSION_CODE) {
          showUpdate(activity, result);
        } else if (manual) {
          toast(activity, checked ? "已经是最新版本。" : "检查更新失败，请稍后重试。");
        }
      });
    }, "ota-check").start();
  }

  private static Update fetch() throws Exception {
    // The current time as the t parameter makes each request URL distinct, alongside the no-cache
    // header and disabled caches.
    HttpURLConnection connection = (HttpURLConnection) new URL(FEED + "?t=" + System.currentTimeMillis()).openConnection();
    try {
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "LinxtechAndroid/" + BuildConfig.VERSION_NAME + " ota-check");
      connection.setRequestProperty("Cache-Control", "no-cache");
      // Redirects are not followed, so a 3xx reply is also not 200 and throws here.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Update feed unavailable");
      }
      String body = read(connection.getInputStream(), MAX_FEED_BYTES);
      JSONObject json = new JSONObject(body);
      int code = json.optInt("versionCode", 0);
      // Names are cut to 32 characters and notes to 500 after clean() strips NUL and CR.
      String name = clean(json.optString("versionName", ""), 32);
      String url = json.optString("url", "");
      // Lowercased so an uppercase digest in the feed still passes the hex pattern and compares
      // equal to hex()'s lowercase output in download.
      String sha256 = json.optString("sha256", "").toLowerCase(Locale.ROOT);
      String notes = clean(json.optString("notes", ""), 500);
      // A missing or malformed field throws; check() shows no update, and a manual check says it
      // failed.
      if (code < 1 || name.isEmpty() || !UrlPolicy.isFirstParty(url) ||
          !url.toLowerCase(Locale.ROOT).endsWith(".apk") || !sha256.matches("[0-9a-f]{64}")) {
        throw new IOException("Invalid update feed");
      }
      return new Update(code, name, url, sha256, notes);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * If a dialog is already showing for this same activity, it is left as is; one owned by another
   * activity is dismissed and replaced.
   */
  private static void showUpdate(Activity activity, Update update) {
    AlertDialog existing = UPDATE_DIALOG.get();
    if (existing != null) {
      if (existing.getOwnerActivity() == activity && existing.isShowing()) return;
      if (existing.isShowing()) existing.dismiss();
      UPDATE_DIALOG.clear();
    }
    String message = "发现新版本 " + update.versionName() + "。\n\n" +
        (update.notes().isEmpty() ? "已优化体验与稳定性。" : update.notes()) + "\n\n下载后将由系统安装器确认覆盖安装。";
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("必须更新后继续使用")
        .setMessage(message + "\n\n此版本已停止继续使用，请完成更新。")
        .setPositiveButton("立即更新", null)
        .setCancelable(false)
        .create();
    // The dialog's own context is a theme wrapper, so the activity is kept as its owner.
    dialog.setOwnerActivity(activity);
    UPDATE_DIALOG = new WeakReference<>(dialog);
    dialog.setOnDismissListener(shown -> UPDATE_DIALOG.clear());
    // Override the button's click so the mandatory dialog stays open while downloading.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> download(activity, update)));
    dialog.show();
  }

  /**
   * Without permission to install unknown apps, it opens a prompt leading to that system setting
   * for this package and returns before downloading, so the user has to start the update again.
   */
  private static void download(Activity activity, Update update) {
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity)
          .setTitle("允许安装更新")
          .setMessage("请在系统页面允许“凌序科创”安装此更新，返回后再次点“检查版本更新”。")
          .setNegativeButton("取消", null)
          .setPositiveButton("去设置", (dialog, which) -> activity.startActivity(new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
          .show();
      return;
    }
    // Checked after the permission prompt, so declining permission never sets the flag.
    if (!DOWNLOADING.compareAndSet(false, true)) {
      toast(activity, "正在下载更新，请稍候。");
      return;
    }
    toast(activity, "正在安全下载更新…");
    new Thread(() -> {
      String error = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(update.url()).openConnection();
        try {
          connection.setConnectTimeout(12_000);
          connection.setReadTimeout(30_000);
          connection.setInstanceFollowRedirects(false);
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download failed");
          // getContentLength() is -1 when the header is absent, so a response without a declared
          // length, or one over the cap, is rejected before anything is written.
          int length = connection.getContentLength();
          if (length < 1 || length > MAX_APK_BYTES) throw new IOException("Invalid package size");
          File target = UpdateFileProvider.updateFile(activity);
          File parent = target.getParentFile();
          if (parent == null || (!parent.exists() && !parent.mkdirs())) throw new IOException("Update storage unavailable");
          // Bytes go to a temporary file beside the target and are moved to the target only after
          // the size and digest checks pass.
          File temp = new File(parent, "download.tmp");
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          int total = 0;
          try (InputStream in = connection.getInputStream();
               FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
              total += read;
              // The cap is checked per chunk as well, so a body longer than its declared length is
              // still cut off at 104,857,600 bytes.
              if (total > MAX_APK_BYTES) throw new IOException("Package too large");
              digest.update(buffer, 0, read);
              out.write(buffer, 0, read);
            }
            out.flush();
          }
          // A body under 1024 bytes or whose SHA-256 differs from the feed's value is deleted and
          // rejected.
          if (total < 1024 || !hex(digest.digest()).equals(update.sha256())) {
            temp.delete();
            throw new IOException("Package verification failed");
          }
          // When the rename fails, any existing file at the target is deleted and the rename is
          // tried once more.
          if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) throw new IOException("Package storage failed");
          }
          // The archive must parse, carry this app's package name and have a version code above
          // this build's.
          PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), 0);
          if (packageInfo == null || !activity.getPackageName().equals(packageInfo.packageName)
              || packageInfo.versionCode <= BuildConfig.VERSION_CODE) {
            throw new IOException("Package identity invalid");
          }
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) {
        // Network, size, digest, storage and package-identity failures all end in this one
        // message.
        error = "更新下载或校验失败，请稍后重试。";
      }
      String failure = error;
      activity.runOnUiThread(() -> {
        // Cleared before the lifecycle check so that a later tap can start a new download even if
        // this activity has gone.
        DOWNLOADING.set(false);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (failure != null) toast(activity, failure);
        else install(activity);
      });
    }, "ota-download").start();
  }

  /**
   * The read-URI grant lets the installer open the file through the URI from UpdateFileProvider;
   * if no activity can be started, the exception becomes a toast.
   */
  private static void install(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(UpdateFileProvider.updateUri(activity), "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      activity.startActivity(intent);
    } catch (Exception ignored) {
      toast(activity, "无法打开系统安装器，请检查系统安装权限。");
    }
  }

  /**
   * The size is checked before each write, so the buffer never exceeds maxBytes: 16,000 bytes held
   * plus a 4,096-byte chunk gives 20,096 > 16,384 and throws. The stream is closed by
   * try-with-resources and the bytes are decoded as UTF-8.
   */
  private static String read(InputStream in, int maxBytes) throws Exception {
    try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (out.size() + read > maxBytes) throw new IOException("Response too large");
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    }
  }

  /**
   * null gives "". NUL and CR become spaces before trimming, while LF is kept, so notes can span
   * lines; for example "  1.2\r" becomes "1.2", then the result is cut to at most max characters.
   */
  private static String clean(String value, int max) {
    if (value == null) return "";
    value = value.replace('\0', ' ').replace('\r', ' ').trim();
    return value.substring(0, Math.min(max, value.length()));
  }

  /**
   * value & 0xFF maps negative bytes to 0–255 so that %02x yields two lowercase digits, e.g. -1
   * becomes "ff"; a 32-byte SHA-256 gives 64 characters.
   */
  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
    return builder.toString();
  }

  private static void toast(Activity activity, String message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Holds only feed values that passed fetch's validation.
   */
  private record Update(int versionCode, String versionName, String url, String sha256, String notes) {}
}
