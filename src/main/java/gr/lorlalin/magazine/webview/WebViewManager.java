package gr.lorlalin.magazine.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// Opens the in-app web view on a url or on a piece of HTML.
public final class WebViewManager {
	public static void showUrl(Activity activity, String url) {
		activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("mode", "url").putExtra("url", url));
	}

	public static void showHTML(Context context, String html) {
		context.startActivity(new Intent(context, WebViewActivity.class).putExtra("mode", "html").putExtra("html", html));
	}
}
