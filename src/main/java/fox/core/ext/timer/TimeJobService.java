/*
 * Receives each scheduled run of the timer job, passes its parameters to a handler, and there
 * finishes the job and has TimerRegister check its timers. On Android N and later it finishes with
 * a reschedule request, so the backoff set in TimerRegister.start spaces the next run; older
 * versions use a periodic job and need none.
 */
package fox.core.ext.timer;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TimeJobService extends JobService {

    private static Logger logger = LoggerFactory.getLogger(TimeJobService.class);

    /**
     * The handler is bound to the looper of the thread that builds the service, so jobFinished and
     * the timer check run there after onStartJob has returned.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                jobFinished((JobParameters) msg.obj, true);
            } else {
                jobFinished((JobParameters) msg.obj, false);
            }

            TimerRegister.getInstance().trigger();

            return true;
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logger.info("------------>1 Service", "onStartCommand");

        return JobService.START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        logger.info("------------>2 Service", "onStartJob");
        Message m = Message.obtain();
        m.obj = params;
        handler.sendMessage(m);
        // Returning true keeps the job open until the handler calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        logger.info("------------>3 Service", "onStopJob");
        return false;
    }
}
