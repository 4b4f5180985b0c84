package gr.lorlalin.magazine;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CommonUtils {
	/**
	 * Larger system font scales break the fixed page and row layouts.
	 */
	private static final float MAX_FONT_SCALE = 1.3f;

	/**
	 * Caps the configuration's font scale and applies it to the context's resources.
	 */
	public static void adjustFontScale(Context context, Configuration configuration) {
		if (configuration.fontScale > MAX_FONT_SCALE) {
			configuration.fontScale = MAX_FONT_SCALE;
		}
		final Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		resources.updateConfiguration(configuration, metrics);
	}

	/**
	 * Copies everything, then closes both streams.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Deletes the folder with all below it; true when it is gone.
	 */
	public static boolean deleteDirectory(File directory) {
		final File[] children = directory.listFiles();
		if (children != null) {
			for (final File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return directory.delete() || !directory.exists();
	}

	/**
	 * The bytes of the file a file:// URI names.
	 */
	public static byte[] toByteArray(Uri uri) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyFile(new FileInputStream(uri.getPath()), out);
		return out.toByteArray();
	}

	/**
	 * The image at a file:// url re-compressed (PNG for .png, else JPEG), kept in a disk cache under
	 * the app's cache folder once made; null when the image is not on the device.
	 */
	public static InputStream readFromCacheSync(String url) throws IOException {
		final Uri uri = Uri.parse(url);
		if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
			return null;
		}
		final File source = new File(uri.getPath());
		if (!source.isFile()) {
			return null;
		}
		final boolean png = url.toLowerCase().endsWith("png");
		final File cached = new File(new File(LorlaLinApp.getInstance().getCacheDir(), "images"),
				Integer.toHexString(url.hashCode()) + "_" + source.lastModified() + (png ? ".png" : ".jpg"));
		if (!cached.exists()) {
			final Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
			if (bitmap == null) {
				return null;
			}
			cached.getParentFile().mkdirs();
			final OutputStream out = new FileOutputStream(cached);
			try {
				bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
		}
		return new FileInputStream(cached);
	}
}
