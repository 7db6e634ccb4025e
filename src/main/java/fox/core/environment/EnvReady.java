/*
 * Boot step that deletes configured paths at startup. start reads the comma-separated "clearDirs"
 * value of the "environment" section, which is empty by default, and passes each entry to
 * FileAccessor.delete in order. Any exception is logged and skips the remaining entries, yet start
 * still marks itself started and returns status 0. stop does nothing.
 */
package fox.core.environment;

import android.content.Context;

import fox.core.boot.IBoot;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.Status;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvReady implements IBoot {
    private Logger logger = LoggerFactory.getLogger(EnvReady.class);
    private boolean started = false;

    @Override
    public Status start(Context context, IProgressMonitor monitor) {
        try {
            String clearDirs = ConfigPreference.getInstance().getString("environment", "clearDirs", "");
            String[] dirs = StringUtil.split(clearDirs, ",");
            FileAccessor fileAccessor = FileAccessor.getInstance();
            for (int i = 0; i < dirs.length; i++) {
                fileAccessor.delete(dirs[i]);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        started = true;
        return new Status(0);
    }

    @Override
    public Status stop(Context context, IProgressMonitor monitor) {
        return new Status(0);
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
