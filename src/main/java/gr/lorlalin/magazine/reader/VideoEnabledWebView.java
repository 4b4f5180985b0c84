package gr.lorlalin.magazine.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose page can tell a VideoEnabledWebChromeClient that its video ended, through the
 * JavaScript interface "_VideoEnabledWebView".
 */
public class VideoEnabledWebView extends WebView {

    public class JavascriptInterface {
        /**
         * Called by the page's script on its own thread; fullscreen is left on the main thread.
         */
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    videoEnabledWebChromeClient.onHideCustomView();
                }
            });
        }
    }

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof VideoEnabledWebChromeClient) {
            videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
            addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
        }
        super.setWebChromeClient(client);
    }
}
