/*
 * Models one magazine issue built from a JSON entry, and drives its download, unpacking, deletion
 * and reading state on disk. download() first runs DownloadTask, which checks free space in the
 * background. It then fetches the zip into a .tmp file through AndroidNetworking, renames it on
 * completion and calls unpack(false). UnpackTask extracts into the issue folder and deletes the
 * zip on success, which is what makes isUnpacked true. Progress and state changes go out as
 * EventBus events. The static PROGRESS map, the downloadTask and unpackTask fields and the cached
 * localUrl hold the state that the status checks read.
 */
package gr.lorlalin.magazine.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.AnalyticsManager;
import gr.lorlalin.magazine.CommonUtils;
import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.IssueDownloadProgress;
import gr.lorlalin.magazine.events.IssueUpdate;
import gr.lorlalin.magazine.events.UnpackProgress;
import gr.lorlalin.magazine.exceptions.DownloadCancelled;
import gr.lorlalin.magazine.exceptions.UnpackCancelled;
import gr.lorlalin.magazine.tasks.DecompressFastTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity which represents an Issue with all the metadata: NOT simply the content
 */
public class Issue {


    /**
     * Keys read by the constructor through opt* calls, so an absent key yields the default given
     * there rather than an exception.
     */
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_SUBTITLE = "subtitle";
    private static final String JSON_KEY_DATE = "date";
    private static final String JSON_KEY_MONTH = "month";
    private static final String JSON_KEY_YEAR = "year";
    private static final String JSON_KEY_ISSUE_NAME = "issue_name";
    private static final String JSON_KEY_FEATURED = "featured";
    private static final String JSON_KEY_HIGHLIGHT = "highlight";
    private static final String JSON_KEY_COVER = "cover";
    private static final String JSON_KEY_HEADER = "header";
    private static final String JSON_KEY_HEADER_IMAGE = "header_image";
    private static final String JSON_KEY_IS_MOBILE_FRIENDLY = "is_mobile_friendly";
    private static final String JSON_KEY_URL = "url";
    /**
     * Prefix for the per-issue key in SharedPreferences; the issue name is appended, so name "x"
     * gives "CurrentPageOfx".
     */
    private final String KEY_CURRENT_PAGE = "CurrentPageOf";

    private final String name;
    private final String title;
    private final String subtitle;
    private final String date;
    private final String cover;
    private final String header;
    private final String month;
    private final String issue_name;
    private final List<Highlight> featured;
    private final Highlight highlight;
    private final boolean is_mobile_friendly;
    private final int position;
    private final String headerImage;
    private final int year;
    private final String url;

    /**
     * Only setOld and isOld touch this flag; nothing else in the class consults it.
     */
    private boolean isOld = false;

    /*
     * Download and unpack tasks - initiated at runtime
     */
    private String localUrl;
    /**
     * Non-null only while the free-space check runs; onPostExecute clears it before the network
     * request starts, and from then on PROGRESS tracks the transfer.
     */
    private AsyncTask downloadTask;
    /**
     * Set from unpack() until the task finishes, is cancelled or the issue is deleted; isUnpacking
     * and isDownloaded read it.
     */
    private DecompressFastTask unpackTask;

    /**
     * Static and shared by every Issue, keyed by download tag, so two Issue objects with the same
     * name share one download state. An entry is true while a request runs and is removed on
     * completion or error.
     */
    private static final HashMap<String, Boolean> PROGRESS = new HashMap<String, Boolean>();


    private static final String STATISTICS_CATEGORY_ISSUE_ACTION = "IssueAction";

    /**
     * Twelve names indexed 0 to 11; the constructor picks the default month text from here by the
     * month parsed from the date.
     */
    private static final String MONTHS[] = {
            "Ιανουάριος",
            "Φεβρουάριος",
            "Μάρτιος",
            "Απρίλιος",
            "Μαΐος",
            "Ιούνιος",
            "Ιούλιος",
            "Αύγουστος",
            "Σεπτέμβριος",
            "Οκτώβριος",
            "Νοέμβριος",
            "Δεκέμβριος"
    };

    /**
     * Scalar fields are all set before the Highlight objects are built, and each Highlight is
     * handed this Issue before featured and highlight are assigned. A date longer than seven
     * characters whose year or month part is not numeric makes parseInt throw out of the
     * constructor.
     */
    public Issue(JSONObject json, int position) {
        this.name = json.optString(JSON_KEY_NAME, "No Name");
        this.title = json.optString(JSON_KEY_TITLE);
        this.subtitle = json.optString(JSON_KEY_SUBTITLE, "");
        this.date = json.optString(JSON_KEY_DATE);
        this.cover = json.optString(JSON_KEY_COVER);
        // The header falls back to the title when the key is absent.
        this.header = json.optString(JSON_KEY_HEADER, this.title);
        this.headerImage = json.optString(JSON_KEY_HEADER_IMAGE);
        this.url = json.optString(JSON_KEY_URL);
        this.is_mobile_friendly = json.optBoolean(JSON_KEY_IS_MOBILE_FRIENDLY, false);
        this.position = position;

        String defaultIssueName;
        // Date.getYear counts from 1900, so adding 1900 gives the current calendar year as the
        // fallback.
        int defaultYear = new Date().getYear() + 1900;
        int defaultMonth = 0;

        // The last space-separated word of the title becomes the default issue number, e.g. "LorlaLin
        // 42" gives "42".
        final String[] titleTokens = title == null ? null : title.split(" ");
        // With no title, optString gives an empty string, which splits into one empty token, so
        // the default becomes the prefix followed by a space.
        defaultIssueName = titleTokens == null
                ? "Τεύχος" : "Τεύχος " + titleTokens[titleTokens.length - 1];

        // Expects a yyyy-MM prefix. "2015-03-01" gives year 2015 and month index 2. "2015-13-01"
        // gives 12, which is out of range and falls back to 0. A date of seven characters or fewer
        // keeps the current year and index 0.
        if (date != null && date.length() > 7) {
            defaultYear = Integer.parseInt(date.substring(0, 4));
            defaultMonth = Integer.parseInt(date.substring(5, 7)) - 1;
            if (defaultMonth < 0 || defaultMonth >= MONTHS.length) defaultMonth = 0;
        }

        // Explicit year, month and issue_name values in the JSON override the derived defaults.
        this.year = json.optInt(JSON_KEY_YEAR, defaultYear);
        this.month = json.optString(JSON_KEY_MONTH, MONTHS[defaultMonth]);
        this.issue_name = json.optString(JSON_KEY_ISSUE_NAME, defaultIssueName);

        List<Highlight> features = new ArrayList<Highlight>();
        // Array entries that are not objects are skipped; with no array the list is empty, never
        // null.
        JSONArray featured = json.optJSONArray(JSON_KEY_FEATURED);
        if (featured != null) {
            for (int i = 0; i < featured.length(); i++) {
                JSONObject jsonFeature = featured.optJSONObject(i);
                if (jsonFeature != null) {
                    features.add(new Highlight(this, jsonFeature));
                }
            }
        }
        this.featured = features;

        // getHighlight returns null when the JSON has no highlight object.
        JSONObject jsonHighlight = json.optJSONObject(JSON_KEY_HIGHLIGHT);
        if (jsonHighlight != null) {
            this.highlight = new Highlight(this, jsonHighlight);
        } else {
            this.highlight = null;
        }

    }

    public void setOld(boolean old) {
        this.isOld = old;
    }

    public boolean isOld() {
        return this.isOld;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getHeader() {
        return header;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDate() {
        return date;
    }

    public String getCover() {
        return cover;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public boolean isMobileFriendly() {
        return is_mobile_friendly;
    }

    public int getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getIssueName() {
        return issue_name;
    }

    public List<Highlight> getFeatured() {
        return featured;
    }

    public Highlight getHighlight() {
        return highlight;
    }

    /**
     * Only the plain-http form of the known host is rewritten to its https www form; any other URL
     * is returned unchanged. url is never null because optString yields an empty string for a
     * missing key.
     */
    public String getUrl() {
        if (url.startsWith("http://mag.example")) {
            return url.replace("http://mag.example", "https://www.mag.example");
        } else {
            return url;
        }
    }

    /**
     * Free space of the app-private directory returned by getDir; DownloadTask compares it with
     * the remote size.
     */
    private long getLocalFreeSpace() {
        return LorlaLinApp.getInstance().getDir(Environment.DIRECTORY_DOWNLOADS, Context.MODE_PRIVATE).getFreeSpace();
    }

    private File getLocalZipFile() {
        if (localUrl == null) {
            File zip = new File(LorlaLinApp.getInstance().getIssuesFolder(), Uri.encode(getName()) + ".zip");

            if (!zip.exists() && !zip.getParentFile().exists()) {
                zip.getParentFile().mkdirs();
            }

            localUrl = "file://" + zip.getAbsolutePath();

            if (useBundled()) {
                try {
                    zip.delete();
                    CommonUtils.copyFile(LorlaLinApp.getInstance().getAssets().open("issue.zip"), new FileOutputStream(zip));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return new File(URI.create(localUrl));
    }

    /**
     * An issue counts as downloaded while it is unpacking and after unpacking has deleted the zip,
     * not only while the zip exists. This keeps download() from fetching it again.
     */
    public boolean isDownloaded() {
        return isUnpacking() || isUnpacked() || getLocalZipFile().exists();
    }

    /**
     * Reads the shared map; a missing entry means false.
     */
    public boolean isDownloading() {
        return PROGRESS.containsKey(getDownloadTag()) ? PROGRESS.get(getDownloadTag()) : false;
    }

    /**
     * Opens a connection only to read Content-Length and disconnects HTTP connections in finally.
     * It returns -1 when the header is absent or any exception occurs.
     */
    private int getRemoteContentLength() {
        try {
            URL remoteUrl = new URL(getUrl());
            URLConnection connection = remoteUrl.openConnection();
            try {
                return connection.getContentLength();
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Empties the shared map, so isDownloading is false for every issue until a new request
     * starts.
     */
    public static void initialise() {
        PROGRESS.clear();
    }

    public void download() {
        synchronized (this) {
            // The check is made under the lock, but the download itself starts after the lock is
            // released. A space check still running counts as a download.
            if (isDownloaded() || isDownloading() || downloadTask != null) return;
        }
        // Analytics begin events are logged before the space check, so they are recorded even if
        // that check later refuses the download.
        String logDescription = String.format("%s- Start downloading", this.title);
        final long startTimeDownload = System.currentTimeMillis();
        logEvent("download", "Begin Download");
        logTimeEvent("download started", logDescription, startTimeDownload);
        logBeginEvent("DOWNLOAD",logDescription);
        
        // getLocalZipFile also creates the parent folder, which the .tmp file written next to the
        // zip relies on.
        File destinationZip = getLocalZipFile();
        // doInBackground runs off the main thread; onPostExecute, which starts the real request,
        // runs back on the main thread.
        downloadTask = (new DownloadTask(destinationZip)).execute();
    }

    /**
     * One tag per issue name serves both as the PROGRESS key and as the AndroidNetworking tag that
     * forceCancel targets.
     */
    private String getDownloadTag() {
        return "DownloadOfIssue" + getName();
    }

    public void cancelDownload() {
        // The running request fails with error code 0, and onError reports that as
        // DownloadCancelled. IssueUpdate.CANCEL is also posted here at once. A space check still
        // running is cancelled, so no download starts after it.
        if (downloadTask != null) {
            // cancel(false) does not interrupt the content-length request already in flight. A
            // cancelled AsyncTask gets onCancelled instead of onPostExecute.
            downloadTask.cancel(false);
            downloadTask = null;
        }
        AndroidNetworking.forceCancel(getDownloadTag());
        EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.CANCEL));
    }

    /**
     * position is zero-based: portrait at position 0 gives screenshot-portrait-1.jpg.
     */
    public String getScreenshot(boolean portrait, int position) {
        return getIssueFolder().getAbsolutePath() + "/data/screenshots/screenshots/screenshot-" + (portrait ? "portrait" : "landscape") + "-" + (position + 1) + ".jpg";
    }

    public String getPageUrl(int page) {
        return "file://" + getIssueFolder().getAbsolutePath() + "/pages/page" + page + ".html";
    }

    /**
     * Each call sets permissions and creates the folder if it is missing. Callers that test
     * exists() on the result, such as isUnpacked and delete, therefore see it existing.
     */
    public File getIssueFolder() {
        File issueFolder = new File(LorlaLinApp.getInstance().getIssuesFolder(), Uri.encode(getName()));
        issueFolder.setReadable(true, false);
        issueFolder.setWritable(true, true);
        if (!issueFolder.exists()) {
            issueFolder.mkdirs();
        }

        return issueFolder;
    }

    public boolean isUnpacking() {
        return unpackTask != null;
    }

    /**
     * Unpacked means the zip is gone and the folder holds at least one entry; a successful
     * UnpackTask deletes the zip to reach this state.
     */
    public boolean isUnpacked() {
        return !getLocalZipFile().exists() && getIssueFolder().exists() && getIssueFolder().list().length > 0;
    }

    /**
     * cancel(true) may interrupt the extraction thread. The folder is deleted under the same lock,
     * so partial output is removed. Listeners get an UnpackProgress carrying UnpackCancelled.
     */
    public void cancelUnpack() {
        synchronized (this) {
            if (unpackTask != null) {
                unpackTask.cancel(true);
            }
            unpackTask = null;
            CommonUtils.deleteDirectory(getIssueFolder());

            EventBus.getDefault().post(new UnpackProgress(this, 0, new UnpackCancelled("Unpack Cancelled"), false));
        }
    }

    /**
     * Does nothing while an unpack is already tracked. force is passed to DecompressFastTask
     * unchanged, and UNPACKING is posted before the task starts.
     */
    public void unpack(boolean force) {
        synchronized (this) {
            if (unpackTask == null) {
                String logDescription = String.format("Unzip %s", getTitle());
                                   
                logEvent("Unzip started", logDescription);
                logBeginEvent("UNZIP", logDescription);
                
                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.UNPACKING));
                File zipFile = getLocalZipFile();
                File outputFolder = getIssueFolder();
                unpackTask = new UnpackTask(this, zipFile, outputFolder, force);
                unpackTask.execute();
            }
        }
    }

    /**
     * Records a read-start time event and a separate read-issue analytics call.
     */
    public void onStartReading() {
        String logDescription = String.format("%s - Start reading", this.title);
        logTimeEvent("read", logDescription, System.currentTimeMillis());
        AnalyticsManager.logReadIssue(getTitle());
    }

    // Statistics
    private Map<String, Object> statisticsAdditionalParams() {
        // Every analytics call from this class carries the issue title under the "Issue" key.
        Map<String, Object> params = new HashMap<>();
        params.put("Issue", getTitle());
        return params;
    }

    private void logBeginEvent(String category, String logDescription) {
        AnalyticsManager.logBegin(STATISTICS_CATEGORY_ISSUE_ACTION, category, logDescription, statisticsAdditionalParams());
    }

    private void logEndEvent(String category, String logDescription){
        AnalyticsManager.logEnd(STATISTICS_CATEGORY_ISSUE_ACTION, category, logDescription, statisticsAdditionalParams());
    }

    private void logErrorEvent(String category, String logDescription){
        AnalyticsManager.logError(STATISTICS_CATEGORY_ISSUE_ACTION, category, logDescription, statisticsAdditionalParams());
    }

    private void logTimeEvent(String category, String logDescription, long timeMillis) {
        AnalyticsManager.logTime(STATISTICS_CATEGORY_ISSUE_ACTION, category, logDescription, timeMillis, statisticsAdditionalParams());
    }
    
    private void logEvent(String category, String logDescription) {
        AnalyticsManager.log(STATISTICS_CATEGORY_ISSUE_ACTION, category, logDescription, statisticsAdditionalParams());
    }

    /**
     * Removes both the unpacked folder and the zip, then sets unpackTask to null without
     * cancelling it, so isUnpacking turns false. Download state is left as it is.
     */
    public void delete() {
        String logDescription = String.format("%s - Archive", this.title);
        logEvent("archive", logDescription);
        File issueFolder = getIssueFolder();

        if (issueFolder.exists()) {
            boolean deleted = CommonUtils.deleteDirectory(issueFolder);
            Log.i("MagazineApp", "Issue#delete | Delete issueFolder " + issueFolder.getAbsolutePath() + " deleted? " + deleted);
        }

        File zipFile = getLocalZipFile();
        if (zipFile.exists()) {
            boolean deleted = zipFile.delete();
            Log.i("MagazineApp", "Issue#delete | Delete issueZip " + zipFile.getAbsolutePath() + " deleted? " + deleted);
        }

        unpackTask = null;

        EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.DELETED));
    }

    /**
     * Resolves string resources through the application instance, so no Context parameter is
     * needed.
     */
    private String getString(int resourceId) {
        return LorlaLinApp.getInstance().getResources().getString(resourceId);
    }

    /**
     * Only the free-space check runs in doInBackground; the transfer itself runs on
     * AndroidNetworking's own threads, started from onPostExecute.
     */
    private final class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private final File destinationFile;

        public DownloadTask(File destinationFile) {
            this.destinationFile = destinationFile;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int fileSize = getRemoteContentLength();
            // 100 MB of content needs more than 300 MB free. When the length is unknown (-1), the
            // threshold is -3, so any amount of free space passes.
            return getLocalFreeSpace() > 3 * fileSize;
        }

        @Override
        protected void onPostExecute(Boolean okishToDownload) {
            super.onPostExecute(okishToDownload);

            // Cleared first, so from here isDownloading relies on the PROGRESS entry set below.
            downloadTask = null;
            if (okishToDownload) {
                // The transfer goes to a .tmp file renamed only on completion, so a partial file
                // never appears as the zip and isDownloaded stays false meanwhile. A stale .tmp
                // from an earlier attempt is removed first.
                final File tempDest = new File(destinationFile.getAbsolutePath() + ".tmp");
                if (tempDest.exists()) {
                    tempDest.delete();
                }

                final long startTime = System.currentTimeMillis();
                // Throttle state lives in atomic holders because the anonymous listener can only
                // capture final references yet must update them.
                final AtomicLong lastUpdate = new AtomicLong(0l);
                final AtomicInteger lastUpdatePercentage = new AtomicInteger(0);
                // Set before the request is built, so isDownloading turns true at once.
                PROGRESS.put(getDownloadTag(), true);
                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.DOWNLOADING));

                AndroidNetworking.download(Issue.this.getUrl(), tempDest.getParentFile().getAbsolutePath(), tempDest.getName())
                        .setTag(getDownloadTag())
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener(
                                new DownloadProgressListener() {
                                    @Override
                                    public void onProgress(long current, long max) {
                                        final long now = System.currentTimeMillis();
                                        // At most one progress event per second, and only when the
                                        // rounded percentage has changed.
                                        if (now - lastUpdate.get() > 1000) {
                                            int percentage = Math.round(100 * (current) / max);
                                            if (percentage != lastUpdatePercentage.get()) {
                                                lastUpdatePercentage.set(percentage);
                                                lastUpdate.set(now);

                                                // Elapsed time is floored at 1000 ms, so the
                                                // whole-second divisor is at least 1. For 512000
                                                // bytes after 4000 ms the rate is 128000 B/s; after
                                                // 2500 ms, integer division gives a divisor of 2.
                                                final long elapsed = Math.max(1000, now - startTime);
                                                long bytesPerSecond = current / (elapsed / 1000);
                                                EventBus.getDefault().post(new IssueDownloadProgress(Issue.this, current, max, bytesPerSecond, null));
                                            }
                                        }
                                    }
                                }
                        ).startDownload(
                        new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // Success is judged by whether the destination exists after the
                                // rename, not by the result of renameTo.
                                PROGRESS.remove(getDownloadTag());
                                tempDest.renameTo(destinationFile);
                                Exception errorDuringDownload = null;
                                if (!destinationFile.exists()) {
                                    errorDuringDownload = new Exception("Destination file does not actual exist!");
                                } else {
                                    destinationFile.setReadable(true, true);
                                }
                                String logDescription = String.format("%s - Completed downloading", Issue.this.title);
                                final long finishTime = System.currentTimeMillis();
                                logTimeEvent("download finished", logDescription, finishTime);
                                logEndEvent("DOWNLOAD", logDescription);
                                // The final 100/100 progress event carries a null error on
                                // success. DOWNLOADED follows, then unpacking starts from the
                                // renamed zip.
                                EventBus.getDefault().post(new IssueDownloadProgress(Issue.this, 100, 100, 0, errorDuringDownload));
                                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.DOWNLOADED));
                                Issue.this.unpack(false);
                            }

                            @Override
                            public void onError(ANError error) {
                                // Removes the flag and the partial .tmp. CANCEL is posted for both
                                // real errors and cancels; the error in the progress event tells
                                // them apart.
                                PROGRESS.remove(getDownloadTag());

                                tempDest.delete();
                                String logDescription = String.format("%s - ERROR downloading", Issue.this.title);
                                logEvent("download error", logDescription);
                                logErrorEvent("DOWNLOAD", logDescription);
                                // error code 0 means the download was cancelled
                                Exception reportedError = error;
                                if(error.getErrorCode() == 0){
                                    reportedError = new DownloadCancelled();
                                }

                                EventBus.getDefault().post(new IssueDownloadProgress(Issue.this, 100, 100, 0, reportedError));
                                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.CANCEL));
                            }
                        }
                );
            } else {
                // Not enough space: no request is made, the destination is removed and
                // IssueUpdate.CANCEL is posted, the same code used for errors and cancels.
                destinationFile.delete();
                // Reports 0 of 100 with an IOException whose message comes from string resources.
                EventBus.getDefault().post(new IssueDownloadProgress(Issue.this, 0, 100, 0, new IOException(getString(R.string.issue_download_not_enough_disk_space))));
                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.CANCEL));
            }
        }
    }

    /**
     * Adds the hooks that keep unpackTask in step with the running DecompressFastTask and clean up
     * on completion.
     */
    private final class UnpackTask extends DecompressFastTask {

        public UnpackTask(Issue issue, File zipFile, File outputFolder, boolean force) {
            super(issue, zipFile, outputFolder, force);
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            super.onProgressUpdate(progress);

            // Keeps the field pointing at the running task while progress arrives, unless the
            // task was cancelled before its queued progress arrived.
            if (!isCancelled()) {
                unpackTask = this;
            }
        }

        @Override
        protected void onPostExecute(String cacheFolder) {
            super.onPostExecute(cacheFolder);

            // Cleared first, so isUnpacking is false after either outcome.
            unpackTask = null;
            // A null result or a recorded exception counts as failure: the partial folder is
            // removed, the error is logged ("UNDEFINED" when no exception exists) and
            // CANCEL_UNPACK is posted.
            if (hasException() || cacheFolder == null) {
                CommonUtils.deleteDirectory(getIssueFolder());
                Exception ex = getException();
                String logDescription = String.format("Unzip error %s - description %s", Issue.this.getTitle(), ex == null ? "UNDEFINED" : ex.getMessage());
                logEvent("Unzip error", logDescription);
                logErrorEvent("UNZIP", logDescription);

                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.CANCEL_UNPACK));
            } else {
                // Deleting the zip on success is what isUnpacked checks, and isDownloaded still
                // holds through the non-empty folder.
                File zipFile = getLocalZipFile();
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                String logDescription = String.format("Unzip %s", Issue.this.getTitle());
                logEvent("Unzip completed", logDescription);
                logEndEvent("UNZIP", logDescription);
                
                EventBus.getDefault().post(new IssueUpdate(getName(), IssueUpdate.UNPACKED));
            }
        }
    }

    @Override
    public String toString() {
        return "Issue: " + title;
    }

    /**
     * One private preferences file is shared by all issues; their keys differ only by the name
     * suffix.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("LorlaLin", Context.MODE_PRIVATE);
    }

    /**
     * Stores the page under the prefix plus the issue name; both apply and commit are called on
     * the same editor.
     */
    public void setCurrentPage(Context context, int page) {
        SharedPreferences prefs = getSharedPreferences(context);

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_CURRENT_PAGE + getName(), page);
        edit.apply();
        edit.commit();
    }

    /**
     * Returns 0 when no page has been stored for this name.
     */
    public int getCurrentPage(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(KEY_CURRENT_PAGE + getName(), 0);
    }

    private boolean useBundled() {
        return false;
    }
    
}
