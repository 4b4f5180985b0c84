// Stand-in for the com.androidnetworking client, which no registry reachable here serves (see AndroidNetworking).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
