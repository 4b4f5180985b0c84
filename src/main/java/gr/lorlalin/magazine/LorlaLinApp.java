package gr.lorlalin.magazine;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The application: holds the instance the rest of the app reaches for, the folder where the issue
 * zips and folders live, and starts the first shelf load.
 */
public class LorlaLinApp extends Application {
	private static LorlaLinApp instance;

	public static LorlaLinApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Issue.initialise();
		// Nothing else loads the shelf when the app starts.
		Store.reload();
	}

	/**
	 * The private downloads folder, whose free space Issue checks before a download.
	 */
	public File getIssuesFolder() {
		return getDir(Environment.DIRECTORY_DOWNLOADS, MODE_PRIVATE);
	}

	/**
	 * Removes from the issues folder what belongs to no issue of the store: an issue owns its
	 * Uri.encode(name) folder and zip, and the zip's .tmp file while its download runs.
	 */
	public void houseKeeping() {
		final Set<String> owned = new HashSet<>();
		for (final Issue issue : Store.getIssues()) {
			final String name = Uri.encode(issue.getName());
			owned.add(name);
			owned.add(name + ".zip");
			if (issue.isDownloading()) {
				owned.add(name + ".zip.tmp");
			}
		}
		final File[] files = getIssuesFolder().listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (!owned.contains(file.getName())) {
				if (file.isDirectory()) {
					CommonUtils.deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
	}
}
