/*
 * In-memory string key-value store for the life of the process, guarding a HashMap with a
 * read-write lock so readers share access while set, remove and clear are exclusive.
 */
package fox.core.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SessionStorage implements IStorage {

    /**
     * Touched only while holding storageLock, since HashMap is not thread-safe.
     */
    private Map<String, String> storage = new HashMap<String, String>();

    private ReentrantReadWriteLock storageLock = new ReentrantReadWriteLock();

    @Override
    public void set(String key, String value) {
        // 加写锁
        storageLock.writeLock().lock();
        try {
            // put replaces any earlier value; HashMap allows nulls, so set(k, null) keeps k
            // present with a null value.
            storage.put(key, value);
        } finally {
            storageLock.writeLock().unlock();
        }
    }

    @Override
    public String get(String key) {
        // 加读锁
        storageLock.readLock().lock();
        try {
            return storage.get(key);
        } finally {
            storageLock.readLock().unlock();
        }
    }

    @Override
    public String remove(String key) {
        // 加写锁
        storageLock.writeLock().lock();
        try {
            // Returns the removed value, or null both for an absent key and for one mapped to
            // null.
            return storage.remove(key);
        } finally {
            storageLock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        // 加写锁
        storageLock.writeLock().lock();
        try {
            storage.clear();
        } finally {
            storageLock.writeLock().unlock();
        }
    }

    @Override
    public int getSize() {
        // 加读锁
        storageLock.readLock().lock();
        try {
            return storage.size();
        } finally {
            storageLock.readLock().unlock();
        }
    }

    @Override
    public boolean containsKey(String key) {
        // 加读锁
        storageLock.readLock().lock();
        try {
            return storage.containsKey(key);
        } finally {
            storageLock.readLock().unlock();
        }
    }

    @Override
    public boolean containsValue(String value) {
        // 加读锁
        storageLock.readLock().lock();
        try {
            // Scans every entry under the read lock, so cost grows with map size.
            return storage.containsValue(value);
        } finally {
            storageLock.readLock().unlock();
        }
    }

}
