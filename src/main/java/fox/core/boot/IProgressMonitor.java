/*
 * Progress-reporting contract covering task names, cancellation and work units, plus the sub-task
 * reports that SubProgressMonitor forwards to its parent.
 */
package fox.core.boot;

public interface IProgressMonitor {
	public void setTaskName(String name);
	
	public void setCanceled(boolean value);
	public boolean isCanceled();
	
	public void worked(int work);
	public void rollback();//回滚所有进度，百分比归0
	public void done();

	public void workSubTask(String taskName, int work);
	public void doneSubTask(String taskName);
}
