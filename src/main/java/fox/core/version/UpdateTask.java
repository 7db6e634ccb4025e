/*
 * Keeps a local resource directory or single file in line with a remote file service. It fetches
 * the server's list of path, MD5 and size entries under the request path and hashes every
 * non-empty local file. Server files that are missing or differ locally are marked for download,
 * and local files with no server entry are marked for deletion. run does the whole job in one
 * pass; check only computes the lists into instance fields, and update then downloads and deletes
 * from them, so check must come before update, getNeedDownloadCount and getNeedDownloadSize. Large
 * files are fetched one at a time, smaller ones in units bounded by count and total size, and an
 * UpdateStatus code reports the outcome.
 */
package fox.core.version;

import fox.core.boot.IProgressMonitor;
import fox.core.comm.http.HttpRequester;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检测更新任务
 *
 */
public class UpdateTask implements IUpdateTask {

	/** 日志 */
	private static Logger logger = LoggerFactory.getLogger(UpdateTask.class);
	
	/** 文件上传下载服务名称 */
	private static String FILE_SERVICE = "publicity/fileService"; //$NON-NLS-1$
	
	/**
	 * Server entries from the last check, keyed by full server path; read by update and
	 * getNeedDownloadSize, while run builds its own local map instead.
	 */
	private Map<String,Node> serverResourceStamps = new HashMap<String,Node>();
	
	/**
	 * Local relative paths that matched no server entry; refilled by both run and check and
	 * consumed by the deletion step of run and update.
	 */
	private List<String> removeFileList = new ArrayList<String>();
	
	/**
	 * Server paths that check found missing or changed locally; update iterates it and
	 * getNeedDownloadCount returns its size.
	 */
	private Set<String> needDownloadSet = new HashSet<String>();
	
	/** 网络地址 */
	private String address;
	
	/** 需要更新的资源请求路径 */
	private String requestPath;
	
	/** 更新资源保存路径 */
	private File saveFile;
	
	/** 网络连接超时时长 */
	private int timeout = 180000;
	
	/** 更新后，重启 */
	private boolean updatedRestart = false;
	
	/** 必要更新 */
	private boolean necessary  = true;
	
	/** 下载进行分批时，每一批下载资源的大小总计 */
	private long downloadUnitSize = -1;
	
	/** 下载时，每一批下载资源的个数总计 */
	private int downloadUnitCount = -1;
	
	/**
	 * 下载时，判定大文件的临界值。
	 * 超过该值不参于资源分批下载，只做单个下载处理
	 */
	private long largeFileSize = 5*1024*1024;
	
	/**
	 * Leaves address, requestPath and saveFile null, so the setters must be called before check or
	 * run, which dereference them.
	 */
	public UpdateTask(){
		
	}
	
	/**
	 * @param address
	 * @param requestPath
	 * @param saveFile
	 */
	public UpdateTask(String address,String requestPath,File saveFile,int timeout,
			int downloadUnitCount,long downloadUnitSize,long largeFileSize){
		this.address = address;
		this.requestPath =requestPath;
		this.saveFile = saveFile;
		this.timeout = timeout;
		this.downloadUnitCount = downloadUnitCount;
		this.downloadUnitSize = downloadUnitSize;
		this.largeFileSize = largeFileSize;
	}
	
	/**
	 * Builds a map from each non-empty local file's path relative to saveFile to its MD5,
	 * measuring the walk time only when debug logging is on.
	 */
	private Map<String, String> loadLocalCache() {
		long startTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()){
			String absolutePath = saveFile.getAbsolutePath();
			logger.debug("遍历资源保存目录:" + absolutePath); //$NON-NLS-1$
		}
		Map<String, String> stampCache = new HashMap<String, String>();
		refreshFileList(saveFile, saveFile, stampCache);
		if (logger.isDebugEnabled()){
			long elapsed = System.currentTimeMillis() - startTime;
			logger.debug("资源遍历耗时:" + elapsed + "毫秒"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return stampCache;
	}
	
	/**
	 * Recursively walks file, keying each non-empty regular file by its name relative to root.
	 * Zero-length files are skipped, just as server entries of size 0 are dropped, and a directory
	 * whose listFiles returns null is skipped. A hashing failure stores an empty MD5, so the file
	 * is still recorded rather than treated as extra and deleted.
	 */
	private void refreshFileList(final File file, File root, Map<String, String> stampCache) {
		if (file.isFile() && file.length() > 0){
			String name = this.getFileName(file, root);
			String md5;
			try {
				md5 = MD5Util.digestMD5(file);
			} catch (Exception e) {
				md5 = ""; //$NON-NLS-1$
				logger.error("文件[" + name + "]计算MD5码出错", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			stampCache.put(name, md5);
		} else if(file.isDirectory()){
			File[] files = file.listFiles();
			if (files != null){
				for(int i = 0; i < files.length; i++){
					refreshFileList(files[i], root, stampCache);
				}
			}
		}
	}

	/**
	 * 将相对路径拼接到资源保存目录下，结果不在保存目录内时返回<code>null</code>
	 */
	private File resolveLocalFile(String localPath) {
		File file = new File(this.saveFile, localPath);
		try {
			// Canonicalizing resolves '..' segments, so under saveFile /data/res the relative path
			// ../x becomes /data/x, which fails the prefix test below and yields null; an
			// IOException also yields null.
			String base = this.saveFile.getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/res2 from passing the prefix
			// test for /data/res.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * 待下载文件中小于大文件阈值、按批下载的标准文件个数
	 */
	private int countStandardFiles(Set<String> paths, Map<String,Node> stamps) {
		// Every path must be a key of stamps or the size read throws; the count seeds standardLeft
		// so that the last partial unit gets flushed.
		int count = 0;
		for (String path : paths) {
			if (stamps.get(path).size < this.largeFileSize) {
				count++;
			}
		}
		return count;
	}

	/**
	 * For the root itself returns its bare name, which is the same key run and check derive for a
	 * single-file resource. Otherwise it strips the root's absolute path plus one separator and
	 * turns backslashes into slashes so keys compare with server paths, e.g. root C:\res and file
	 * C:\res\img\a.png give img/a.png. Any exception is logged and yields an empty name.
	 */
	private String getFileName(File file,File root){
		try {
			String name;
			if (file == root){
				name = file.getName();
			}else{
				name = file.getAbsolutePath();
				int len = root.getAbsolutePath().length();
				name = name.substring(len + 1).replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return name;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Checks, downloads and deletes in one call, with progress split 20/70/10. The server map and
	 * download set are locals here, so the fields read by update and getNeedDownloadSize stay
	 * untouched, while removeFileList is refilled.
	 */
	public UpdateStatus run(IProgressMonitor monitor) {
		UpdateStatus status;
		monitor.setTaskName("资源更新检查"); //$NON-NLS-1$
		if (logger.isDebugEnabled()){
			logger.debug("检查资源,是否需要更新 path:" + this.requestPath); //$NON-NLS-1$
		}
		
		String[] lines;
		try {
			// A listing failure returns status 1 after 20 progress units; a null or empty listing
			// returns status 2 and marks the monitor done.
			lines = HttpRequester.listRemoteFileStamps(address,FILE_SERVICE,requestPath, // 检查根目录
					"relative", -1); //$NON-NLS-1$
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			monitor.setTaskName("网络异常,无法获取资源信息"); //$NON-NLS-1$
			monitor.worked(20);
			status = new UpdateStatus(1,e.getMessage());
			return status;
		}
		if (lines == null || lines.length == 0) {
			StringBuilder infoSb = new StringBuilder();
			infoSb.append("服务器没有更新资源:"); //$NON-NLS-1$
			infoSb.append(requestPath);
			logger.warn(infoSb.toString());
			monitor.setTaskName("检查资源完成，不需要更新"); //$NON-NLS-1$
			monitor.done();
			status = new UpdateStatus(2,infoSb.toString());
			return status;
		} 
		
		int requestPathLen = requestPath.length();
		Map<String,Node> serverResourceStamps = new HashMap<String,Node>();
		for (int i = 0; i < lines.length; i++) {
			// Each line is split into path, MD5 and size; a non-numeric size makes Long.parseLong
			// throw NumberFormatException out of run. Entries of size 0 are dropped.
			String fields[] = StringUtil.split(lines[i], HttpRequester.ITEM_SPLITOR);
			String path = fields[0];
			String md5 = fields[1];
			long size = Long.parseLong(fields[2]);
			
			if (size != 0) { // 去除目录
				Node node = new Node();
				node.md5 = md5;
				node.size = size;
				// A path exactly as long as requestPath names the requested resource itself, so it
				// is a single file rather than an entry inside a directory.
				if (path.length() == requestPathLen) {
					node.singleFile = true;
				} else {
					node.singleFile = false;
				}

				serverResourceStamps.put(path, node);
			}
		}
		if (logger.isDebugEnabled()){
			StringBuilder infoSb = new StringBuilder();
			infoSb.append("获得服务器缓存:"); //$NON-NLS-1$
			infoSb.append(serverResourceStamps.size());
			infoSb.append("条,缓存内容:"); //$NON-NLS-1$
			infoSb.append(serverResourceStamps);
			logger.debug(infoSb.toString());
		}
		Map<String, String> clientResourceStamps = loadLocalCache();
		if (logger.isDebugEnabled()){
			StringBuilder infoSb = new StringBuilder();
			infoSb.append("获得本地缓存:"); //$NON-NLS-1$
			infoSb.append(clientResourceStamps.size());
			infoSb.append("条,缓存内容:"); //$NON-NLS-1$
			infoSb.append(clientResourceStamps);
			logger.debug(infoSb.toString());
		}
		
		// 定位相对路径开始位置
		int parentPathLen = requestPathLen+1;
		Set<String> needDownloadSet = new  HashSet<String>();
		for(String path : serverResourceStamps.keySet()){
			Node serverNode = serverResourceStamps.get(path);
			
			String key;
			// A single file is matched by its last path segment, the name getFileName gives for a
			// root file. A directory entry drops requestPath and the following slash, e.g.
			// requestPath res/app and path res/app/img/a.png give img/a.png.
			if (serverNode.singleFile){ // 单个文件,去除目录
				int index = path.lastIndexOf('/') + 1;
				key = path.substring(index);
			} else {
				key = path.substring(parentPathLen);
			}
			
			// remove rather than get, so whatever is left in the local map afterwards has no
			// server counterpart and becomes the delete list.
			String clientMd5 = clientResourceStamps.remove(key);
			if (clientMd5 == null){ // 文件不存在
				needDownloadSet.add(path);
				if (logger.isDebugEnabled()){
					StringBuilder infoSb = new StringBuilder();
					infoSb.append("文件["); //$NON-NLS-1$
					infoSb.append(path);
					infoSb.append("]本地不存在,加入下载列表"); //$NON-NLS-1$
					logger.debug(infoSb.toString());
				}
			} else {
				if (!clientMd5.equals(serverNode.md5)){ // 文件更新
					needDownloadSet.add(path);
					if (logger.isDebugEnabled()){
						StringBuilder infoSb = new StringBuilder();
						infoSb.append("MD5比较不一致,文件["); //$NON-NLS-1$
						infoSb.append(path);
						infoSb.append("]本地MD5["); //$NON-NLS-1$
						infoSb.append(clientMd5);
						infoSb.append("],服务端MD5["); //$NON-NLS-1$
						infoSb.append(serverNode.md5);
						infoSb.append("]"); //$NON-NLS-1$
						logger.debug(infoSb.toString());
					}
				}
			}
		}
		
		// 记录需要删除的文件
		removeFileList.clear();
		removeFileList.addAll(clientResourceStamps.keySet());
		
		int downloadSize = needDownloadSet.size();
		String tipMsg = "检查资源完成，需要更新资源个数 size:" + downloadSize; //$NON-NLS-1$
		logger.debug(tipMsg);
		monitor.setTaskName(tipMsg);
		monitor.worked(20);
		if (downloadSize > 0){
			long unitSize = 0;
			int unitCount = 0;
			List<String> downloadFileUnit = new ArrayList<String>();	// 批量下载FILE_SERVICE选项
			
			// The 70 download units are shared per file: 3 files get 70/3 = 23 each, while 100
			// files would get 0, which is raised to 1.
			int downloadTaskSize = 70; // 更新资源进度根据多少分配
			if (downloadSize > 0){ // 防止除0
				// 将更新资源进度将需要更新资源的个数分割
				downloadTaskSize = 70 / downloadSize;
				if (downloadTaskSize == 0){
					downloadTaskSize = 1;
				}
			}
			
			int downloadIndex = 0;
			int standardLeft = countStandardFiles(needDownloadSet, serverResourceStamps);	// 尚未下载的标准文件个数
			for( Iterator<String> it = needDownloadSet.iterator(); it.hasNext();) {
				String path = it.next();
				Node node = serverResourceStamps.get(path);
				
				String remotePath = path;
				
				// 不进行分批的下载(大文件)
				if (node.size >= largeFileSize){
					// Files at or above largeFileSize bypass units and go through
					// breakpointDownload one by one. A single-file resource is written to saveFile
					// itself and a directory entry to its resolved path under saveFile. A path
					// escaping saveFile aborts with status 3, as does a false result or an
					// exception.
					File file = saveFile;
					if (!node.singleFile){ // 目录资源,拼接相对路径
						String localPath = path.substring(parentPathLen);
						file = resolveLocalFile(localPath);
						if (file == null) {
							logger.error("文件路径超出资源保存目录:" + remotePath); //$NON-NLS-1$
							status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
							return status;
						}
					}
					downloadIndex += 1;
					boolean downloaded;
					try {
						StringBuilder infoSb = new StringBuilder();
						infoSb.append("正在下载文件("); //$NON-NLS-1$
						infoSb.append(downloadIndex);
						infoSb.append("/"); //$NON-NLS-1$
						infoSb.append(downloadSize);
						infoSb.append(")"); //$NON-NLS-1$
						monitor.setTaskName(infoSb.toString());
						logger.info(infoSb.toString());
						
						downloaded = HttpRequester.breakpointDownload(
								address, FILE_SERVICE,remotePath, file, timeout, -1,null);
						if (!downloaded) {
							StringBuilder errorMsg = new StringBuilder();
							errorMsg.append("文件下载失败:"); //$NON-NLS-1$
							errorMsg.append(remotePath);
							logger.error(errorMsg.toString());
							
							status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
							return status;
						}
					} catch (Exception e) {
						StringBuilder errorMsg = new StringBuilder();
						errorMsg.append("文件下载失败:"); //$NON-NLS-1$
						errorMsg.append(remotePath);
						logger.error(errorMsg.toString(), e);
						status = new UpdateStatus(3,e.getMessage());
						return status;
					}
					monitor.worked(downloadTaskSize);
					continue;
				}
				
				// 定位下载分批(标准文件)
				downloadFileUnit.add(remotePath);
				unitSize += node.size;
				unitCount++;
				standardLeft--;
				// A unit is flushed when it reaches downloadUnitCount files or downloadUnitSize
				// bytes, or when no standard files remain, so the last partial unit is not left
				// behind. With the default -1 limits both tests always pass and every standard
				// file forms its own unit; with a count limit of 3 and four standard files, the
				// units hold 3 and then 1.
				if (unitCount >= downloadUnitCount || unitSize >= downloadUnitSize 
						|| standardLeft == 0) {
					
					downloadIndex += (unitCount);
					
					StringBuilder infoSb = new StringBuilder();
					infoSb.append("更新文件("); //$NON-NLS-1$
					infoSb.append(downloadIndex);
					infoSb.append("/"); //$NON-NLS-1$
					infoSb.append(downloadSize);
					infoSb.append(")"); //$NON-NLS-1$
					monitor.setTaskName(infoSb.toString());
					logger.info(infoSb.toString());
					
					// Units of two or more files go to batchDownload with requestPath and saveFile
					// as target; any exception returns status 3.
					if (unitCount > 1) {
						String[] downloadFilePaths = downloadFileUnit
								.toArray(new String[0]);
						try {
							File unzipDir = this.saveFile;
							HttpRequester.batchDownload(address, FILE_SERVICE,
									requestPath, downloadFilePaths, unzipDir, true, timeout);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							status = new UpdateStatus(3,e.getMessage());
							return status;
						}
					} else {
						// A unit of one is the file just added, so node and path still describe it
						// and decide the target file exactly as for large files.
						File file = saveFile;
						if (!node.singleFile){ // 目录资源,拼接相对路径
							String localPath = path.substring(parentPathLen);
							file = resolveLocalFile(localPath);
							if (file == null) {
								logger.error("文件路径超出资源保存目录:" + remotePath); //$NON-NLS-1$
								status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
								return status;
							}
						}
						try {
							if (!HttpRequester.download(address, FILE_SERVICE, remotePath, file, timeout)) {
								StringBuilder errorMsg = new StringBuilder();
								errorMsg.append("文件下载失败:"); //$NON-NLS-1$
								errorMsg.append(remotePath);
								logger.error(errorMsg.toString());
								
								status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
								return status;
							}
						} catch (Exception e) {
							StringBuilder errorMsg = new StringBuilder();
							errorMsg.append("文件下载失败:"); //$NON-NLS-1$
							errorMsg.append(remotePath);
							logger.error(errorMsg.toString(), e);
							
							status = new UpdateStatus(3,e.getMessage());
							return status;
						}

						// Progress advances by the per-file share for each file in the unit.
						monitor.worked(downloadTaskSize * unitCount);
					}

					// Resetting the accumulators starts the next unit.
					downloadFileUnit.clear();
					unitSize = 0;
					unitCount = 0;
				}
			}
		}
		
		// 删除多余文件
		int count = 0;	// 删除任务进度变量，用于状态判定
		// Each leftover local key is deleted relative to saveFile, and only successful deletes are
		// counted.
		int deleteSize = removeFileList.size();
		String msg = "检查资源[" + requestPath + "]中的多余文件，需要删除个数:" + deleteSize; //$NON-NLS-1$ //$NON-NLS-2$
		monitor.setTaskName(msg);
		if (logger.isDebugEnabled()){
			logger.debug(msg);
		}
		for (int i = 0; i < deleteSize; i++) {
			String path = removeFileList.get(i);
			File extraFile = new File(saveFile,path);
			if (extraFile.delete()){
				count++;
			}
		}
		msg = "删除多余文件完成,删除文件个数:" + count; //$NON-NLS-1$
		monitor.setTaskName(msg);
		monitor.worked(10);
		if (logger.isDebugEnabled()){
			logger.debug(msg);
		}
		
		// Any failed delete yields status 6; otherwise status 7 is returned when restart after
		// update is enabled and something was downloaded, and 0 otherwise.
		if (count != deleteSize) {
			status = new UpdateStatus(6,msg);
		} else {
			// 更新后，重启
			boolean restart = this.isUpdatedRestart();
			if (restart && needDownloadSet.size() > 0){
				status = new UpdateStatus(7,msg);
			}else{
				status = new UpdateStatus(0,msg);
			}
		}
		return status;
	}

	/**
	 * Computes what needs downloading and deleting without touching local files and stores the
	 * server map, download set and delete list in fields for update. On success it fills the
	 * monitor completely and returns status 10.
	 */
	@Override
	public UpdateStatus check(IProgressMonitor monitor) {
		UpdateStatus status;
		monitor.setTaskName("资源更新检查"); //$NON-NLS-1$
		if (logger.isDebugEnabled()){
			logger.debug("检查资源,是否需要更新 path:" + this.requestPath); //$NON-NLS-1$
		}
		
		String[] lines;
		try{
			 // 快照请求路径
			String updateUrl = HttpRequester.resolvePath(address, FILE_SERVICE,
					requestPath, "relative", -1); //$NON-NLS-1$
			// resolvePath is asked for a path prefix first; when it returns one, the listing is
			// taken from that prefix joined with requestPath, otherwise from requestPath alone. A
			// failure in either step returns status 1 after marking the monitor done.
			if(!"".equals(updateUrl)){ //$NON-NLS-1$			
				// 检查快照路径下是否更新
				try {
					lines = HttpRequester.listRemoteFileStamps(address,FILE_SERVICE,updateUrl + requestPath, // 检查根目录
							"relative", -1); //$NON-NLS-1$
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					monitor.setTaskName("网络异常,无法获取资源信息"); //$NON-NLS-1$
					monitor.done();
					status = new UpdateStatus(1,e.getMessage());
					return status;
				}
			} else {
				// 检查请求路径下是否更新
				try {
					lines = HttpRequester.listRemoteFileStamps(address,FILE_SERVICE,requestPath, // 检查根目录
							"relative", -1); //$NON-NLS-1$
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					monitor.setTaskName("网络异常,无法获取资源信息"); //$NON-NLS-1$
					monitor.done();
					status = new UpdateStatus(1,e.getMessage());
					return status;
				}
			}
		} catch (Exception e){ // 获取灰度服务器信息
			logger.error(e.getMessage(), e);
			monitor.setTaskName("网络异常,无法获取灰度服务器信息"); //$NON-NLS-1$
			monitor.done();
			status = new UpdateStatus(1,e.getMessage());
			return status;
		}
		
		if (lines == null || lines.length == 0) {
			StringBuilder infoSb = new StringBuilder();
			infoSb.append("服务器没有更新资源:"); //$NON-NLS-1$
			infoSb.append(requestPath);
			logger.warn(infoSb.toString());
			
			monitor.setTaskName("检查资源完成，不需要更新"); //$NON-NLS-1$
			monitor.done();
			status = new UpdateStatus(2,infoSb.toString());
			return status;
		} 
		
		int requestPathLen = requestPath.length();
		// Clearing first keeps entries from an earlier check out of this one; parsing follows the
		// same rules as in run.
		serverResourceStamps.clear();
		for (int i = 0; i < lines.length; i++) {
			String fields[] = StringUtil.split(lines[i], HttpRequester.ITEM_SPLITOR);
			String path = fields[0];
			String md5 = fields[1];
			long size = Long.parseLong(fields[2]);
			
			if (size != 0) { // 去除目录
				Node node = new Node();
				node.md5 = md5;
				node.size = size;
				if (path.length() == requestPathLen) {
					node.singleFile = true;
				} else {
					node.singleFile = false;
				}

				serverResourceStamps.put(path, node);
			}
		}
		if (logger.isDebugEnabled()){
			int size = serverResourceStamps.size();
			String stamps = String.valueOf(serverResourceStamps);
			logger.debug("获得服务器缓存:" + size + "条,缓存内容:" + stamps); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Map<String, String> clientResourceStamps = loadLocalCache();
		if (logger.isDebugEnabled()){
			int size = clientResourceStamps.size();
			String stamps = String.valueOf(clientResourceStamps);
			logger.debug("获得本地缓存:" + size + "条,缓存内容:" + stamps); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Cleared so a repeated check recomputes the download set instead of accumulating it.
		this.needDownloadSet.clear();
		
		// 定位相对路径开始位置
		int parentPathLen = requestPathLen+1;
		// Key derivation, matching and the delete list follow the same rules as in run, but the
		// results stay in fields.
		for(String path : serverResourceStamps.keySet()){
			Node serverNode = serverResourceStamps.get(path);
			
			String key;
			if (serverNode.singleFile){ // 单个文件,去除目录
				int index = path.lastIndexOf('/') + 1;
				key = path.substring(index);
			} else {
				key = path.substring(parentPathLen);
			}
			
			String clientMd5 = clientResourceStamps.remove(key);
			if (clientMd5 == null){ // 文件不存在
				needDownloadSet.add(path);
				if (logger.isDebugEnabled()){
					StringBuilder infoSb = new StringBuilder();
					infoSb.append("文件["); //$NON-NLS-1$
					infoSb.append(path);
					infoSb.append("]本地不存在,加入下载列表"); //$NON-NLS-1$
					logger.debug(infoSb.toString());
				}
			} else {
				if (!clientMd5.equals(serverNode.md5)){ // 文件更新
					needDownloadSet.add(path);
					
					if (logger.isDebugEnabled()){
						String md5 = serverNode.md5;
						logger.debug("MD5比较不一致,文件[" + path + "]本地MD5[" + clientMd5 + "],服务端MD5[" + md5 + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
		}
		
		// 记录需要删除的文件
		removeFileList.clear();
		removeFileList.addAll(clientResourceStamps.keySet());
		
		int downloadSize = this.needDownloadSet.size();
		String tipMsg = "检查资源完成，需要更新资源个数 size:"+ downloadSize; //$NON-NLS-1$
		logger.debug(tipMsg);
		monitor.setTaskName(tipMsg);
		monitor.worked(100);
		monitor.done();
		
		status = new UpdateStatus(10,tipMsg);
		return status;
	}
	
	/**
	 * Downloads and deletes from the fields filled by the last check, with 100 progress units
	 * shared among downloads and 10 more for deletion. Unit rules, large-file handling and status
	 * codes mirror run.
	 */
	@Override
	public UpdateStatus update(IProgressMonitor monitor) {
		UpdateStatus status;
		int parentPathLen = this.getRequestPath().length() + 1;
		
		int downloadCount = this.getNeedDownloadCount();

		long unitSize = 0;
		int unitCount = 0;
		List<String> downloadFileUnit = new ArrayList<String>();
		// 100 is split per file with a floor of 1: 7 files get 100/7 = 14 each.
		int downloadTaskSize = 100;	// 更新资源进度根据多少分配
		if (downloadCount > 0){
			// 将更新资源进度将需要更新资源的个数分割
			downloadTaskSize = 100 / downloadCount;
			if (downloadTaskSize == 0){
				downloadTaskSize = 1;
			}
		}

		int downloadIndex = 0;
		// Node sizes come from the stored server map, so every path in needDownloadSet must be a
		// key there, which check ensures by filling both together.
		int standardLeft = countStandardFiles(needDownloadSet, this.serverResourceStamps);	// 尚未下载的标准文件个数
		for( Iterator<String> it = needDownloadSet.iterator(); it.hasNext();) {
			String path = it.next();
			Node node = this.serverResourceStamps.get(path);
			
			String remotePath = path;
			// 不进行分批的下载(大文件)
			if (node.size >= this.largeFileSize){
				File file = this.saveFile;
				if (!node.singleFile){ // 目录资源,拼接相对路径
					String localPath = path.substring(parentPathLen);
					file = resolveLocalFile(localPath);
					if (file == null) {
						logger.error("文件路径超出资源保存目录:" + remotePath); //$NON-NLS-1$
						status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
						return status;
					}
				}

				downloadIndex += 1;
				boolean downloaded;
				try {
					StringBuilder infoSb = new StringBuilder();
					infoSb.append("正在下载文件("); //$NON-NLS-1$
					infoSb.append(downloadIndex);
					infoSb.append("/"); //$NON-NLS-1$
					infoSb.append(downloadCount);
					infoSb.append(")"); //$NON-NLS-1$
					monitor.setTaskName(infoSb.toString());
					logger.info(infoSb.toString());
					
					downloaded = HttpRequester.breakpointDownload(address, FILE_SERVICE, remotePath,
							file, timeout, -1,null);
					if (!downloaded) {
						StringBuilder errorMsg = new StringBuilder();
						errorMsg.append("文件下载失败:"); //$NON-NLS-1$
						errorMsg.append(remotePath);
						logger.error(errorMsg.toString());
						
						status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
						return status;
					}
				} catch (Exception e) {
					StringBuilder errorMsg = new StringBuilder();
					errorMsg.append("文件下载失败:"); //$NON-NLS-1$
					errorMsg.append(remotePath);
					logger.error(errorMsg.toString(), e);
					
					status = new UpdateStatus(3,e.getMessage());
					return status;
				}
				monitor.worked(downloadTaskSize);
				continue;
			}
			
			// 标准下载
			downloadFileUnit.add(remotePath);
			unitSize += node.size;
			unitCount++;
			standardLeft--;
			if (unitCount >= this.downloadUnitCount || unitSize >= this.downloadUnitSize
					|| standardLeft == 0 ) {
				// 批量下载进行的数据统计
				downloadIndex += unitCount;
				StringBuilder infoSb = new StringBuilder();
				infoSb.append("更新文件("); //$NON-NLS-1$
				infoSb.append(downloadIndex);
				infoSb.append("/"); //$NON-NLS-1$
				infoSb.append(downloadCount);
				infoSb.append(")"); //$NON-NLS-1$
				monitor.setTaskName(infoSb.toString());
				logger.info(infoSb.toString());

				if (unitCount > 1) {
					// 批量下载
					String[] downloadFilePaths = downloadFileUnit.toArray(new String[0]);
					// Each path in the unit is printed to standard output before the request.
					for(int i=0; i<downloadFilePaths.length; i++){
						System.out.println(downloadFilePaths[i]);
					}
					try {
						File unzipDir = this.saveFile;
						HttpRequester.batchDownload(address, FILE_SERVICE, this.requestPath,
								downloadFilePaths, unzipDir, true, timeout);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						status = new UpdateStatus(3,e.getMessage());
						return status;
					}
				} else {
					File file = this.saveFile;
					if (!node.singleFile){ // 目录资源,拼接相对路径
						String localPath = path.substring(parentPathLen);
						file = resolveLocalFile(localPath);
						if (file == null) {
							logger.error("文件路径超出资源保存目录:" + remotePath); //$NON-NLS-1$
							status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
							return status;
						}
					}
					// 普通下载
					try {
						if (!HttpRequester.download(address, FILE_SERVICE, remotePath, file, timeout)) {
							StringBuilder errorMsg = new StringBuilder();
							errorMsg.append("文件下载失败:"); //$NON-NLS-1$
							errorMsg.append(remotePath);
							logger.error(errorMsg.toString());
							
							status = new UpdateStatus(3,"下载失败"); //$NON-NLS-1$
							return status;
						}
					} catch (Exception e) {
						StringBuilder errorMsg = new StringBuilder();
						errorMsg.append("文件下载失败:"); //$NON-NLS-1$
						errorMsg.append(remotePath);
						logger.error(errorMsg.toString(), e);
						
						status = new UpdateStatus(3,e.getMessage());
						return status;
					}

					monitor.worked(downloadTaskSize * unitCount);
				}

				downloadFileUnit.clear();
				unitSize = 0;
				unitCount = 0;
			}
		}
		
		// 删除多余文件
		int count = 0;	// 删除任务进度变量，用于状态判定
		int deleteSize = removeFileList.size();
		String msg = "检查资源[" + requestPath + "]中的多余文件，需要删除个数:" + deleteSize; //$NON-NLS-1$ //$NON-NLS-2$
		monitor.setTaskName(msg);
		if (logger.isDebugEnabled()){
			logger.debug(msg);
		}
		for (int i = 0; i < deleteSize; i++) {
			String path = removeFileList.get(i);
			File extraFile = new File(this.saveFile,path);
			if (extraFile.delete()){
				count++;
			}
		}
		msg = "删除多余文件完成,删除文件个数:" + count; //$NON-NLS-1$
		monitor.setTaskName(msg);
		monitor.worked(10);
		if (logger.isDebugEnabled()){
			logger.debug(msg);
		}
		
		if (count != deleteSize) {
			status = new UpdateStatus(6,msg);
		} else {
			boolean restart = this.isUpdatedRestart();
			// Uses the count taken before downloading; update does not clear needDownloadSet.
			if (restart && downloadCount > 0){
				status = new UpdateStatus(7,msg);
			}else{
				status = new UpdateStatus(0,msg);
			}
			
		}
		return status;
	}
	
	@Override
	public int getNeedDownloadCount() {
		return this.needDownloadSet.size();
	}
	
	/**
	 * Sums the server sizes of pending downloads; it reflects only check, since run leaves these
	 * fields untouched.
	 */
	@Override
	public long getNeedDownloadSize() {
		long sumSize = 0;
		for (Iterator<String> it = needDownloadSet.iterator(); it.hasNext();) {
			String key = it.next();
			Node node = serverResourceStamps.get(key);
			sumSize += node.size;
		}
		return sumSize;
	}
	
	@Override
	public String getAddress() {
		return address;
	}
	
	@Override
	public void setAddress(String address) {
		this.address = address;
	}
	
	@Override
	public String getRequestPath() {
		return requestPath;
	}
	
	@Override
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}
	
	@Override
	public File getSaveFile() {
		return saveFile;
	}
	
	@Override
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}
	
	@Override
	public int getTimeout() {
		return timeout;
	}
	
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public boolean isUpdatedRestart() {
		return updatedRestart;
	}
	
	@Override
	public void setUpdatedRestart(boolean updatedRestart) {
		this.updatedRestart = updatedRestart;
	}
	
	/**
	 * necessary is only stored and returned here.
	 */
	@Override
	public boolean getNecessary() {
		return necessary;
	}
	
	@Override
	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}
	
	@Override
	public void setDownloadUnitSize(long downloadUnitSize) {
		this.downloadUnitSize = downloadUnitSize;
	}
	
	@Override
	public long getDownloadUnitSize() {
		return this.downloadUnitSize;
	}
	
	@Override
	public void setDownloadUnitCount(int downloadUnitCount) {
		this.downloadUnitCount = downloadUnitCount;
	}
	
	@Override
	public int getDownloadUnitCount() {
		return this.downloadUnitCount;
	}
	
	@Override
	public void setLargeFileSize(long largeFileSize) {
		this.largeFileSize = largeFileSize;
	}
	
	@Override
	public long getLargeFileSize() {
		return this.largeFileSize;
	}
	
	/**
	 * One parsed server entry: md5 is compared with the local hash, size drives the large-file and
	 * unit decisions, and singleFile decides how the local key and target file are derived.
	 */
	private class Node {
		
		public String md5;
		
		/** <code>true</code>表示是单个文件;<code>false</code>表示目录资源 */
		public boolean singleFile; 
		
		public long size;
	}
}
