/*
 * Ignores every progress call and keeps only the cancel flag. After setCanceled(true), isCanceled
 * returns true, so a task it monitors can still be stopped.
 */
package fox.core.boot;

/**
 * A progress monitor that reports nowhere.
 */
public class NullProgressMonitor implements IProgressMonitor {
	private boolean canceled;

	public void setTaskName(String name) {
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void worked(int work) {
	}

	public void rollback() {
	}

	public void done() {
	}

	public void workSubTask(String taskName, int work) {
	}

	public void doneSubTask(String taskName) {
	}
}
