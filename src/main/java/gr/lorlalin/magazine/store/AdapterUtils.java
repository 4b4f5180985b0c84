/*
 * Turns download and unpack progress events into updates of a progress bar and its label, then
 * hands control back to the caller through a refresh callback. Each public handler picks one of
 * three outcomes: failure when the event carries an exception, ongoing work, or completion.
 * Failures run the refresh and show an error dialog unless the exception is a cancellation. Unpack
 * failure and success defer the refresh by 100 ms through the container view, and success may then
 * open the issue through the read callback.
 */
package gr.lorlalin.magazine.store;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.IssueDownloadProgress;
import gr.lorlalin.magazine.events.UnpackProgress;
import gr.lorlalin.magazine.exceptions.DownloadCancelled;
import gr.lorlalin.magazine.exceptions.UnpackCancelled;

public final class AdapterUtils {
	/**
	 * An exception takes priority over the counts, and completion needs downloaded to equal total
	 * exactly, so any other pair, including an overshoot, is treated as ongoing.
	 */
	public static void handleIssueDownloadProgress(IssueDownloadProgress event, final ProgressBar progressBar,
			final TextView progressText, final Activity context, final Runnable updateUI) {
		if (event.getException() != null) {
			_onDownloadFailed(event.getException(), context, updateUI);
		}
		else if (event.getDownloaded() != event.getTotal()) {
			_updateDownloadProgress(event, progressBar, progressText, context, updateUI);
		}
		else {
			_onDownloadSuccess(updateUI);
		}
	}

	public static void handleIssueUnpackProgress(final UnpackProgress event, final View container,
			final ProgressBar progressBar, final TextView progressText, final Activity context,
			final Runnable updateUI, final Runnable read) {
		if (event.getException() != null) {
			Unpack.Failed(event.getException(), progressBar, progressText, container, context, updateUI);
		}
		else if (event.getProgress() < 100) {
			Unpack.Progress(event.getProgress(), progressBar, progressText, context, updateUI);
		}
		else {
			// At 100 the bar and label are set to full first, then the deferred success step runs.
			Unpack.Progress(event.getProgress(), progressBar, progressText, context, updateUI);
			Unpack.Success(event.isShouldReadOnComplete(), container, updateUI, read);
		}
	}

	private static void _onDownloadSuccess(final Runnable updateUI) {
		updateUI.run();
	}

	private static void _onDownloadFailed(final Exception ex, final Activity context, final Runnable updateUI) {
		// The refresh runs before the dialog, and a cancelled download ends with no dialog at all.
		updateUI.run();
		if (!(ex instanceof DownloadCancelled)) {
			new AlertDialog.Builder(context).setTitle("Download Error").setMessage(ex.getMessage()).show();
		}
	}

	/**
	 * Max and progress take the raw byte counts, and the label takes their ratio: 512 of 2048
	 * gives Math.round(25.0), shown as "Downloading: 25%". The refresh runs only if at least one
	 * of the three values was changed.
	 */
	private static void _updateDownloadProgress(final IssueDownloadProgress event, final ProgressBar progressBar,
			final TextView progressText, final Activity context, final Runnable updateUI) {
		final long downloaded = event.getDownloaded();
		final long total = event.getTotal();
		final String text = "Downloading: " + Math.round(downloaded * 100.0 / total) + "%";
		boolean dirty = false;
		if (progressBar.getMax() != total) {
			progressBar.setMax((int) total);
			dirty = true;
		}
		if (progressBar.getProgress() != downloaded) {
			progressBar.setProgress((int) downloaded);
			dirty = true;
		}
		if (progressText.getText() != text) {
			progressText.setText(text);
			dirty = true;
		}
		if (dirty)
			updateUI.run();
	}

	private static class Unpack {
		/**
		 * The bar is rescaled to 0–100 on every call so the float percentage maps onto it
		 * directly; the cast drops fractions, so 42.7 shows as 42.
		 */
		public static void Progress(final float progress, final ProgressBar progressBar, final TextView progressText,
				final Activity activity, final Runnable updateUI) {
			if (progressBar != null) {
				progressBar.setMax(100);
				progressBar.setProgress((int) progress);
			}
			if (progressText != null) {
				// The label uses the unrounded float, so 42.7 is formatted as "42.7%".
				progressText.setText(activity.getString(R.string.unpack_progress_format, progress + "%"));
			}
			updateUI.run();
		}

		public static void Failed(final Exception ex, final ProgressBar progressBar, final TextView progressText,
				final View container, final Activity activity, final Runnable updateUI) {
			if (progressBar != null)
				progressBar.setProgress(0);
			if (progressText != null)
				progressText.setText("");
			// The refresh is posted with a 100 ms delay, so it runs after this method returns and
			// after the dialog below is shown.
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateUI.run();
				}
			}, 100);
			if (!(ex instanceof UnpackCancelled))
				new AlertDialog.Builder(activity).setTitle("Unpack Error").setMessage(ex.getMessage()).show();
		}

		public static void Success(final boolean shouldReadOnComplete, final View container, final Runnable updateUI,
				final Runnable read) {
			// The same 100 ms deferral; read runs after the refresh and only when the event asked
			// to read on completion.
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateUI.run();
					if (shouldReadOnComplete) {
						read.run();
					}
				}
			}, 100);
		}
	}
}
