package gr.lorlalin.magazine.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// SKELETON: to be written by the reader work.
public class MyWebView extends WebView {
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
