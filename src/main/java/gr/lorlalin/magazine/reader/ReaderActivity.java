package gr.lorlalin.magazine.reader;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

// SKELETON: to be written by the reader work.
public class ReaderActivity extends AppCompatActivity implements ReaderPageFragment.Listener {
	public static final Map<String, byte[]> COMMON_ASSETS_CACHE = new ConcurrentHashMap<>();
	public static final Map<String, byte[]> ASSETS_CACHE = new ConcurrentHashMap<>();
	public static final AtomicBoolean isFromPopup = new AtomicBoolean(false);
	WebView mIndexView;

	public void show() {
	}

	@Override public void showPage(int index) { }
	@Override public void onRendered(int index) { }
	@Override public void fixWebViewScale(WebView webView) { }
	@Override public void lockOrientation(Boolean portrait) { }
	@Override public void unlockOrientation() { }
	@Override public void logEvent(String[] commands) { }
	@Override public void logTime(String name, long millis) { }
	@Override public void onScreenshotPlaced(int index) { }
}
