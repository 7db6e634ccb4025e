/*
 * A named configuration node holding text and keyed attributes, with children fetched by name.
 */
package fox.core.plugin;

public interface IConfigElement {
	public String getName();

	public String getText();

	public String getAttribute(String key);

	public IConfigElement[] getChildren(String name);
}
