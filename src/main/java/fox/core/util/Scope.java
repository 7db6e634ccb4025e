/*
 * Declares the two instance scopes as plain enum constants.
 */
package fox.core.util;

/**
 * How a configured class is instantiated: one shared object, or a new one per use.
 */
public enum Scope {
	singleton, prototype
}
