/*
 * Shows content chosen by the launching intent: the "mode" extra picks inline HTML from the "html"
 * extra or a page from the "url" extra. The activity finishes itself if the mode is missing or
 * unknown, or the chosen extra is absent.
 */
package gr.lorlalin.magazine.webview;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gr.lorlalin.magazine.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        MyWebView myWebView = findViewById(R.id.my_web_view);

        String mode = getIntent().getStringExtra("mode");
        // This check must come first, because switching on a null String throws
        // NullPointerException.
        if (mode == null) {
            finish();
            return;
        }
        switch (mode) {
            case "html": {
                String html = getIntent().getStringExtra("html");
                if (html != null) {
                    // With no base URL, relative links in the HTML have nothing to resolve
                    // against.
                    myWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } else {
                    finish();
                }
                break;
            }
            case "url": {
                String url = getIntent().getStringExtra("url");
                if (url != null) {
                    myWebView.loadUrl(url);
                } else {
                    finish();
                }
                break;
            }
            default:
                finish();
        }
    }
}
