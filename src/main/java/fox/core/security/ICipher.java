/*
 * Reversible byte transform: decrypt undoes encrypt, and either may throw any Exception.
 */
package fox.core.security;

public interface ICipher {
	public byte[] encrypt(byte[] content) throws Exception;

	public byte[] decrypt(byte[] content) throws Exception;
}
