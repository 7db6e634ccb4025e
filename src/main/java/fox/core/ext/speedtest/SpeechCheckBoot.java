/*
 * Ties the shared SpeedChecker singleton to the boot lifecycle, naming a progress task on the
 * monitor before and after each step and tracking whether the start step has run.
 */
package fox.core.ext.speedtest;

import android.content.Context;

import fox.core.boot.IBoot;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.Status;

/**
 * Boot step that starts the shared SpeedChecker on start and stops it on stop. Both steps always
 * report status 0.
 */
public class SpeechCheckBoot implements IBoot {

    /**
     * Set only after checker.run() returns, so an exception there leaves it false.
     */
    private boolean started = false;

    @Override
    public Status start(Context context, IProgressMonitor monitor) {
        monitor.setTaskName("\u542f\u52a8\u7f51\u7edc\u6d4b\u901f\u5668");
        SpeedChecker checker = SpeedChecker.getInstance();
        // SpeechTestProxy drives the same getInstance() checker, so starting it here also serves
        // monitors registered from JavaScript.
        checker.run();
        started = true;
        monitor.setTaskName("\u542f\u52a8\u7f51\u7edc\u6d4b\u901f\u5668\u5b8c\u6210");
        return new Status(0);
    }

    @Override
    public Status stop(Context context, IProgressMonitor monitor) {
        monitor.setTaskName("\u5173\u95ed\u7f51\u7edc\u6d4b\u901f\u5668");
        SpeedChecker checker = SpeedChecker.getInstance();
        // Stops that same shared instance, whichever caller started it.
        checker.stop();
        started = false;
        monitor.setTaskName("\u5173\u95ed\u7f51\u7edc\u6d4b\u901f\u5668\u5b8c\u6210");
        return new Status(0);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

}
