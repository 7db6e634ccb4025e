/*
 * Maps a child task's 0–100 progress onto a slice of subWork units in a parent monitor. Each step
 * is reported as sub-task work under the current task name, and cancellation is shared with the
 * parent.
 */
package fox.core.boot;

public class SubProgressMonitor implements IProgressMonitor{
	private IProgressMonitor progressMonitor;
	private double scale;
	private int subWork;
	private String name;
	private int totalWork;
	private int reported;
	
	public SubProgressMonitor(IProgressMonitor progressMonitor,int subWork){
		this.progressMonitor = progressMonitor;
		scale = subWork/100.0;
		this.subWork = subWork;
	}
	@Override
	public void setTaskName(String name) {
		this.name = name;
		progressMonitor.setTaskName(name);
	}
	
	@Override
	public void worked(int work) {
		totalWork += work;
		// Truncates on each call. For example, with subWork 33, worked(10) reports 3 rather than
		// 3.3.
		int scaledWork = (int)(work * scale);
		reported += scaledWork;
		this.progressMonitor.workSubTask(name, scaledWork);
	}

	@Override
	public void done() {
		// Only the rest of subWork, on top of what worked has reported already.
		this.progressMonitor.workSubTask(name, subWork - reported);
		reported = subWork;
	}
	@Override
	public boolean isCanceled() {
		return this.progressMonitor.isCanceled();
	}
	@Override
	public void setCanceled(boolean value) {
		this.progressMonitor.setCanceled(value);
	}
	
	/**
	 * Nested sub-task reports sent to this monitor are ignored.
	 */
	@Override
	public void doneSubTask(String name) {
		
	}
	@Override
	public void workSubTask(String taskName, int work) {
		
	}
	@Override
	public void rollback() {
		// Passing negative work undoes everything worked has accumulated, and totalWork returns to
		// 0.
		worked(totalWork * -1);
	}
}
