package gr.lorlalin.magazine.store;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.IssueDownloadProgress;
import gr.lorlalin.magazine.events.UnpackProgress;

/**
 * Keeps one silent progress notification per issue for downloading and for unpacking, and removes
 * it when the work ends or fails.
 */
public class LocalNotificationUtils {
	public static final String TAG_DOWNLOADING = "DOWNLOADING";
	public static final String TAG_UNPACKING = "UNPACKING";
	/**
	 * The tag and id pair identifies a notification, so posting the same pair again replaces it in
	 * place. The separate bases and tags keep an issue's download and unpack notifications apart.
	 */
	public static final int UNPACKING_PROGRESS_NOTIFICATION_ID_BASE = 20000;
	public static final int DOWNLOAD_PROGRESS_NOTIFICATION_ID_BASE = 10000;
	public static final String CHANNEL_ID = "LorlaLin";

	public static void showUnpackProgress(final Context context, final UnpackProgress progress) {
		// The channel is registered before every post. Registering an existing channel ID again
		// does not change the importance the user may have set.
		createNotificationChannel(context);
		// For example, the issue at position 3 gets id 20003.
		final int id = UNPACKING_PROGRESS_NOTIFICATION_ID_BASE + progress.getIssuePosition();
		final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A failure ends the notification just like completion.
		if (progress.getProgress() >= 100 || progress.getException() != null) {
			// Remove the notification on the completion or on failure of unpack.
			notificationManager.cancel(TAG_UNPACKING, id);
		}
		else {
			notificationManager.notify(TAG_UNPACKING, id, createUnpackingNotification(context, progress));
		}
	}

	public static void showDownloadProgress(final Context context, final IssueDownloadProgress progress) {
		createNotificationChannel(context);
		final int id = DOWNLOAD_PROGRESS_NOTIFICATION_ID_BASE + progress.getIssuePosition();
		final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is shown only while downloaded is below total and no exception is set.
		// Equal, larger or failed counts cancel it.
		if (progress.getDownloaded() < progress.getTotal() && progress.getException() == null) {
			notificationManager.notify(TAG_DOWNLOADING, id, createDownloadingNotification(context, progress));
		}
		else {
			// Remove the notification on the completion or on failure of download.
			notificationManager.cancel(TAG_DOWNLOADING, id);
		}
	}

	public static Notification createUnpackingNotification(Context context, final UnpackProgress progress) {
		// Progress is on a 0–100 scale; 37.6% rounds to 38. Auto-cancel is off, so a tap does not
		// dismiss it and only the cancel calls above remove it.
		return new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(progress.getIssueTitle()).setContentText(progress.getIssueSubtitle()).setAutoCancel(
						false).setSilent(true).setProgress(100, Math.round(progress.getProgress()), false)
				// Low notification channel priority - it should not make any
				// sound.
				.setPriority(NotificationCompat.PRIORITY_LOW).build();
	}


	public static Notification createDownloadingNotification(Context context,
			final IssueDownloadProgress progress) {
		return new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(progress.getIssueTitle()).setContentText(progress.getIssueSubtitle()).setAutoCancel(
						false).setSilent(true).setProgress(100, Math.round(progress.getDownloaded() * 100 /
								progress.getTotal()), false)
				// Low notification channel priority - it should not make any
				// sound.
				.setPriority(NotificationCompat.PRIORITY_LOW).build();
	}

	/**
	 * Does nothing below API 26, where channels do not exist.
	 */
	public static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.notification_channel_name);
			String description = context.getString(R.string.notification_channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the
			// importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
