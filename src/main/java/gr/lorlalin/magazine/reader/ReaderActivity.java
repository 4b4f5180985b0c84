/*
 * Opens the issue the store holds under the given name, marks that reading has started, and builds
 * two views over the issue's unpacked folder. One is an index web page loaded from index.html,
 * whose links to page files move the pager. The other is a pager with one fragment for each entry
 * in the pages folder. Each selected page is saved on the issue and posted on the event bus. The
 * page fragments' callbacks go to a ReaderListener, and back presses are offered to the fragments
 * first, then hide the index, then close the activity.
 */
package gr.lorlalin.magazine.reader;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.OnPageSelected;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the pages of the unpacked issue named by the "issueName" extra, one ReaderPageFragment a
 * page, and the issue's index over them after a long press on a page.
 */
public class ReaderActivity extends AppCompatActivity implements ReaderPageFragment.Listener {
    /**
     * These maps are static, so they outlive this activity and are shared by every reader
     * instance. ConcurrentHashMap allows reads and writes from several threads at once.
     */
    public static final Map<String, byte[]> COMMON_ASSETS_CACHE = new ConcurrentHashMap<>();
    public static final Map<String, byte[]> ASSETS_CACHE = new ConcurrentHashMap<>();
    public static final AtomicBoolean isFromPopup = new AtomicBoolean(false);

    private static final String EXTRA_ISSUE_NAME = "issueName";

    WebView mIndexView;
    private ReaderPager mPager;
    private ReaderListener mReaderListener;
    private Issue mIssue;
    private boolean mFirstPageSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        // The extra must name an issue the store holds, because the lines below dereference the
        // result.
        mIssue = Store.getIssueByName(getIntent().getStringExtra(EXTRA_ISSUE_NAME));
        mReaderListener = new ReaderListener(this);
        // This field is static, so it holds the issue of the reader opened last. It is set here
        // before the pager below creates any page.
        ReaderWebView.issue = mIssue;
        mIssue.onStartReading();

        mIndexView = findViewById(R.id.index_view);
        mIndexView.getSettings().setJavaScriptEnabled(true);
        mIndexView.getSettings().setAllowFileAccess(true);
        mIndexView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link to pages/page3.html shows page 3; other links load in the index.
                String name = Uri.parse(url).getLastPathSegment();
                // For a link ending in pages/page3.html, the name is "page3.html" (10 characters),
                // and substring(4, 5) gives "3", so index 3 is shown.
                if (url.contains("pages/page") && name.endsWith(".html")) {
                    showPage(Integer.parseInt(name.substring(4, name.length() - 5)));
                    mIndexView.setVisibility(View.GONE);
                    // Returning true keeps the index from loading the page file itself.
                    return true;
                }
                // Any other link loads inside the index view.
                return false;
            }
        });
        mIndexView.loadUrl("file://" + mIssue.getIssueFolder().getAbsolutePath() + "/index.html");

        // The count is taken once, so it is fixed for the adapter's life. It counts every entry in
        // pages, files and folders alike, so the issue must be unpacked with a pages folder, or
        // list() returns null.
        final int pageCount = new File(mIssue.getIssueFolder(), "pages").list().length;
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // A state pager adapter can destroy off-screen fragments and keep their saved
                // state, so a position may ask for a new fragment more than once.
                return ReaderPageFragment.newInstance(mIssue, position);
            }

            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                // The pager reports the opening page, if at all, before its fragments exist, so
                // it is reported here the first time they are attached.
                if (!mFirstPageSelected) {
                    mFirstPageSelected = true;
                    selectPage(mPager.getCurrentItem());
                }
            }
        });
        // The saved page is restored before the change listener is added, so it is not reported
        // twice. finishUpdate reports it once the fragments exist.
        mPager.setCurrentItem(mIssue.getCurrentPage(this), false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
    }

    private void selectPage(int index) {
        // getCurrentPage reads this value on the next onCreate, so the reader reopens on the last
        // page shown.
        mIssue.setCurrentPage(this, index);
        EventBus.getDefault().post(new OnPageSelected(mIssue.getName(), index));
    }

    /**
     * This only reveals the index. The index keeps whatever page it last loaded, because links
     * other than page links load inside it.
     */
    public void show() {
        mIndexView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // A page's fullscreen video takes the back key first, then the index.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Every fragment in the manager is cast, so the manager must hold only
            // ReaderPageFragments. The first fragment that takes the key ends the loop.
            if (((ReaderPageFragment) fragment).onBackPressed()) {
                return;
            }
        }
        if (mIndexView.getVisibility() == View.VISIBLE) {
            mIndexView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showPage(int index) {
        // The scroll is animated, and if the page changes, the change listener calls selectPage,
        // which saves and posts it.
        mPager.setCurrentItem(index);
    }

    /**
     * This and the methods below pass the fragments' callbacks unchanged to the ReaderListener
     * made in onCreate.
     */
    @Override
    public void onRendered(int index) {
        mReaderListener.onRendered(index);
    }

    @Override
    public void fixWebViewScale(WebView webView) {
        mReaderListener.fixWebViewScale(webView);
    }

    @Override
    public void lockOrientation(Boolean portrait) {
        mReaderListener.lockOrientation(portrait);
    }

    @Override
    public void unlockOrientation() {
        mReaderListener.unlockOrientation();
    }

    @Override
    public void logEvent(String[] commands) {
        mReaderListener.logEvent(commands);
    }

    @Override
    public void logTime(String name, long millis) {
        mReaderListener.logTime(name, millis);
    }

    @Override
    public void onScreenshotPlaced(int index) {
        mReaderListener.onScreenshotPlaced(index);
    }
}
