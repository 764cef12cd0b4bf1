package wiki.encyclopedia.standalone;

import static org.junit.Assert.fail;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: wikis installed as the download leaves them, and waits for the app's tasks. */
final class OfflineWikis {

	private OfflineWikis() {
	}

	/** The folder the download writes to and dBProvider_wikinews opens wikis from. */
	static File dir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "WikiApp");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Fetches url (a .wiki file of the replacement servers) into the wiki folder and marks it OK in
	 * the internal database, as DownloadObserverService does when the download completes.
	 */
	static File install(Context ctx, String url, String lang, int size, int version) throws Exception {
		File file = new File(dir(), size + "_" + lang + ".wiki");
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		new WikiInternalDbHandler(ctx).open().insertWikiDb(lang, size, -1, WikiInternalDbHandler.DB_OK, version);
		return file;
	}

	static void installEn(Context ctx) throws Exception {
		install(ctx, "http://files.example/200_en.wiki", "en", 200, 2);
	}

	/** Writes a downloaded single-article zip (e.g. "zurich.zip") holding entry with text. */
	static void zipArticle(String name, String entry, String text) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir(), name)))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** Points dBProvider_wikinews at a wiki file, as MainActivity.connectToDB does. */
	static void connect(Context ctx, String dbFile) {
		ContentProviderClient client = ctx.getContentResolver()
				.acquireContentProviderClient("wiki.encyclopedia.standalone.dBProvider_wikinews");
		((dBProvider_wikinews) client.getLocalContentProvider()).resetDatabase(dbFile);
		client.release();
	}

	/** Runs the main looper until cond holds (background tasks run on real threads). */
	static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
