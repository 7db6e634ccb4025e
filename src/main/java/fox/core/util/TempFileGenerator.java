/*
 * Creates temp files through FileAccessor, named by a rotating counter, by the current
 * millisecond, or taken from a fixed path list. Counter names recycle, so later calls reuse
 * earlier names. The counter is the only mutable state, and it is updated under synchronization.
 */
package fox.core.util;

import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.IOException;

public class TempFileGenerator {
	
	/**
	 * When non-empty, createTimeStampTmpFile(String) and createTmpFile(int, String) take their
	 * paths from here instead of tmpDir.
	 */
	private String[] pathList;
	private String tmpDir;	
	private int count = 0;
	private int maxCircleCount = 100;
	
	public TempFileGenerator(String tmpDir, int maxCircleCount){
		this.tmpDir = tmpDir;
		this.maxCircleCount = maxCircleCount;
	}
	
	public TempFileGenerator(String tmpDir, int maxCircleCount,String[] pathList){
		this.tmpDir = tmpDir;
		this.maxCircleCount = maxCircleCount;
		this.pathList = pathList;
	}
	
	/**
	 * The count is raised before the check, so maxCircleCount 100 gives 1, 2, …, 99, 0, 1; a value
	 * of 1 or less always gives 0.
	 */
	private synchronized int getCircleIndex(){
		this.count++;
		if(this.count >= this.maxCircleCount){
			this.count = 0;
		}
		return this.count;
	}

	public File getRoot() {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		return fileAccessor.getFile(this.tmpDir);
	}

	public File createTmpFile(String path) throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		return fileAccessor.createNewFile(path);
	}
	
	
	
	public File createCircleTmpFile(String postfix) throws IOException {
		return this.createCircleTmpFile(this.tmpDir, postfix);
	}
	
	public File createCircleTmpFile(String root, String postfix) throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		
		root = fileAccessor.formatPath(root);
		
		int index = this.getCircleIndex();
		String path = root + "/" + index + "." + postfix;
		return this.createTmpFile(path);
	}
	
	public File createTimeStampTmpFile(String postfix) throws IOException {	
		if(this.pathList != null && this.pathList.length >0)
			return this.createTmpFile(this.pathList[0],postfix);
		else
			return this.createTimeStampTmpFile(tmpDir, postfix);
	}
	
	/**
	 * With a path list, the postfix is ignored and an index outside the array throws; without one,
	 * the index is ignored.
	 */
	public File createTmpFile(int index, String postfix) throws IOException {
		if(this.pathList != null && this.pathList.length >0)
			return this.createTmpFile(this.pathList[index]);
		else
			return	this.createTimeStampTmpFile(tmpDir, postfix);
	}
	
	public File createTimeStampTmpFile(String root, String postfix) throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		
		root = fileAccessor.formatPath(root);

		File file = null;
		
		// Retries while a file with the current millisecond name exists, so quick successive calls
		// still get distinct names.
		while (true) {
			long time = System.currentTimeMillis();
			String path = root + "/" + time + "." + postfix;
			file = fileAccessor.getFile(path);
			
			if (!file.exists()) {
				fileAccessor.createNewFile(path);
				break;
			}
		}
		
		return file;
	}
	
	public File createTmpFile(String path, String postfix) throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		
		path = fileAccessor.formatPath(path);

		// The named file is used as it is when it already exists.
		return fileAccessor.createNewFile(path + "." + postfix);
	}
}
