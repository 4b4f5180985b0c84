package gr.lorlalin.magazine.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.lorlalin.magazine.CommonUtils;
import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.webview.WebViewManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Scanner;

public final class ReaderWebViewClient extends WebViewClient {
    /**
     * Both letter cases are listed because isImage compares suffixes without lowering case, so a
     * mixed-case name such as "photo.Jpg" matches none of them. There is no dot check, so a
     * segment like "logopng" also counts as an image.
     */
    private static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "JPG", "JPEG", "PNG", "GIF"};
    private static final String[] videoExtensions = {"mp4", "m4v"};
    private static final String SCREENSHOT_PREFIX = "screenshot-";
    /**
     * Source of the activity, page index and listener that the getters below read on each call, so
     * they always reflect the fragment's current state.
     */
    final ReaderPageFragment fragment;

    public ReaderWebViewClient(ReaderPageFragment readerPageFragment) {
        this.fragment = readerPageFragment;
    }

    public ReaderPageFragment getFragment() {
        return fragment;
    }

    public Activity getActivity() {
        return getFragment().getActivity();
    }

    public int getPageIndex() {
        return getFragment().mPageIndex;
    }

    public ReaderPageFragment.Listener getListener() {
        return getFragment().mListener;
    }
    private boolean isImage(String lastPathSegment) {
        if (lastPathSegment != null) {
            for (String imageExtension : imageExtensions) {
                if (lastPathSegment.endsWith(imageExtension)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike isImage, this lowers case first, so "CLIP.MP4" matches "mp4".
     */
    private boolean isVideo(String lastPathSegment) {
        if (lastPathSegment != null) {
            lastPathSegment = lastPathSegment.toLowerCase();
            for (String videoExtension : videoExtensions) {
                if (lastPathSegment.endsWith(videoExtension)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Callers must pass a non-null segment; the only caller has already checked lastPathSegment
     * against null.
     */
    private boolean isScreenshot(String lastPathSegment) {
        return lastPathSegment.startsWith(SCREENSHOT_PREFIX);
    }

    /**
     * Returning null (which is what super returns) lets the WebView load the resource itself; any
     * non-null response replaces the load.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String urlString = url.toString();
        String lastPathSegment = url.getLastPathSegment();

        try {
            // Referrer handling runs before every other branch. When the URL has been opened
            // elsewhere, a tiny page that calls history.back() is served, so the WebView steps
            // back instead of showing the target.
            if (handleReferrer(urlString)) {
                return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("<html><head><script>window.history.back();</script></head><body>NEW PAGE</body></html>".getBytes()));
            }

            // Only local files with a last path segment reach the caches; every other URL goes to
            // the image-only branch below.
            if (lastPathSegment != null && urlString.startsWith("file://")) {
                if (url.toString().contains("common_assets")) {
                    // The key is the full URL string, so URLs that differ only in query get
                    // separate entries. Entries are served with null MIME type and encoding,
                    // leaving the WebView to determine the type.
                    if (ReaderActivity.COMMON_ASSETS_CACHE.get(url.toString()) == null) {
                        // if not in Cache read it, cache it and serve it
                        byte[] data = CommonUtils.toByteArray(url);
                        ReaderActivity.COMMON_ASSETS_CACHE.put(url.toString(), data);
                    }

                    byte[] cachedData = ReaderActivity.COMMON_ASSETS_CACHE.get(url.toString());
                    return new WebResourceResponse(null, null, new ByteArrayInputStream(cachedData));
                }

                if (!isImage(lastPathSegment) && !isVideo(lastPathSegment)) {
                    // With the Chrome engine, ordinary local files are left to the WebView; only
                    // other engines go through ASSETS_CACHE.
                    if (ReaderPageFragment.isChromeEngine()) {
                        return null;
                    }
                    if (ReaderActivity.ASSETS_CACHE.get(url.toString()) == null) {
                        // if not in Cache read it, cache it and serve it
                        byte[] data = CommonUtils.toByteArray(url);
                        ReaderActivity.ASSETS_CACHE.put(url.toString(), data);
                    }

                    byte[] cachedData = ReaderActivity.ASSETS_CACHE.get(url.toString());
                    return new WebResourceResponse(null, null, new ByteArrayInputStream(cachedData));
                } else {
                    // Video files skip this block and end at the super call at the bottom.
                    if (isImage(lastPathSegment)) {
                        try {
                            InputStream compressedBitmap = CommonUtils.readFromCacheSync(url.toString());
                            if (compressedBitmap != null) {
                                // Only a "png" suffix, in any case, gives image/png; every other
                                // image, including gif, is labelled image/jpg.
                                return lastPathSegment.toLowerCase().endsWith("png") ? new WebResourceResponse("image/png", "UTF-8", compressedBitmap) : new WebResourceResponse("image/jpg", "UTF-8", compressedBitmap);
                            } else if (isScreenshot(lastPathSegment)) {
                                InputStream svgStream = LorlaLinApp.getInstance().getResources().openRawResource(R.raw.page_num_tpl);
                                // The "\\A" delimiter makes next() return the whole template as a
                                // single token. Page index 0 becomes "1", and every "%s" in the
                                // template is replaced by that number.
                                Scanner s = new Scanner(svgStream).useDelimiter("\\A");
                                String pageNum = String.valueOf(getPageIndex() + 1);
                                String svgString = s.next().replace("%s", pageNum);
                                s.close();
                                return new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream(svgString.getBytes()));
                            }
                        } catch (Exception e) {
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                }
            } else {
                // For non-file URLs only images are looked up; a null segment makes isImage false,
                // so the request falls through to super.
                if (isImage(lastPathSegment)) {
                    try {
                        InputStream compressedBitmap = CommonUtils.readFromCacheSync(url.toString());
                        if (compressedBitmap != null) {
                            return lastPathSegment.toLowerCase().endsWith("png") ? new WebResourceResponse("image/png", "UTF-8", compressedBitmap) : new WebResourceResponse("image/jpg", "UTF-8", compressedBitmap);
                        }
                    } catch (Exception e) {
                        return super.shouldInterceptRequest(view, request);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the branches above is logged and the request falls back to the
            // default load.
            Log.e("LorlaLin", "shouldInterceptRequest to compress image failed", e);
        }

        return super.shouldInterceptRequest(view, request);
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (handleReferrer(url)) {
            return true;
        } else if (url == null || !url.startsWith("js-frame")) {
            if (url != null && url.startsWith("file:///") && url.contains("pages/page") && url.endsWith("html")) {
                // Trace for ".../pages/page12.html": lastIndexOf("page") finds the "page" of
                // "page12", so +4 leaves "12.html". The next line cuts before the dot ahead of
                // "html", giving "12", which is passed to showPage unchanged.
                url = url.substring(url.lastIndexOf("page") + 4);
                int pageNumber = Integer.parseInt(url.substring(0, url.indexOf("html") - 1));
                getListener().showPage(pageNumber);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        } else {
            // The handler needs both the fragment's preview_scroll view and a listener. When
            // either is missing the call is logged and skipped, but true is still returned.
            View previewContainer = null;
            if (getFragment().getView() != null) {
                previewContainer = getFragment().getView().findViewById(R.id.preview_scroll);
            }

            if (getListener() != null && previewContainer != null) {
                ReaderPageFragment.JavascriptHandler.handle(getFragment(), getListener(), view, previewContainer, getPageIndex(), url);
            } else {
                Log.e("LorlaLin", "We should not call onLoadResource while there is not listener or previewContainer!");
            }

            return true;
        }
    }

    /**
     * String form of the same callback; it repeats the request-based overload step for step, so a
     * change to one must be made to both.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (handleReferrer(url)) {
            return true;
        } else if (url == null || !url.startsWith("js-frame")) {
            if (url != null && url.startsWith("file:///") && url.contains("pages/page") && url.endsWith("html")) {
                url = url.substring(url.lastIndexOf("page") + 4);
                int pageNumber = Integer.parseInt(url.substring(0, url.indexOf("html") - 1));
                getListener().showPage(pageNumber);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        } else {
            View previewContainer = null;
            if (getFragment().getView() != null) {
                previewContainer = getFragment().getView().findViewById(R.id.preview_scroll);
            }

            if (getListener() != null && previewContainer != null) {
                ReaderPageFragment.JavascriptHandler.handle(getFragment(), getListener(), view, previewContainer, getPageIndex(), url);
            } else {
                Log.e("LorlaLin", "We should not call onLoadResource while there is not listener or previewContainer!");
            }

            return true;
        }
    }

    private boolean handleReferrer(String url) {
        if (url != null && url.contains("referrer=") && !url.contains("adlog.php")) {
            String[] tokens = url.substring(url.lastIndexOf("referrer")).split("&");

            for (String token : tokens) {
                if (token.startsWith("referrer")) {
                    String[] eqTokens = token.split("=");
                    // the referrer value is the last part after '='
                    String referrer = eqTokens[eqTokens.length - 1];

                    if (referrer != null) {
                        if (referrer.contains("Baker")) {
                            ReaderActivity.isFromPopup.set(true);
                            WebViewManager.showUrl(this.getActivity(), url);
                            return true;
                        }

                        if (referrer.contains("Safari")) {
                            this.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
