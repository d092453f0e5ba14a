/*
 * Keeps the user told about new site messages through system notifications: a persisted
 * JobScheduler job and foreground callers both run check, which reads the site's session cookie
 * and fetches notifications after a stored cursor on a background thread. The JSON is then handed
 * back to the main thread, where accept posts one notification per new item and moves the cursor
 * forward. All state lives in one private preferences file: the enabled and offered flags, a
 * session fingerprint, the account id, the cursor and the last foreground check time. A session or
 * account change clears the account, the cursor and every posted notification.
 */
package cn.galvibex.linxtech;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageSync {
  /**
   * Fixed id for the single periodic job; schedule looks it up so it does not register a second
   * copy, and enable(false) cancels it by the same id.
   */
  private static final int JOB_ID = 32071;
  private static final long FOREGROUND_CHECK_INTERVAL_MS = 60_000L;
  /**
   * True while a fetch is in flight, so job and foreground callers never run two checks at once;
   * each path in check that takes it also clears it before calling finished.
   */
  private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
  /**
   * Results from the worker thread are posted here, so preference writes, the session re-check and
   * notification posting happen on the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Request code passed to requestPermissions for the notification permission, so the activity's
   * permission result can be told apart from other requests.
   */
  static final int PERMISSION_REQUEST = 207;

  private MessageSync() {}

  /**
   * Resolves through the application context, so every caller, activity or job, reads and writes
   * the same file.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("message_sync", Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  /**
   * Before Android 13 there is no runtime notification permission, so only the app's system
   * notification switch counts; from 13 on, the permission and the switch must both allow posting.
   */
  static boolean permitted(Context context) {
    boolean posting = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    return posting && notifications != null && notifications.areNotificationsEnabled();
  }

  static void enable(Context context, boolean on) {
    Context app = context.getApplicationContext();
    // The flag is saved first because schedule returns early while it is false.
    prefs(app).edit().putBoolean("enabled", on).apply();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    if (on) {
      schedule(app);
      // Runs one check at once instead of waiting for the first 15-minute period; nobody waits on
      // the result, so the callback does nothing.
      check(app, () -> {});
    } else {
      // Turning off also removes notifications already shown.
      app.getSystemService(JobScheduler.class).cancel(JOB_ID);
      if (notifications != null) notifications.cancelAll();
    }
  }

  static void schedule(Context context) {
    if (!enabled(context)) return;
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // A pending job is left as it is, so calling this at every launch does not restart its
    // 15-minute period.
    if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
    // Persisted so the job survives a reboot; it needs any network connection and repeats every 15
    // minutes, 900,000 ms.
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, MessageSyncJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(15 * 60_000L)
      .setPersisted(true)
      .build();
    scheduler.schedule(job);
  }

  static void offer(Activity activity) {
    // The prompt appears at most once: the flag is written before the dialog shows, so dismissing
    // or declining it also counts.
    if (prefs(activity).getBoolean("offered", false)) return;
    prefs(activity).edit().putBoolean("offered", true).apply();
    new AlertDialog.Builder(activity)
      .setTitle("开启消息提醒？")
      .setMessage("审核、回复、私信和系统通知会显示在通知栏。后台约每 15 分钟检查一次；锁屏、省电模式或系统限制时可能更慢。你可以在 APP 设置中随时关闭。")
      .setNegativeButton("暂不开启", null)
      .setPositiveButton("开启提醒", (dialog, which) -> requestEnable(activity))
      .show();
  }

  static void requestEnable(Activity activity) {
    // On Android 13 and later without the permission, this only asks for it and leaves sync off;
    // enable runs here only when posting is already allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
    } else {
      enable(activity, true);
    }
  }

  static void manage(Activity activity) {
    // Counts as on only when both the saved flag and the permission hold, so a user who revoked
    // permission in system settings sees the enable button again.
    boolean on = enabled(activity) && permitted(activity);
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
      .setTitle("APP 通知")
      .setMessage(on
        ? "消息提醒已开启，后台约每 15 分钟检查一次。"
        : "消息提醒当前未开启。开启后可在 APP 退出时收到新消息通知。")
      .setNeutralButton("系统通知设置", (d, w) -> activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
      .setNegativeButton("取消", null);
    if (on) {
      dialog.setPositiveButton("关闭提醒", (d, w) -> enable(activity, false));
    } else {
      dialog.setPositiveButton("开启提醒", (d, w) -> requestEnable(activity));
    }
    dialog.show();
  }

  static String observeSession(Context context) {
    // Holds every cookie for the site as one string, or null when there are none.
    String cookie = CookieManager.getInstance().getCookie("https://app.site.example/");
    String session = "";
    if (cookie != null) {
      // Only the first lxkc_session item is kept, name included, so the fingerprint follows that
      // value alone and not other cookies.
      for (String item : cookie.split(";")) {
        if (item.trim().startsWith("lxkc_session=")) { session = item.trim(); break; }
      }
    }
    String observed;
    try {
      // Only a SHA-256 hex digest of the session is stored, 64 lowercase characters; each byte is
      // masked to 0..255, so a byte of -1 prints as ff and 10 as 0a.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      observed = hex.toString();
    } catch (Exception error) {
      // SHA-256 is a required algorithm on Java platforms, so a failure here is turned into an
      // unchecked error rather than handled.
      throw new IllegalStateException(error);
    }
    String previous = prefs(context).getString("session_fingerprint", "");
    // A new or removed login drops the previous account's id, cursor and notifications before
    // anything new is fetched.
    if (!observed.equals(previous)) {
      clearAccount(context);
      prefs(context).edit().putString("session_fingerprint", observed).apply();
    }
    // Callers get the full cookie string, not just the session item, and send it unchanged with
    // the request.
    return cookie;
  }

  static void check(Context context, Runnable finished) {
    Context app = context.getApplicationContext();
    // Runs before the guards, so a logout or account switch clears old notifications even while
    // sync is off or another check is running.
    String cookie = observeSession(app);
    // The compareAndSet is evaluated last, so RUNNING is taken only once the other guards pass and
    // is never left set by this early return.
    if (!enabled(app) || !permitted(app) || !RUNNING.compareAndSet(false, true)) {
      finished.run();
      return;
    }
    // Logged out: there is nothing to fetch, so the stored account is cleared and the lock
    // released.
    if (cookie == null || cookie.isEmpty()) {
      clearAccount(app);
      RUNNING.set(false);
      finished.run();
      return;
    }
    // Read on the main thread and captured by the worker; only ids after it are requested, so a
    // cursor of 120 sends after=120.
    long cursor = prefs(app).getLong("cursor", 0);
    new Thread(() -> {
      HttpURLConnection connection = null;
      JSONObject payload = null;
      boolean unauthorized = false;
      try {
        connection = (HttpURLConnection) new URL("https://app.site.example/api/app-notifications?after=" + cursor).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        // Redirects are not followed, so a redirect gets neither 200 nor 401 and the run ends
        // without changing anything.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "SampleAndroid/" + BuildConfig.VERSION_NAME + " notification-check");
        int status = connection.getResponseCode();
        // 401 means the session is no longer accepted; any other non-200 status, or any exception
        // below, leaves payload null and the result is dropped.
        unauthorized = status == 401;
        if (status == 200) {
          try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) != -1; ) {
              // A body over 128 KiB, 131072 bytes, is rejected before the chunk is buffered; the
              // exception is swallowed like any other failure, leaving payload null.
              if (bytes.size() + count > 131072) throw new IllegalStateException("Response too large");
              bytes.write(buffer, 0, count);
            }
            payload = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
      final boolean finalUnauthorized = unauthorized;
      final JSONObject finalPayload = payload;
      MAIN.post(() -> {
        // Compares the cookie string sent with the request to the current one; if any cookie
        // changed during the fetch, the result may belong to another login and is discarded.
        boolean sessionChanged = !cookie.equals(observeSession(app));
        try {
          // Returns inside try still reach finally, so the lock is released and finished runs on
          // every outcome.
          if (!enabled(app) || sessionChanged) return;
          if (finalUnauthorized) { clearAccount(app); return; }
          // Permission is checked again because it may have been revoked while the request ran.
          if (finalPayload != null && permitted(app)) accept(app, finalPayload);
        } finally {
          RUNNING.set(false);
          finished.run();
        }
      });
    }, "notification-check").start();
  }

  /**
   * Throttles foreground checks to one per minute: with a stamp of 1,000,000 ms, a call at
   * 1,045,000 ms sees 45,000 < 60,000 and returns at once.
   */
  static void maybeCheck(Context context, Runnable finished) {
    long now = System.currentTimeMillis();
    if (now - prefs(context).getLong("foreground_checked_at", 0) < FOREGROUND_CHECK_INTERVAL_MS) {
      finished.run();
      return;
    }
    // The stamp is written before check runs, so a check that bails out or fails still uses up the
    // minute.
    prefs(context).edit().putLong("foreground_checked_at", now).apply();
    check(context, finished);
  }

  /**
   * Forgets which account the cursor belongs to, so the next accepted payload seeds a fresh cursor
   * instead of posting a backlog.
   */
  private static void clearAccount(Context context) {
    prefs(context).edit().remove("account").remove("cursor").apply();
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    if (notifications != null) notifications.cancelAll();
  }

  private static void accept(Context context, JSONObject payload) {
    long account = payload.optLong("user_id", 0);
    long latest = payload.optLong("latest_id", 0);
    // A missing or non-positive user_id or a negative latest_id makes the whole payload ignored,
    // with the cursor unchanged.
    if (account < 1 || latest < 0) return;
    SharedPreferences prefs = prefs(context);
    // First payload after a reset or from another user: notifications are cleared and the cursor
    // jumps to latest_id without posting, so older messages never notify.
    if (prefs.getLong("account", 0) != account) {
      NotificationManager existing = context.getSystemService(NotificationManager.class);
      if (existing != null) existing.cancelAll();
      prefs.edit().putLong("account", account).putLong("cursor", latest).apply();
      return;
    }
    JSONArray items = payload.optJSONArray("items");
    // More than 20 items rejects the whole batch; nothing is posted and the cursor does not move.
    if (items == null || items.length() > 20) return;
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    if (notifications == null) return;
    // Creating a channel that already exists leaves it in place, so doing it on each run keeps it
    // present before the first notify.
    NotificationChannel channel = new NotificationChannel("community_updates", "社区消息", NotificationManager.IMPORTANCE_DEFAULT);
    notifications.createNotificationChannel(channel);
    long cursor = prefs.getLong("cursor", 0);
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      long id = item.optLong("id", 0);
      // Skips ids the cursor already covers: with cursor 50, id 50 is skipped and 51 is posted.
      if (id <= cursor) continue;
      String relative = item.optString("url", "/account/messages?tab=notifications");
      // Only a path starting with a single slash is joined to the site origin; a full URL or a //
      // form falls back to the notifications tab.
      String url = relative.startsWith("/") && !relative.startsWith("//") ? "https://app.site.example" + relative : "https://app.site.example/account/messages?tab=notifications";
      // The joined URL must also pass UrlPolicy.isFirstParty, or the same default page is used.
      if (!UrlPolicy.isFirstParty(url)) url = "https://app.site.example/account/messages?tab=notifications";
      Intent open = new Intent(context, MainActivity.class)
        .putExtra("open_url", url)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Each id gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite another
      // notification's open_url; Long.hashCode leaves ids below 2^31 unchanged, so id 42 uses 42.
      PendingIntent pending = PendingIntent.getActivity(context, Long.hashCode(id), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String title = item.optString("title", "新消息");
      String body = item.optString("body", "");
      Notification notification = new Notification.Builder(context, "community_updates")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .build();
      // The tag is keyed by id, so a repeated id replaces its notification rather than adding
      // another.
      notifications.notify("inbox-" + id, 0, notification);
    }
    // The cursor only moves forward or stays: with 50 stored, a next_cursor of 40 is ignored and
    // 60 is saved; without next_cursor the old value is written again.
    long nextCursor = payload.optLong("next_cursor", cursor);
    if (nextCursor >= cursor) prefs.edit().putLong("cursor", nextCursor).apply();
  }
}
