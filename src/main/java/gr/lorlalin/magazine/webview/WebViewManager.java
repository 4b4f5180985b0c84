package gr.lorlalin.magazine.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens WebViewActivity on a URL or on a piece of HTML.
 */
public final class WebViewManager {

    public static void showUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("mode", "url");
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    public static void showHTML(Context context, String html) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("mode", "html");
        intent.putExtra("html", html);
        // Outside an Activity there is no task to start it in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
