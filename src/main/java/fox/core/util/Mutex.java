/*
 * A non-blocking try-lock whose obtain and release share locked and lockTime under the object's
 * monitor; -1 turns off the forced grant.
 */
package fox.core.util;

/**
 * 锁
 * <p>
 * 模拟线程在某个时刻只能有一个存在的机制
 * 
 */

public class Mutex {

	private boolean locked = false;
	private int maxLockTime = -1;
	private int lockTime;

	public Mutex(int maxLockTime) {
		this.maxLockTime = maxLockTime;
		this.lockTime = maxLockTime;
	}

	public Mutex() {
		this(-1);
	}

	/**
	 * 获取锁，如果获取到则此方法返回true,此方法不会阻塞
	 * 
	 * @return boolean true or false
	 */
	public synchronized boolean obtain() {
		boolean result = true;

		if (locked == false) {
			locked = true;
		} else {
			// 设置了最大锁定次数时，失败次数用尽后强制获取锁
			if (maxLockTime != -1) {
				// With maxLockTime 2 while held, two calls fail (lockTime 2 to 1 to 0), then the
				// third returns true and locked stays set.
				if (lockTime <= 0) {
					lockTime = maxLockTime;
					return true;
				}
				lockTime--;
			}

			result = false;
		}

		return result;
	}

	/**
	 * 释放锁
	 */
	public synchronized void release() {
		locked = false;
		if (maxLockTime != -1) {
			lockTime = maxLockTime;
		}
	}
}
