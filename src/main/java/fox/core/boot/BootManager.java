/*
 * Starts the boot modules declared under the extension point in dependency order, and stops them
 * in reverse order. load reads each config element's name, class and depend children, then orders
 * the names so every dependency comes before its dependent. It then instantiates each class and
 * calls start with a sub-monitor holding an equal share of 100 progress units. Each started module
 * is recorded in the static bootMap. unload walks bootMap backwards, stops each started module and
 * clears the map, so load and unload share that state.
 */
package fox.core.boot;

import android.content.Context;

import fox.core.Platform;
import fox.core.plugin.IConfigElement;
import fox.core.plugin.IExtension;
import fox.core.plugin.IExtensionPoint;
import fox.core.util.AlertDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootManager {
	private static Logger logger = LoggerFactory.getLogger(BootManager.class);
	
	private static String BOOT_POINT = "fox.boot";
	private static Map<String, BootModule> bootMap = new LinkedHashMap<String, BootModule>();
	
	
	/**
	 * 加载预启动模块
	 * 
	 * @param context
	 */
	public static Status[] load(Context context, IProgressMonitor monitor) {
		Map<String, IConfigElement> configMap = new HashMap<String, IConfigElement>();
		Map<String, Set<String>> relationMap = new HashMap<String, Set<String>>();
		
		IExtensionPoint point = Platform.getInstance().getExtensionRegistry().getExtensionPoint(BOOT_POINT);
		IExtension[] extensions = point.getExtensions();
		for (IExtension extension : extensions) {
			IConfigElement[] nodes = extension.getConfigElements();
			for (IConfigElement node : nodes) {
				String name = node.getAttribute("name");
				// A later element with the same name replaces the earlier one in both maps.
				configMap.put(name, node);
				
				Set<String> dependSet = new HashSet<String>();
				IConfigElement[] children = node.getChildren("depend");
				for (IConfigElement child : children) {
					String depend = child.getAttribute("name");
					dependSet.add(depend);
				}
				relationMap.put(name, dependSet);
			}
		}
		// Filled by a depth-first traversal, so each module is appended only after all of its
		// dependencies.
		List<String> loadRelationList = new LinkedList<String>();
		for (String name : relationMap.keySet()) {
			if (loadRelationList.contains(name)) {
				continue;
			}
			// Holds the dependency sets on the current traversal path; meeting one of them again
			// counts as a cycle.
			Set<Set<String>> checkedRelationSet = new HashSet<Set<String>>();
			try {
				checkAndConstructDependRelation(name, relationMap, checkedRelationSet, loadRelationList);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// A missing or circular dependency aborts before any module starts and returns a
				// single status with code 1.
				return new Status[] {new Status(1)};
			}
		}
		if (loadRelationList.size() > 0) {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			int total = loadRelationList.size();
			// Integer share per module. For example, 3 modules get 33 each, so the total can fall
			// short of 100; more than 100 modules get 0 each.
			int subWork = 100/total;
			Status[] status = new Status[total];
			for (int i = 0; i < total; i++) {
				String name = loadRelationList.get(i);
				IConfigElement config = configMap.get(name);
				String text = config.getAttribute("text");
				if (text == null) {
					text = name;
				}
				SubProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor, subWork);
				String msg = "加载:" + text;
				logger.info(msg);
				subProgressMonitor.setTaskName(msg);
				try {
					String className = config.getAttribute("class");
					// Needs a public no-argument constructor. A bad class name or a class that
					// does not implement IBoot ends in the Throwable handler.
					IBoot bootModule = (IBoot) classLoader.loadClass(className).newInstance();
					Status state = bootModule.start(context, subProgressMonitor);
					// Result codes 1 and 4 stop the boot at once. The returned array then holds
					// only that status, and later modules are never started.
					if(state.getResultCode() == 1) {
						status = new Status[1];
						status[0] = state;
						return status;
					}else if(state.getResultCode() == 4){
						status = new Status[1];
						status[0] = state;
						return status;
					}
					status[i] = state;
					// Only modules that started with some other code are registered, in start
					// order, for unload.
					BootModule module = new BootModule();
					module.text = text;
					module.boot = bootModule;
					bootMap.put(name, module);
					msg = "加载:" + text + "完成";
					logger.info(msg);
				} catch (Throwable err) {
					// Shows an exit dialog and reports failure with code 1; modules started before
					// this one stay in bootMap.
					String errorMsg = err.getMessage();
					logger.error(errorMsg, err);
					String[] buttons = new String[] { "退出" };
					int[] values = new int[] { 0 };
					
					errorMsg = "加载启动模块失败 cause: " + errorMsg;
					AlertDialog.show("提示", errorMsg, buttons, values);
					return new Status[] { new Status(1) };
				}finally {
					// Runs on every exit path, so the parent monitor receives this module's full
					// share even after a failure.
					subProgressMonitor.done();
				}
			}
			return status;
		}
		// No modules declared, so the result is an empty array.
		return new Status[0];
	}
	
	/**
	 * 检查依赖模块是否缺失以及是否存在相互依赖
	 *  
	 * @param name
	 * @param relationMap
	 * @param loadRelationList
	 * @param checkedRelationSet
	 * @throws Exception
	 */
	private static void checkAndConstructDependRelation(String name, Map<String, Set<String>> relationMap, Set<Set<String>> checkedRelationSet, List<String> loadRelationList) throws Exception{
		// Checks each dependency for registration and self-reference, visits it recursively, and
		// only then appends name.
		Set<String> dependSet = relationMap.get(name);
		if (dependSet != null) {
			if (checkedRelationSet.contains(dependSet)) {
				throw new Exception("预启动模块存在循环依赖关系，请检查预启动模块[" + name + "]的依赖关系");
			}
			checkedRelationSet.add(dependSet);
			for (String depend : dependSet) {
				if (!relationMap.containsKey(depend)) {
					throw new Exception("预启动模块[" + depend + "],没有注册");
				}
				if (name.equals(depend)) {
					throw new Exception("预启动模块存在循环依赖关系，请检查预启动模块[" + name + "]的依赖关系");
				}
				checkAndConstructDependRelation(depend, relationMap, checkedRelationSet, loadRelationList);
			}
			// only the current dependency path counts towards a cycle
			checkedRelationSet.remove(dependSet);
		}
		// A module reached through several dependents is still appended only once.
		if (!loadRelationList.contains(name)) {
			loadRelationList.add(name);
		}
	}

	/**
	 * 卸载模块
	 * 
	 * @param context
	 */
	public static Status[] unload(Context context, IProgressMonitor monitor) {
		int total = bootMap.size();
		Status[] status = new Status[total];
		
		List<String> unLoadRelationList = new LinkedList<String>();
		for (Iterator<String> iterator = bootMap.keySet().iterator(); iterator.hasNext();) {
			String name = iterator.next();
			// Prepending reverses insertion order: modules started as A, B, C are stopped as C, B,
			// A.
			unLoadRelationList.add(0, name);
		}
		// Avoids dividing by zero when nothing was loaded.
		int subWork = total > 0 ? 100/total : 0;
		for (int i = 0; i < unLoadRelationList.size(); i++) {
			String name = unLoadRelationList.get(i);
			BootModule module = bootMap.get(name);
			SubProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor, subWork);
			subProgressMonitor.setTaskName("卸载:" + module.text);
			try {
				// A module that is not started leaves a null in the status array; the finally
				// block still calls done.
				if (!module.boot.isStarted()) {
					continue;
				}
				status[i] = module.boot.stop(context, subProgressMonitor);
			} catch (Exception e) {
				// A failing stop is logged, and the remaining modules are still stopped.
				logger.error(e.getMessage(), e);
			}finally {
				subProgressMonitor.done();
			}
		}
		// Emptied so that a later load starts with no modules recorded.
		bootMap.clear();
		return status;
	}
	
	/**
	 * Display text and instance of a started module, kept for unload.
	 */
	private static class BootModule {
		public String text;
		public IBoot boot;
	}
}
