/*
 * Boot step that prepares the shared MessageDispatcher singleton: start initialises it and reports
 * 100 units of work to the monitor, and stop destroys it. A failure during start is only logged,
 * and started is still set afterwards. So isStarted tells whether start has run, not whether the
 * dispatcher came up, and start always returns status 0.
 */
package fox.core.comm.socket;

import android.content.Context;

import fox.core.boot.IBoot;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketCommBoot implements IBoot {
    private static Logger logger = LoggerFactory.getLogger(SocketCommBoot.class);
    private boolean started = false;
    private String name = "socket通信预启动模块";

    public String getName() {
        return name;
    }

    @Override
    public Status start(Context context, IProgressMonitor monitor) {
        // 初始化分发器
        try {
            monitor.setTaskName("初始化消息分发器");
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            dispatcher.init();
            monitor.worked(100);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        started = true;
        return new Status(0);
    }

    @Override
    public Status stop(Context context, IProgressMonitor monitor) {
        // The flag is cleared before destroy is called, so isStarted already reports false while
        // the dispatcher is being released.
        started = false;
        // 释放分发器资源
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.destroy();
        return new Status(0);
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
