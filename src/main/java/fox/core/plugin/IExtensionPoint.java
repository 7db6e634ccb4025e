/*
 * An extension point lists the extensions that each carry configuration elements.
 */
package fox.core.plugin;

public interface IExtensionPoint {
	public IExtension[] getExtensions();
}
