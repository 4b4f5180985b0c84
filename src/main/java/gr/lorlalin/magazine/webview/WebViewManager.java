package gr.lorlalin.magazine.webview;

import android.app.Activity;
import android.content.Context;

// SKELETON: to be written by the reader work.
public final class WebViewManager {
	public static void showUrl(Activity activity, String url) {
	}

	public static void showHTML(Context context, String html) {
	}
}
