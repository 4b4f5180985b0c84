/*
 * Stand-in for the com.androidnetworking download client, which no registry reachable here serves:
 * only the members the app calls. A request downloads over HTTP into dirPath/fileName on a thread of
 * its own, reports its progress and calls back on the main thread. forceCancel(tag) stops the
 * running requests of that tag, which then end in onError with error code 0.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class AndroidNetworking {
    private static final List<DownloadRequest> RUNNING = new ArrayList<>();

    public static DownloadBuilder download(String url, String dirPath, String fileName) {
        return new DownloadBuilder(url, new File(dirPath, fileName));
    }

    public static void forceCancel(Object tag) {
        synchronized (RUNNING) {
            for (DownloadRequest request : RUNNING) {
                if (tag.equals(request.tag)) {
                    request.cancelled = true;
                }
            }
        }
    }

    public static final class DownloadBuilder {
        private final String url;
        private final File file;
        private Object tag;

        DownloadBuilder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored in this stub: each request starts at once on a new thread,
         * whereas the library queues its requests on an executor ordered by this priority.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, file, tag);
        }
    }

    public static final class DownloadRequest {
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        private final String url;
        private final File file;
        private final Object tag;
        private DownloadProgressListener progressListener;
        private volatile boolean cancelled;

        DownloadRequest(String url, File file, Object tag) {
            this.url = url;
            this.file = file;
            this.tag = tag;
        }

        public DownloadRequest setDownloadProgressListener(DownloadProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        public void startDownload(final DownloadListener listener) {
            synchronized (RUNNING) {
                RUNNING.add(this);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ANError error = null;
                    try {
                        fetch();
                    } catch (ANError e) {
                        error = e;
                    } catch (Exception e) {
                        error = new ANError(-1, e.getMessage(), e);
                    }
                    synchronized (RUNNING) {
                        RUNNING.remove(DownloadRequest.this);
                    }
                    if (cancelled) {
                        error = new ANError(0, "Cancelled", error);
                    }
                    final ANError result = error;
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result == null) {
                                listener.onDownloadComplete();
                            } else {
                                listener.onError(result);
                            }
                        }
                    });
                }
            }, "download " + tag).start();
        }

        private void fetch() throws IOException, ANError {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                final int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new ANError(status, "HTTP " + status + " for " + url, null);
                }
                final long total = connection.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[16384];
                    long done = 0;
                    int read;
                    while (!cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        final long current = done;
                        if (progressListener != null) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(current, total);
                                }
                            });
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
