/*
 * run hands over an action, and isUIThread tells whether the current thread is the UI thread.
 */
package fox.core;

/**
 * Runs work on the UI thread.
 */
public interface UIEventExecutor {
	public void run(Runnable action);

	public boolean isUIThread();
}
