/*
 * A WebChromeClient that moves HTML5 video into a fullscreen container and back, and shows
 * JavaScript alerts as HTML popups. onShowCustomView hides the normal content and places the
 * supplied FrameLayout in activityVideoView. Depending on the focused child, it then starts a
 * VideoView, injects an 'ended' listener script, or recurses into a nested FrameLayout.
 * onHideCustomView undoes this and is also reached from playback completion and onBackPressed;
 * isVideoFullscreen records which state is active. ToggledFullscreenCallback hears of each switch,
 * and onJsAlert splits the alert text and hands the HTML to WebViewManager.
 */
package gr.lorlalin.magazine.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import gr.lorlalin.magazine.webview.WebViewManager;

public final class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Normal page content, made invisible while a video is fullscreen and visible again on hide.
     */
    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    /**
     * Callback from the most recent onShowCustomView call, whatever the view type.
     * onHideCustomView calls it without a null check, so a custom view must have been shown first.
     */
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    private FrameLayout videoViewContainer;
    /**
     * Set only when a focused child was found, which makes it the callback of an actual fullscreen
     * video.
     */
    private CustomViewCallback videoViewCallback;
    private VideoView videoView;
    private boolean isVideoFullscreen;
    private View loadingView;
    /**
     * Set only by the four-argument constructor; without it the 'ended' script is never injected.
     */
    private VideoEnabledWebView webView;

    public VideoEnabledWebChromeClient() {
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = null;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        this.isVideoFullscreen = false;
    }

    public boolean isVideoFullscreen() {
        return this.isVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    /**
     * Only a FrameLayout with a focused child changes the layout; for any other view only
     * customViewCallback is stored.
     */
    public void onShowCustomView(View view, CustomViewCallback callback) {
        this.customViewCallback = callback;
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            View focusedChild = frameLayout.getFocusedChild();
            if (focusedChild != null) {
                focusedChild.setBackgroundColor(Color.BLACK);
                this.isVideoFullscreen = true;
                this.videoViewCallback = callback;
                // The container fills activityVideoView. A nested FrameLayout, reached by the
                // recursive call below, already sits inside the container.
                this.activityNonVideoView.setVisibility(View.INVISIBLE);
                if (frameLayout.getParent() == null) {
                    this.videoViewContainer = frameLayout;
                    this.activityVideoView.addView(this.videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                this.activityVideoView.setVisibility(View.VISIBLE);
                // Registering this object means prepare hides the loading view, completion leaves
                // fullscreen, and errors fall through to completion.
                if (focusedChild instanceof VideoView) {
                    this.videoView = (VideoView) focusedChild;
                    this.videoView.setOnPreparedListener(this);
                    this.videoView.setOnCompletionListener(this);
                    this.videoView.setOnErrorListener(this);
                    this.videoView.start();
                } else if (this.webView != null && this.webView.getSettings().getJavaScriptEnabled()) {
                    String js;
                    if (focusedChild instanceof SurfaceView) {
                        // The script takes the first video element and remembers it in
                        // _ytrp_html5_video_last, so repeated calls for the same element add no
                        // second listener. On 'ended' it calls
                        // _VideoEnabledWebView.notifyVideoEnd, which the page must expose.
                        js = "javascript:var _ytrp_html5_video_last;var _ytrp_html5_video = document.getElementsByTagName('video')[0];if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                        js = js + "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js = js + "function _ytrp_html5_video_ended() {";
                        js = js + "_VideoEnabledWebView.notifyVideoEnd();";
                        js = js + "}";
                        js = js + "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                        js = js + "}";
                        this.webView.loadUrl(js);
                    } else if (focusedChild instanceof FrameLayout) {
                        // The nested call uses the same callback, and both levels notify
                        // toggledFullscreenCallback, so it can receive true more than once.
                        this.onShowCustomView(focusedChild, callback);
                    }
                }

                if (this.toggledFullscreenCallback != null) {
                    this.toggledFullscreenCallback.toggledFullscreen(true);
                }

            }
        }
    }

    /**
     * The requested orientation is ignored.
     */
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        this.onShowCustomView(view, callback);
    }

    public void onHideCustomView() {
        this.customViewCallback.onCustomViewHidden();
        if (this.isVideoFullscreen) {
            this.activityVideoView.setVisibility(View.INVISIBLE);
            this.activityVideoView.removeView(this.videoViewContainer);
            this.activityNonVideoView.setVisibility(View.VISIBLE);
            // customViewCallback has already been notified above; this second notification is
            // skipped when the callback's class name contains ".chromium.".
            if (this.videoViewCallback != null && !this.videoViewCallback.getClass().getName().contains(".chromium.")) {
                this.videoViewCallback.onCustomViewHidden();
            }

            this.isVideoFullscreen = false;
            this.videoViewContainer = null;
            this.videoViewCallback = null;
            if (this.toggledFullscreenCallback != null) {
                this.toggledFullscreenCallback.toggledFullscreen(false);
            }

        }
    }

    /**
     * The loading view is shown when the WebView asks for it and hidden again in onPrepared.
     */
    public View getVideoLoadingProgressView() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
            return this.loadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        if (this.loadingView != null) {
            // The loading view is hidden once the player is prepared.
            this.loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion, so a playback error also
     * leaves fullscreen.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public void onCompletion(MediaPlayer mp) {
        this.onHideCustomView();
    }

    /**
     * A 1x1 black bitmap serves as the poster, so a video shows black before playback instead of
     * the default image.
     */
    public Bitmap getDefaultVideoPoster() {
        Bitmap result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.BLACK);
        return result;
    }

    /**
     * True means the back press was used to leave fullscreen and the caller should not handle it
     * further.
     */
    public final boolean onBackPressed() {
        if (this.isVideoFullscreen) {
            this.onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    public boolean onConsoleMessage(ConsoleMessage cm) {
        return super.onConsoleMessage(cm);
    }

    /**
     * "Az626zMy Titlez626z<p>Hi</p>" splits into three parts, giving title "My Title" and HTML
     * "<p>Hi</p>". With no separator there is one part, so the title comes from the page and the
     * whole message is shown as HTML. Calling result.cancel() and returning true replaces the
     * native alert dialog.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        ReaderActivity.isFromPopup.set(true);

        // "&lt;" is turned back into "<" before the message is split into popup parts on "z626z".
        message = message.replaceAll("&lt;", "<");
        String[] popupData = message.split("z626z");
        Context context = view.getContext();

        String title = null;
        if (popupData.length > 0) {
            title = popupData[0];
        }
        if (popupData.length > 1) {
            title = popupData[1];

        } else {
            title = view.getTitle();
        }
        String html = null;
        if (popupData.length > 2) {
            html = popupData[2];

        } else {
            html = message;
        }
        WebViewManager.showHTML(context, html);

        result.cancel();

        return true;
    }

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }
}
