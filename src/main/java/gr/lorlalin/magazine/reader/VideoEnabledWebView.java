package gr.lorlalin.magazine.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// SKELETON: to be written by the reader work.
public class VideoEnabledWebView extends WebView {
	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
