/*
 * JavaScript-facing access to the current session id held by SessionManager. setId creates and
 * registers a session when none exists; getId returns null in that case.
 */
package fox.core.proxy.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;

import org.xwalk.core.JavascriptInterface;

/**
 * 会话代理接口
 * 
 */
public class SessionProxy {
	
	@JavascriptInterface
	public void setId(String id) {
		Session session = SessionManager.getInstance().get();
		if (session == null) {
			session = new Session();
			SessionManager.getInstance().put(session);
		}
		session.setId(id);
	}
	
	@JavascriptInterface
	public String getId() {
		Session session = SessionManager.getInstance().get();
		return session == null ? null : session.getId();
	}
}
