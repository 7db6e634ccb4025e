/*
 * Keeps a process-wide table of interval timers and drives them from one scheduled system job:
 * start schedules TimeJobService, whose runs call trigger, which adds the time since the previous
 * trigger to each timer and fires those whose interval is reached. Timers fire only at check
 * times, so their resolution is the check interval. Each firing runs its callback on a new thread.
 */
package fox.core.ext.timer;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.preference.ConfigPreference;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TimerRegister {

    private static TimerRegister instance = new TimerRegister();

    /**
     * Fixed job id; start and stop cancel by it, so at most one timer job is scheduled.
     */
    private int jobId = 0x013C;
    private long lastTriggerTime = 0L;
    private AtomicLong seed = new AtomicLong(0L);
    private Map<Long, TimerNode> register = new ConcurrentHashMap<Long, TimerNode>();
    private boolean started = false;

    public static TimerRegister getInstance() {
        return instance;
    }

    public boolean start() {

        // Below Lollipop nothing is scheduled and started stays false, so isStarted keeps
        // returning false there.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            return true;
        }

        ConfigPreference pref = ConfigPreference.getInstance();
        // Check spacing in milliseconds, read from the timer configuration; the default is 600000
        // (ten minutes).
        long checkInterval = pref.getLong("timer", "checkInterval", 10 * 60 * 1000L);

        Context context = Platform.getInstance().getContext();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first makes a repeated start replace the pending job instead of adding a
        // second one.
        jobScheduler.cancel(jobId);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, TimeJobService.class));

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            // A minimum latency equal to the deadline makes each run a one-shot job due
            // checkInterval after scheduling.
            builder.setMinimumLatency(checkInterval);
            builder.setOverrideDeadline(checkInterval);
            // With the linear policy and needsReschedule=true in TimeJobService, this spaces the
            // next run by checkInterval.
            builder.setBackoffCriteria(checkInterval, JobInfo.BACKOFF_POLICY_LINEAR);
        } else {
            builder.setPeriodic(checkInterval);
        }

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        builder.setRequiresCharging(false);

        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);

        started = true;

        return true;
    }

    public boolean stop() {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Context context = Platform.getInstance().getContext();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(jobId);
        }

        started = false;

        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public long setTimer(ICallback callback, long interval) {

        // incrementAndGet makes ids start at 1 and stay unique within the process, even across
        // concurrent calls.
        long id = seed.incrementAndGet();

        TimerNode node = new TimerNode();
        node.interval = interval;
        node.callback = callback;

        register.put(id, node);

        return id;
    }

    public void clearTimer(long id) {
        register.remove(id);
    }

    public void clearAll() {
        register.clear();
    }

    public void trigger() {

        long curTime = System.currentTimeMillis();
        long time = curTime - lastTriggerTime;

        Map<Long, TimerNode> map = new HashMap<Long, TimerNode>();
        // Iterating over a snapshot keeps timers added or removed during the pass out of it; the
        // nodes are shared, so elapsed changes still apply to the live timers.
        map.putAll(register);

        for(Map.Entry<Long, TimerNode> entry : map.entrySet() ) {
            TimerNode node = entry.getValue();

            // Each timer adds up the time since the last check and fires once the sum reaches its
            // interval, then counts again from 0. With checks every 600000 ms, an interval of
            // 300000 fires on each check, and an interval of 900000 on every second check.
            node.elapsed += time;
            if( node.interval <= node.elapsed ) {
                node.elapsed = 0;
                run(node.callback);
            }
        }

        lastTriggerTime = curTime;
    }

    private void run(final ICallback callback) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Timer callbacks get SUCCESS, an empty message and the data string {}.
                callback.run(ICallback.SUCCESS, "", "{}");
            }
        };

        thread.start();
    }

    private class TimerNode {
        public long interval;
        public long elapsed;
        public ICallback callback;
    }
}
