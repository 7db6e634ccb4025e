/*
 * Holds a mutable key and value pair; clone returns a new Item that refers to the same two
 * strings.
 */
package fox.core.util.http;

/**
 * A header name and its value.
 */
public class Item implements Cloneable {
	public String key;
	public String value;

	public Item() {
	}

	public Item(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public Item clone() {
		return new Item(key, value);
	}
}
