/*
 * Process-wide holder, created at class load, that builds one local and one session store and
 * always returns those same instances.
 */
package fox.core.storage;

public class StorageFactory {

    private static StorageFactory instance = new StorageFactory();

    public static StorageFactory getInstance() {
        return instance;
    }

    private IStorage localStorage = new LocalStorage();

    private IStorage sessionStorage = new SessionStorage();

    public IStorage getLocalStorage() {
        return localStorage;
    }

    public IStorage getSessionStorage() {
        return sessionStorage;
    }

}
