/*
 * Defines one update unit, found by its request path. AppRenovator sets its server address, calls
 * check, and calls update when check returns code 10; each call reports progress to the monitor
 * and returns an UpdateStatus.
 */
package fox.core.version;

import fox.core.boot.IProgressMonitor;

import java.io.File;

public interface IUpdateTask {

	public String getRequestPath(); 

    public void setRequestPath(String requestPath);
    
	public String getAddress();
	
	public void setAddress(String address);

	/**
	 * When true, AppRenovator ends the whole run if this task returns code 1, 3 or 6.
	 */
	public boolean getNecessary();
	
	public void setNecessary(boolean necessary);
	
	public boolean isUpdatedRestart();
	
	public void setUpdatedRestart(boolean restart);
	
	public int getTimeout();
	
	public void setTimeout(int timeout);
	
	public int getDownloadUnitCount();

	public void setDownloadUnitCount(int downloadUnitCount);

	public long getDownloadUnitSize();

	public void setDownloadUnitSize(long downloadUnitSize);

	public long getLargeFileSize();
	
	public void setLargeFileSize(long largeFileSize);

	public int getNeedDownloadCount();
	
	public long getNeedDownloadSize();
	
	public File getSaveFile();
	
	public void setSaveFile(File saveFile);
	
	public UpdateStatus update(IProgressMonitor monitor);
	
	public UpdateStatus check(IProgressMonitor monitor);
	
}
