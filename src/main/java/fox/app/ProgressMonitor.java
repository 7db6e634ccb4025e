/*
 * Passes BootManager progress on to MainActivity: the task name and a running total capped at 100
 * go to setBootStatus, and done triggers finishBoot. The cancel flag is only stored.
 */
package fox.app;

import fox.core.boot.IProgressMonitor;

/**
 * 启动进度监视器
 * 
 */
public class ProgressMonitor implements IProgressMonitor {
	private MainActivity mainActivity;

	private String name;
	private int work;
	private boolean isCanceled = false;

	public ProgressMonitor(MainActivity activity) {
		mainActivity = activity;
	}

	public void setTaskName(String name) {
		this.name = name;

		worked(0);
	}

	/**
	 * Adds work to the running total and caps it at 100; for example, 60 plus 50 reports 100.
	 * Negative amounts lower the total.
	 */
	public void worked(int work) {
		this.work = this.work + work;

		if (this.work >= 100) {
			this.work = 100;
		}

		mainActivity.setBootStatus(name, this.work);
	}

	public void done() {
		mainActivity.finishBoot();
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean value) {
		isCanceled = value;
	}

	/**
	 * Subtracts the current total, which resets progress to 0 and reports it.
	 */
	public void rollback() {
		worked(-1 * work);
	}

	public void workSubTask(String name, int work) {
		this.work = this.work + work;

		if (this.work >= 100) {
			this.work = 100;
		}

		mainActivity.setBootStatus(name, this.work);
	}

	public void doneSubTask(String name) {
		mainActivity.setBootStatus(name, work);
	}
}
