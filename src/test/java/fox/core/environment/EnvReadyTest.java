/*
 * Checks what a start does with the environment settings. Folders listed in clearDirs are deleted
 * from the cache and files directories, while unlisted folders stay and an empty list deletes
 * nothing. Config values that were put and flushed survive a reset of the preference singleton.
 * Each test seeds its files before Started.start, so the clearing it checks happens during that
 * start.
 */
package fox.core.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fox.app.Started;
import fox.core.preference.ConfigPreference;
import fox.core.util.ObjectConvert;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvReadyTest {
	/**
	 * Parent folders are made first so nested paths such as "tmp/a/old.txt" can be created; a file
	 * that already exists is left as it is.
	 */
	private static File make(File dir, String path) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void startClearsEachConfiguredFolder() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		make(cache, "tmp/a/old.txt");
		File keep = make(files, "keep/b.txt");
		make(files, "drop/c.txt");
		Started.start("environment/clearDirs = localCache://tmp,local://drop\n");
		assertFalse(new File(cache, "tmp").exists());
		assertFalse(new File(files, "drop").exists());
		assertTrue(keep.exists());
	}

	/** Settings put and flushed read back at the next start; no job flushes yet. */
	@Test
	public void flushedSettingsReadBackAsTheyWerePut() throws Exception {
		Started.start(null);
		ConfigPreference.getInstance().putDouble("environment", "ratio", -0.00015);
		ConfigPreference.getInstance().putString("environment", "query", "a=b");
		ConfigPreference.getInstance().flush();
		// Dropping the cached instance makes the next getInstance read back what flush stored, so
		// the asserts prove persistence rather than memory.
		ConfigPreference.reset();
		assertEquals(-0.00015, ConfigPreference.getInstance().getDouble("environment", "ratio", 0d), 0);
		assertEquals("a=b", ConfigPreference.getInstance().getString("environment", "query", null));
		assertEquals(new Timestamp(5), ObjectConvert.convert(new Date(5), Timestamp.class));
	}

	@Test
	public void unsetClearDirsDeletesNothing() throws Exception {
		File old = make(RuntimeEnvironment.getApplication().getCacheDir(), "tmp/a/old.txt");
		Started.start("environment/clearDirs = \n");
		assertTrue(old.exists());
	}
}
