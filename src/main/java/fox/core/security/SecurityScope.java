/*
 * Three scope values; SecurityOutputStream tests IO when it is constructed.
 */
package fox.core.security;

/**
 * The parts whose data is encrypted when named in app_security_scopes.
 */
public enum SecurityScope {
	IO, Http, Camera
}
