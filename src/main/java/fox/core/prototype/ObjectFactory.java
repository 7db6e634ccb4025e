/*
 * Creates objects by class or class name, returning a fresh instance per call or, for
 * Scope.singleton, one cached instance per class name kept in objectRegister. The String overload
 * resolves the name with this class's own loader and delegates to get(Class, Scope), where a lock
 * guards the registry.
 */
package fox.core.prototype;

import fox.core.util.Scope;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对象工厂
 * 
 */
public class ObjectFactory {

	private static Logger logger = LoggerFactory.getLogger(ObjectFactory.class);
	private static ObjectFactory instance = new ObjectFactory();
	private Lock lock = new ReentrantLock();
	// 实例注册
	private Map<String, ObjectRecorder> objectRegister = new HashMap<String, ObjectRecorder>();

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static ObjectFactory getInstance() {
		return instance;
	}

	public Object get(String className, Scope scope) throws Exception {
		ClassLoader classLoader = ObjectFactory.class.getClassLoader();
		Class clazz = classLoader.loadClass(className);
		return get(clazz, scope);
	}

	/**
	 * 构建实例
	 * 
	 * @param clazz  对象类
	 * @param scope  范围
	 * @return       对象实例
	 * @throws Exception
	 */
	public Object get(Class<?> clazz, Scope scope) throws Exception {
		Object obj;

		if (scope == Scope.singleton) {
			String clazzName = clazz.getName();
			// Holding the lock across lookup, construction and put means concurrent singleton
			// requests for one name build only one instance; the constructor itself runs while the
			// lock is held.
			lock.lock();
			try {
				ObjectRecorder rec = objectRegister.get(clazzName);
				// The same name with a different Class object, for example one loaded by another
				// class loader, rebuilds and replaces the entry, so a name maps to one instance at
				// a time.
				if (rec == null || rec.clazz != clazz) {
					rec = new ObjectRecorder();
					rec.clazz = clazz;
					rec.instance = clazz.newInstance();
					objectRegister.put(clazzName, rec);
				}
				obj = rec.instance;
			} finally {
				lock.unlock();
			}
		} else {
			// Other scopes get a new object from the no-argument constructor on every call, with
			// no locking.
			obj = clazz.newInstance();
		}

		return obj;
	}

	private class ObjectRecorder {
		public Class<?> clazz;
		public Object instance;
	}
}
