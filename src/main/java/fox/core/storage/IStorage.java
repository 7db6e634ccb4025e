/*
 * String key-value store contract, implemented by a provider-backed persistent store and an
 * in-memory one.
 */
package fox.core.storage;

public interface IStorage {

    void set(String key, String value);

    String get(String key);

    String remove(String key);

    void clear();

    int getSize();

    boolean containsKey(String key);

    boolean containsValue(String value);

}
