/*
 * Magazine page web view built on VideoEnabledWebView that decides during touches whether the
 * parent pager may take a gesture. On touch-down it runs page JavaScript to find a slideshow under
 * the finger. On moves inside the middle band it calls requestDisallowInterceptTouchEvent(true) on
 * the parent. setWebViewClient wraps any client in a forwarding client that runs the page start
 * and finish runnables. That client also saves the vertical scrollers' current pages when
 * navigating to an mp4, and restores them in JavaScript once a later html page outside "/pages/"
 * finishes loading. The static issue field, shared by all instances, chooses between the inline
 * and page-defined slideshow scripts.
 */
package gr.lorlalin.magazine.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.lorlalin.magazine.model.Issue;

import java.util.concurrent.atomic.AtomicBoolean;

public class ReaderWebView extends VideoEnabledWebView {

    /**
     * Static and shared across every instance; when null or mobile friendly, touch-down uses the
     * page's own hasSlideshowAt function.
     */
    public static Issue issue;
    /**
     * Stored and returned as given; "[]" until set.
     */
    private String resumePages = "[]";

    /**
     * Pauses every video and audio element; run by mute.
     */
    static final String JS_PAUSE_VIDEOS = "var videosToMute = document.querySelectorAll(\"video, audio\");" +
            "if(videosToMute && videosToMute.length > 0){" +
            "videosToMute.forEach(function(videoToMute){videoToMute.pause();});" +
            "}";

    public ReaderWebView(Context context) {
        super(context);
    }

    public ReaderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResumePages(String resumePages) {
        this.resumePages = resumePages;
    }

    public String getResumePages() {
        return resumePages;
    }

    /**
     * Keeps the last computed value, so if getDisplay returns null the previous threshold,
     * starting at 0.05, is reused.
     */
    float edgeThreshold = 0.05f;

    /**
     * Picks the edge fraction from physical screen width, widthPixels over xdpi: 1080 pixels at
     * 420 dpi is about 2.57 inches, which falls in the 1.5 to 2.6 band, so 0.1. Narrower screens
     * get wider edge bands.
     */
    private float threshold() {
        Display display = this.getDisplay();
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            double screenInches = dm.widthPixels / dm.xdpi; // Screen width in inches

            if (screenInches >= 4.0) {
                edgeThreshold = 0.05f;
            } else if (screenInches >= 2.6) {
                edgeThreshold = 0.075f;
            } else if (screenInches >= 1.5) {
                edgeThreshold = 0.1f;
            } else {
                edgeThreshold = 0.15f;
            }
        }
        return edgeThreshold;
    }

    public void mute() {
        // The script result is ignored; pausing is the only effect.
        evaluateJavascript(JS_PAUSE_VIDEOS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    public boolean isTablet() {
        // True for the large and xlarge screen size classes.
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        int width = getWidth();

        float threshold = threshold();
        // Middle band bounds: with width 1000 and threshold 0.05 the band is 50 to 950.
        float left = width * threshold;
        float right = width * (1 - threshold);

        // evaluateJavascript is asynchronous, so the parent is told to stop intercepting only when
        // the callback runs. By then this down event has already been passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The inline script checks only visible slideshow elements and iframes. It skips
            // iframes touched within 100 pixels of either side and compares only the vertical
            // range, because the horizontal test inside it is commented out.
            if (issue != null && !issue.isMobileFriendly()) {
                int[] clipLocation = new int[2];
                getLocationOnScreen(clipLocation);

                // y is the event's y, minus the view's top on screen, plus the current vertical
                // scroll; both coordinates are rounded by %.0f into the script call.
                float absY = ev.getY() - clipLocation[1] + this.getScrollY();

                evaluateJavascript(String.format("(function(x, y) { if (!jQuery) { return false; } \n" +
                                "var windowDevicePixelRatio = window.devicePixelRatio;  var slideshows = document.querySelectorAll('[data-a4mid^=\"slideshow_\"], iframe'); var hasSlideshow = false;  for (var i = 0; i < slideshows.length; i++) { if (!VISIBILITY.isVisible(slideshows[i])){ continue; };var slideshowEl = slideshows[i];" +
                                " var isIframeInEdges = slideshowEl.tagName == 'IFRAME' && (x < 100 || x > window.innerWidth - 100);if (isIframeInEdges) { continue; }; var slideshow = jQuery(slideshowEl);" +
                                " var offsetTop = slideshow.offset().top / windowDevicePixelRatio; var offsetLeft = slideshow.offset().left / windowDevicePixelRatio;" +
                                " var height =  slideshow.height()/ windowDevicePixelRatio;  var width = slideshow.width()/ windowDevicePixelRatio; var bottom = offsetTop + height; var right = offsetLeft + width;" +
                                " hasSlideshow = hasSlideshow || ((offsetTop - window.scrollY <= y) && (bottom - window.scrollY >= y) /** && (offsetLeft - window.scrollX <= x) && (right - window.scrollX >= x) **/); " +
                                " }; return hasSlideshow; })(%.0f, %.0f);", x, absY),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // evaluateJavascript returns the script result as a string, so a
                                // boolean true arrives as "true".
                                if ("true".equalsIgnoreCase(value)) {
                                    if (getParent() != null)
                                        getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }
                        });
            } else {
                int[] clipLocation = new int[2];
                getLocationOnScreen(clipLocation);

                float absY = ev.getY() - clipLocation[1] + this.getScrollY();

                evaluateJavascript(String.format("hasSlideshowAt(%.0f, %.0f);", x, absY),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if ("true".equalsIgnoreCase(value)) {
                                    if (getParent() != null)
                                        getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }
                        });
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {

        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getHistorySize() > 0) {
            // Only moves with batched history inside the middle band block the parent, so a drag
            // near either edge can still reach the pager.
            if (getParent() != null && x > left && x < right) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // Every event still goes to WebView's own handling, whatever was decided above.
        return super.onTouchEvent(ev);
    }

    //<editor-fold desc="Can ScrollHorizontal">
    public boolean canScrollHorizontal(int direction) {
        // range is the scrollable distance; zero means the content fits, so neither direction can
        // scroll. Right uses range - 1, so with range 500 an offset of 499 already counts as the
        // end.
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
    //</editor-fold desc="Can ScrollHorizontal">

    public boolean isVideo() {
        // Matches URLs ending in .mp4 or with .mp4 before a query, e.g. "clip.mp4?t=1",
        // case-insensitively.
        return getUrl() != null && (getUrl().toLowerCase().endsWith(".mp4") || getUrl().toLowerCase().contains(".mp4?"));
    }

    /**
     * Run by whichever client setWebViewClient installs; null means no callback.
     */
    private Runnable onPageFinishedCallback;
    private Runnable onPageStartedCallback;

    public void setOnPageFinishedCallback(Runnable onPageFinishedCallback) {
        this.onPageFinishedCallback = onPageFinishedCallback;
    }

    public void setOnPageStartedCallback(Runnable onPageStartedCallback) {
        this.onPageStartedCallback = onPageStartedCallback;
    }

    private void onPageStarted() {
        if (onPageStartedCallback != null) {
            onPageStartedCallback.run();
        }
    }
    private void onPageFinished() {
        if (onPageFinishedCallback != null) {
            onPageFinishedCallback.run();
        }
    }

    /**
     * Set during navigation and cleared by getAndSet in onPageFinished, so one restore runs per
     * flagged return.
     */
    private final AtomicBoolean fromFullscreenVideo = new AtomicBoolean(false);
    /**
     * Holds the JavaScript array text of saved scroller pages; "[]" means nothing saved, which is
     * why restore requires more than two characters.
     */
    private final StringBuilder pagePositionsBeforeVideo = new StringBuilder("[]");

    @Override
    public void setWebViewClient(WebViewClient client) {
        // A null client still gets a plain client, so the start and finish runnables fire either
        // way.
        if (client != null) {
            super.setWebViewClient(new WebViewClient() {

                // Remembers the vertical scroller pages before a video loads and flags the return to restore them
                private void storeCurrentPageIndex(final WebView view, String url) {
                    // Reads each verticalScrolls entry's currentPage asynchronously, replacing the
                    // builder's text when the result arrives. This test is endsWith("mp4") with no
                    // dot, unlike isVideo.
                    if (url != null && url.toLowerCase().endsWith("mp4")) {
                        view.evaluateJavascript("(function() { var pagePositions = new Array(); for (var i = 0; i < (typeof window.verticalScrolls == \"undefined\"? 0: window.verticalScrolls.length); i++) {pagePositions.push(window.verticalScrolls[i].currentPage);} return pagePositions;}());", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                pagePositionsBeforeVideo.setLength(0);
                                pagePositionsBeforeVideo.append(value);
                            }
                        });
                    }


                    boolean videoLoaded = (url != null && url.toLowerCase().endsWith("mp4"));
                    if (!videoLoaded) {
                        if (pagePositionsBeforeVideo.length() > 0) {
                            // Because "[]" already has length 2, any non-mp4 html URL outside
                            // "/pages/" sets the flag, e.g. ".../article.html" does and
                            // ".../pages/3.html" does not; restore then skips when nothing was
                            // saved.
                            if (url != null && url.toLowerCase().contains(".html") && !url.toLowerCase().contains("/pages/")) {
                                fromFullscreenVideo.set(true);
                            }
                        }
                    }
                }

                private void restoreCurrentPageIndex(final WebView view) {

                    if (pagePositionsBeforeVideo.length() > 2) {
                        // After 200 ms the script adds a gotoPage to each scroller without one.
                        // gotoPage clamps the index to 0..numberOfPages-1, stops videos, scrolls
                        // by page height, opens the last page for scrolling and fires
                        // onPageChanged. Each scroller is then moved to its saved page, so a saved
                        // 5 on a 4-page scroller lands on page 3.
                        view.evaluateJavascript("(function(){" +
                                "setTimeout(function(){" +
                                " var pagePositions = " + pagePositionsBeforeVideo + ";" +
                                " for (var scrollerIndex = 0;" +
                                "scrollerIndex<( typeof window.verticalScrolls == \"undefined\"? 0: window.verticalScrolls.length);" +
                                "scrollerIndex++) {" +
                                "  let self = window.verticalScrolls[scrollerIndex];" +
                                "  if (typeof self.gotoPage == \"undefined\") {     self.gotoPage = function(pageIndex) {        var now = Date.now();        self.lastNextPageChange = now;        var oldCurrentPage = self.currentPage;        self.currentPage = Math.max(0, Math.min(self.numberOfPages - 1, pageIndex));        if (oldCurrentPage !== self.currentPage) {            stopAllVideos();            if (window.hasNativeScroll) {               self.pager.scroll({top: self.currentPage * self.pageHeight});            } else {                self.pager.scroll(0, self.currentPage * self.pageHeight);            }            if (self.currentPage === self.numberOfPages - 1) {                self.previousLastPageTouch = undefined;                self.lastPage.style = \"overflow: scroll;\";            }" +
                                "            $(document).trigger('onPageChanged');" +
                                "           return true;" +
                                "       } else {" +
                                "            return false;" +
                                "        }" +
                                "     };" +
                                "  }" +
                                "   if (typeof pagePositions[scrollerIndex] != \"undefined\") {" +
                                "     self.gotoPage(pagePositions[scrollerIndex]);" +
                                "  }" +
                                " }" +
                                " }, 200); })(); ", null);
                        // Reset to "[]" so a later page finish cannot repeat the restore.
                        ReaderWebView.this.pagePositionsBeforeVideo.setLength(0);
                        ReaderWebView.this.pagePositionsBeforeVideo.append("[]");
                    }
                }

                @Override
                @Deprecated
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Positions are captured before delegating, whatever the wrapped client
                    // decides about the URL.
                    storeCurrentPageIndex(view, url);
                    return client.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    storeCurrentPageIndex(view, request.getUrl().toString());
                    return client.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Own callback runs before the wrapped client here, but after it in
                    // onPageFinished.
                    ReaderWebView.this.onPageStarted();
                    client.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    client.onPageFinished(view, url);
                    ReaderWebView.this.onPageFinished();


                    // getAndSet clears the flag in the same step, so only one finish restores.
                    if (ReaderWebView.this.fromFullscreenVideo.getAndSet(false)) {
                        this.restoreCurrentPageIndex(view);
                    }
                }

                // This and the remaining overrides forward unchanged to the wrapped client.
                @Override
                public void onLoadResource(WebView view, String url) {
                    client.onLoadResource(view, url);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    client.onPageCommitVisible(view, url);
                }

                @Override
                @Deprecated
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return client.shouldInterceptRequest(view, url);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return client.shouldInterceptRequest(view, request);
                }

                @Override
                @Deprecated
                public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                    client.onTooManyRedirects(view, cancelMsg, continueMsg);
                }

                @Override
                @Deprecated
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    client.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    client.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    client.onReceivedHttpError(view, request, errorResponse);
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    client.onFormResubmission(view, dontResend, resend);
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    client.doUpdateVisitedHistory(view, url, isReload);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    client.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    client.onReceivedClientCertRequest(view, request);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    client.onReceivedHttpAuthRequest(view, handler, host, realm);
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    return client.shouldOverrideKeyEvent(view, event);
                }

                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                    client.onUnhandledKeyEvent(view, event);
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    client.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                    client.onReceivedLoginRequest(view, realm, account, args);
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return client.onRenderProcessGone(view, detail);
                }

                @Override
                public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                    client.onSafeBrowsingHit(view, request, threatType, callback);
                }
            });
        } else {
            // Default WebViewClient behaviour plus the two runnables.
            super.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    ReaderWebView.this.onPageStarted();
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    ReaderWebView.this.onPageFinished();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // WebView is a ViewGroup, so returning true sends every touch to this view's own
        // onTouchEvent rather than to any child view.
        return true;
    }
}
