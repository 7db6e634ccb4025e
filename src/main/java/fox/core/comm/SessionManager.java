/*
 * Process-wide registry, reached through getInstance, that maps string tags to Session objects in
 * a concurrent map. The methods without a tag, and any null tag, use defaultTag instead.
 */
package fox.core.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SessionManager {
	private static SessionManager instance = new SessionManager();

	private Map<String, Session> sessionMap = new ConcurrentHashMap<String, Session>();
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * Built from this instance's hash code, a dash and the creation time in milliseconds, so it
	 * stays fixed for the life of the singleton.
	 */
	private String defaultTag = hashCode() + "-" + System.currentTimeMillis();
	
	private SessionManager() {
	}

	public static SessionManager getInstance() {
		return instance;
	}
	

	
	public Session get(String tag) {
		tag = tag == null ? defaultTag : tag;
		return sessionMap.get(tag);
	}
	
	public void put(String tag, Session session) {
		tag = tag == null ? defaultTag : tag;
		// ConcurrentHashMap rejects null values, so a null session throws NullPointerException.
		sessionMap.put(tag, session);
	}
	
	public Session remove(String tag) {
		tag = tag == null ? defaultTag : tag;
		return sessionMap.remove(tag);
	}
	
	public Session get() {
		return get(null);
	}
	
	public void put(Session session) {
		put(null, session);
	}
	
	public void remove() {
		remove(null);
	}
}
