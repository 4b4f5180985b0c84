package gr.lorlalin.magazine.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.CommonUtils;
import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.events.UnpackProgress;
import gr.lorlalin.magazine.model.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Unzips an issue archive into a directory off the main thread, reporting whole-percent progress
 * to publishProgress and as UnpackProgress events. Returns the target path, or null on failure.
 */
public abstract class DecompressFastTask extends AsyncTask<Void, Float, String> {
    private final Issue issue;
    private final boolean shouldReadOnComplete;
    protected Exception exception;
    private final PowerManager.WakeLock wakeLock;

    public Exception getException() {
        return exception;
    }

    public DecompressFastTask(Issue issue, File zipFile, File location, boolean autoRead) {
        shouldReadOnComplete = autoRead;
        this.issue = issue;
        _zipFile = zipFile;
        zipFile.setReadable(true, true);
        _location = location;

        // Creates the target directory in the constructor, so it already exists before unpacking
        // starts.
        _dirChecker("");
        PowerManager powerManager = (PowerManager) LorlaLinApp.getInstance().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running if the screen turns off. It is acquired in
        // onPreExecute and released in onPostExecute, or in onCancelled once cancelled.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DecompressIssue" + issue);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        wakeLock.acquire();
    }

    @Override
    protected final String doInBackground(Void... voids) {
        // The stream is closed on every path, the failed ones included.
        try (MonitorFileInputStream monitorFileInputStream = new MonitorFileInputStream(_zipFile) {
                @Override
                public void onProgressUpdate(Issue issue, float progress) {
                    // Cancellation is checked at each progress step. Throwing here aborts
                    // ZipUtil.unpack mid-stream, and the catch below stores it as the task's
                    // exception.
                    if (DecompressFastTask.this.isCancelled()) {
                        throw new RuntimeException("The unzip has been interrupted!");
                    }
                    DecompressFastTask.this.publishProgress(progress);
                }
            }) {
            ZipUtil.unpack(monitorFileInputStream, _location);
            return _location.getAbsolutePath();
        } catch (Exception e) {
            this.exception = e;
            Log.e("Decompress", "unzip", e);
            Log.d("Unzip", "Unzipping failed");
            if (_location.exists()) {
                CommonUtils.deleteDirectory(_location);
            }
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        super.onProgressUpdate(progress);
        // Posted from the main thread, so no progress event comes after onPostExecute's last one;
        // progress still queued when the task is cancelled posts nothing.
        if (isCancelled()) {
            return;
        }
        EventBus.getDefault().post(new UnpackProgress(issue, progress[0], null, shouldReadOnComplete));
    }

    protected boolean hasException() {
        return exception != null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        wakeLock.release();
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        wakeLock.release();
        // Both outcomes post a final event at 100. Listeners tell failure apart only by the
        // non-null exception.
        if (hasException()) {
            EventBus.getDefault().post(new UnpackProgress(issue, 100, exception, shouldReadOnComplete));
        } else {
            EventBus.getDefault().post(new UnpackProgress(issue, 100, null, shouldReadOnComplete));
        }
    }

    private final File _zipFile;
    private final File _location;

    /**
     * Makes sure that the given filepath exists, and if not, creates it.
     *
     * @param directoryName The directory name to create
     */
    private void _dirChecker(String directoryName) {
        File f = new File(_location, directoryName);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * This class can be used as an {@link java.io.InputStream} wrapper to allow tracking
     * the overall read progress.
     */
    private abstract class MonitorFileInputStream extends FileInputStream {

        public MonitorFileInputStream(File file) throws IOException {
            super(file);

            totalRead = 0L;
            // The total is taken once, at open, before anything has been read.
            totalSize = available();
        }

        private long totalRead;
        private long totalSize;
        private float percentComplete = 0;

        public abstract void onProgressUpdate(Issue issue, float progress);

        /**
         * Wraps {@link java.io.InputStream#read(byte[], int, int)} and tracks
         * read progress, and triggers callback when progress changes.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Counts the bytes read: zt-zip's buffer asks for more than the file holds.
            final int read = super.read(b, off, len);
            totalRead += Math.max(read, 0);
            // Progress is floored to whole percent and reported only when it rises. For example,
            // 1,500 of 4,000 bytes gives 37.0, so there is at most one callback per percent. The
            // last entries are still unpacked after the last read, so only onPostExecute says 100.
            float currentPercent = Math.min(99, (float) Math.floor(totalRead * 100.0f / totalSize));
            if (currentPercent > percentComplete) {
                percentComplete = currentPercent;
                onProgressUpdate(issue, percentComplete);
            }

            return read;
        }
    }

}
