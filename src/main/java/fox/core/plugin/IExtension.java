/*
 * An extension gives its top-level configuration elements and its own keyed attributes.
 */
package fox.core.plugin;

public interface IExtension {
	public IConfigElement[] getConfigElements();

	public String getAttribute(String key);
}
