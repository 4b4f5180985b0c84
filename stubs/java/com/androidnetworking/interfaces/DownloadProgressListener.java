// Stand-in for the com.androidnetworking client, which no registry reachable here serves (see AndroidNetworking).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
