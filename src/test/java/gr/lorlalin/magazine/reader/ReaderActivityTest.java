/*
 * Robolectric tests of ReaderActivity over a three-page issue written to disk in @Before. That
 * issue is placed alone in the static Store list, and its saved page is set to 1 before the
 * activity is built. The tests check which page WebViews get loaded, how page links, referrer
 * links, JS alerts and js-frame commands are routed, how page resources are cached, how the index
 * overlay is shown and hidden, and how fullscreen video is entered and left. page() finds a page's
 * fragment by its index, and client() reads that WebView's client from its Robolectric shadow.
 */
package gr.lorlalin.magazine.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.webview.WebViewActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    private Issue issue;
    private ReaderActivity activity;

    @Before
    public void openIssueSavedAtPageOne() throws Exception {
        issue = new Issue(new JSONObject().put("name", "issue-1").put("title", "Τεύχος 1"), 0);
        // Store's list is static and shared between tests, so it is cleared before the issue is
        // added. That way the "issue-1" extra resolves to this Issue.
        Store.getIssues().clear();
        Store.getIssues().add(issue);
        File folder = issue.getIssueFolder();
        // FileWriter does not create parent folders, so pages/ must exist before the page files
        // are written.
        new File(folder, "pages").mkdirs();
        for (int i = 0; i < 3; i++) {
            write(new File(folder, "pages/page" + i + ".html"), "page" + i);
        }
        write(new File(folder, "index.html"), "<div id=\"tree\"></div>");
        Intent intent = new Intent().putExtra("issueName", "issue-1");
        // The saved page must be set before the activity is built, because the pager opens at it.
        issue.setCurrentPage(RuntimeEnvironment.getApplication(), 1);
        activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // Runs the posted tasks so that page loads and the index load have happened before any
        // test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAtTheSavedPageLoadsOnlyTheSelectedOneAndSavesPageChanges() {
        ReaderPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertSame(issue, ReaderWebView.issue);
        // The page file's text arrives through loadDataWithBaseURL as data, not as a URL.
        assertEquals("page1", shadowOf(page(1).webView).getLastLoadDataWithBaseURL().data);
        // The neighbouring fragment exists, but its WebView has loaded nothing until that page is
        // selected.
        assertNull(shadowOf(page(0).webView).getLastLoadDataWithBaseURL());
        // a page's scripts may read no other file
        assertFalse(page(1).webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page(1).webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // an in-page link to pages/page2.html
        assertTrue(client(1).shouldOverrideUrlLoading(page(1).webView, issue.getPageUrl(2)));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, issue.getCurrentPage(activity));
        assertEquals("page2", shadowOf(page(2).webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPageWhoseViewIsMadeAgainLoadsWhenShownAgain() {
        ReaderPageFragment page = page(1);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching again makes the fragment build a new view, so webView must
        // follow the new ReaderWebView. Showing page 1 again must then load into that view, not
        // the old one.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        ReaderWebView web = page.getView().findViewById(R.id.webview);

        activity.showPage(2);
        activity.showPage(1);
        assertSame(web, page.webView);
        assertEquals("page1", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void longPressShowsTheIndexWhoseLinksShowPagesAndBackHidesIt() {
        WebView index = activity.mIndexView;
        assertEquals("file://" + issue.getIssueFolder().getAbsolutePath() + "/index.html",
                shadowOf(index).getLastLoadedUrl());
        assertEquals(View.GONE, index.getVisibility());

        // Sending only ACTION_DOWN and then advancing the looper by a second goes past the
        // long-press timeout, which opens the index.
        page(1).webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, index.getVisibility());
        // the rendered page scrolled the index to its entry
        assertTrue(shadowOf(index).getLastLoadedUrl().contains("scroll(120 * 1,0)"));

        // Back closes an open index first, without finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, index.getVisibility());
        assertFalse(activity.isFinishing());

        activity.show();
        String link = "file://" + issue.getIssueFolder().getAbsolutePath() + "/pages/page0.html";
        // A page link inside the index is consumed, selects that page and hides the index again.
        assertTrue(shadowOf(index).getWebViewClient().shouldOverrideUrlLoading(index, link));
        assertEquals(0, ((ReaderPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, index.getVisibility());
    }

    @Test
    public void referrerLinksAndAlertsOpenTheirViews() {
        WebView web = page(1).webView;
        // Port 9 on localhost is never fetched here; only the routing chosen from the referrer
        // parameter is checked.
        String baker = "http://127.0.0.1:9/a?referrer=Baker";
        // A Baker referrer opens WebViewActivity in url mode and sets the static isFromPopup flag.
        assertTrue(client(1).shouldOverrideUrlLoading(web, baker));
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), url.getComponent().getClassName());
        assertEquals("url", url.getStringExtra("mode"));
        assertEquals(baker, url.getStringExtra("url"));
        assertTrue(ReaderActivity.isFromPopup.get());

        String safari = "http://127.0.0.1:9/b?referrer=Safari";
        // A Safari referrer is handed to the system as an ACTION_VIEW intent for the same URL.
        assertTrue(client(1).shouldOverrideUrlLoading(web, safari));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(safari, view.getDataString());

        // The alert text is split at the separator, and the text after the second separator,
        // leading space included, is shown in html mode.
        shadowOf(web).getWebChromeClient().onJsAlert(web, issue.getPageUrl(1),
                "a z626z title z626z <p>part</p>", new JsResult(result -> { }));
        Intent html = shadowOf(activity).getNextStartedActivity();
        assertEquals("html", html.getStringExtra("mode"));

        WebView popup = Robolectric.buildActivity(WebViewActivity.class, html).setup().get().findViewById(R.id.my_web_view);
        assertEquals(" <p>part</p>", shadowOf(popup).getLastLoadDataWithBaseURL().data);
        assertTrue(popup.getSettings().getJavaScriptEnabled());
        // Inside the popup, links are not consumed, so the popup WebView loads them itself.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, baker));
        WebView page = Robolectric.buildActivity(WebViewActivity.class, url).setup().get().findViewById(R.id.my_web_view);
        assertEquals(baker, shadowOf(page).getLastLoadedUrl());

        // WebViewActivity finishes at once when it has no mode, or when it is in url mode with no
        // url.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get().isFinishing());
        Intent noUrl = new Intent().putExtra("mode", "url");
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, noUrl).setup().get().isFinishing());
    }

    @Test
    public void jsFrameCommandsAndPageResources() throws Exception {
        WebView web = page(1).webView;
        // Robolectric starts in portrait, so asking for portrait locks the current rotation rather
        // than switching it.
        assertTrue(client(1).shouldOverrideUrlLoading(web, "js-frame:lockOrientation_portrait"));
        // already portrait: the rotation is kept
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        File asset = new File(issue.getIssueFolder(), "common_assets/app.js");
        asset.getParentFile().mkdirs();
        write(asset, "one");
        String assetUrl = "file://" + asset.getAbsolutePath();
        assertEquals("one", body(client(1).shouldInterceptRequest(web, request(assetUrl))));
        // After the file on disk changes, the intercepted asset still returns "one", so responses
        // are cached by URL after the first request.
        write(asset, "two");
        assertEquals("one", body(client(1).shouldInterceptRequest(web, request(assetUrl))));

        // A request for page 0's screenshot path is answered with a generated SVG instead of a
        // file.
        WebResourceResponse svg = client(1).shouldInterceptRequest(web, request("file://" + issue.getScreenshot(true, 0)));
        assertEquals("image/svg+xml", svg.getMimeType());
        assertTrue(body(svg).contains("<title>2</title>"));
    }

    @Test
    public void fullscreenVideoShowsOverThePageUntilTheBridgeTellsItEnded() throws Exception {
        View root = page(1).getView();
        VideoEnabledWebChromeClient chrome = (VideoEnabledWebChromeClient) shadowOf(page(1).webView).getWebChromeClient();
        // The focused VideoView inside the custom view lets the chrome client treat it as a video.
        FrameLayout frame = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        frame.addView(video);
        video.requestFocus();
        AtomicInteger hidden = new AtomicInteger();
        // The callback counts how many times the custom-view-hidden callback is called.
        chrome.onShowCustomView(frame, hidden::incrementAndGet);
        assertEquals(View.VISIBLE, root.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.nonVideoLayout).getVisibility());
        assertSame(root.findViewById(R.id.videoLayout), frame.getParent());

        VideoEnabledWebView.JavascriptInterface bridge = (VideoEnabledWebView.JavascriptInterface)
                shadowOf(page(1).webView).getJavascriptInterface("_VideoEnabledWebView");
        // The bridge is called from another thread, as JavaScript interfaces are, so the end is
        // only posted. Fullscreen stays on until the main looper runs.
        Thread script = new Thread(bridge::notifyVideoEnd);
        script.start();
        script.join();
        assertTrue(chrome.isVideoFullscreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chrome.isVideoFullscreen());
        assertEquals(View.VISIBLE, root.findViewById(R.id.nonVideoLayout).getVisibility());
        assertNull(frame.getParent());
        assertTrue(hidden.get() > 0);
    }

    @Test
    public void backLeavesAFullscreenVideoBeforeItClosesTheReader() {
        VideoEnabledWebChromeClient chrome = (VideoEnabledWebChromeClient) shadowOf(page(1).webView).getWebChromeClient();
        FrameLayout frame = new FrameLayout(activity);
        SurfaceView surface = new SurfaceView(activity);
        // A SurfaceView must be focusable in touch mode before requestFocus can give it focus.
        surface.setFocusableInTouchMode(true);
        frame.addView(surface);
        surface.requestFocus();
        chrome.onShowCustomView(frame, () -> { });
        assertTrue(chrome.isVideoFullscreen());

        // While a video is fullscreen, back leaves fullscreen and does not finish the reader.
        activity.onBackPressed();
        assertFalse(chrome.isVideoFullscreen());
        assertFalse(activity.isFinishing());

        // a frame nested in the one shown goes fullscreen within it
        FrameLayout outer = new FrameLayout(activity);
        outer.addView(frame);
        surface.requestFocus();
        chrome.onShowCustomView(outer, () -> { });
        // The outer frame, not the nested one, is the one moved into videoLayout.
        assertSame(page(1).getView().findViewById(R.id.videoLayout), outer.getParent());
        activity.onBackPressed();
        assertNull(outer.getParent());
        assertFalse(activity.isFinishing());
        // With no video and no index open, back finishes the reader.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Casts every fragment in the manager, so all of them must be ReaderPageFragment. Returns null
     * when no fragment has that page index.
     */
    private ReaderPageFragment page(int index) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (((ReaderPageFragment) fragment).mPageIndex == index) {
                return (ReaderPageFragment) fragment;
            }
        }
        return null;
    }

    private WebViewClient client(int index) {
        return shadowOf(page(index).webView).getWebViewClient();
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /**
     * Reads the whole response stream with the platform charset.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes());
    }

    /**
     * A minimal GET request whose getUrl is the only part used for the URL. Its headers are null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
