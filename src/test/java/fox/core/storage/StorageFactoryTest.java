/*
 * Checks that local and session storage from StorageFactory behave as key-value maps: a later set
 * replaces a value, remove returns the old value, and clear empties the store.
 */
package fox.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fox.app.Started;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageFactoryTest {
	private static void check(IStorage storage) {
		// Starts from a clear store so that the size counts only the keys set here.
		storage.clear();
		storage.set("a", "1");
		storage.set("b", "2");
		// Overwriting a leaves two keys and drops the value 1, as the containsValue checks
		// confirm.
		storage.set("a", "3");
		assertEquals("3", storage.get("a"));
		assertEquals(2, storage.getSize());
		assertTrue(storage.containsKey("b"));
		assertTrue(storage.containsValue("3"));
		assertFalse(storage.containsValue("1"));
		assertEquals("2", storage.remove("b"));
		assertFalse(storage.containsKey("b"));
		assertNull(storage.get("b"));
		storage.clear();
		assertEquals(0, storage.getSize());
	}

	@Test
	public void localAndSessionStorageKeepKeysAndValues() throws Exception {
		Started.start(null);
		check(StorageFactory.getInstance().getLocalStorage());
		check(StorageFactory.getInstance().getSessionStorage());
	}
}
