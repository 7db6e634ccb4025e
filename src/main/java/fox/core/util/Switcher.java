/*
 * Holds a one-way flag: once it is on, nothing here turns it off.
 */
package fox.core.util;

/**
 * A flag switched on by one thread and read by another.
 */
public class Switcher {
	private volatile boolean on = false;

	public void on() {
		on = true;
	}

	public boolean isOn() {
		return on;
	}
}
