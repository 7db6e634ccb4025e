/*
 * Lifecycle contract for boot modules that BootManager instantiates, starts in dependency order
 * and later stops.
 */
package fox.core.boot;

import android.content.Context;

public interface IBoot {

	public Status start(Context context, IProgressMonitor monitor);
	
	public Status stop(Context context, IProgressMonitor monitor);
	
	public boolean isStarted();
}
