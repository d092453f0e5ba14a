/*
 * Runs each periodic check: onStartJob posts MessageSync.check to the main thread and keeps the
 * job open; the callback calls jobFinished unless the system stopped the job, and a stop requests
 * rescheduling.
 */
package cn.galvibex.linxtech;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public final class MessageSyncJob extends JobService {
  private boolean stopped;

  @Override public boolean onStartJob(JobParameters parameters) {
    stopped = false;
    new Handler(Looper.getMainLooper()).post(() -> MessageSync.check(this, () -> {
      if (!stopped) jobFinished(parameters, false);
    }));
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    stopped = true;
    return true;
  }
}
