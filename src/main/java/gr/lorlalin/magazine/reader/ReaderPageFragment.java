/*
 * Shows one magazine page in a WebView, with a screenshot preview over it until the page has
 * rendered. The issue name and page index travel in the arguments bundle, and load() resolves the
 * issue and puts up the spinner and the preview. OnPageSelected events from the EventBus then
 * drive onFocus, which loads the page HTML the first time, or onBlur. An OnRenderedEvent, posted
 * from the JavaScript bridge or from a delayed runnable, reveals the WebView and fades the preview
 * away after a delay that depends on the page count. JavascriptHandler turns colon-separated
 * messages from the page into Listener calls and analytics events, and release() undoes the
 * EventBus registration taken in onAttach or onViewCreated.
 */
package gr.lorlalin.magazine.reader;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.AnalyticsManager;
import gr.lorlalin.magazine.CommonUtils;
import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.OnPageSelected;
import gr.lorlalin.magazine.events.OnRenderedEvent;
import gr.lorlalin.magazine.events.ScreenshotPlacedEvent;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host activity must implement Listener, and several callbacks also cast getActivity() to
 * ReaderActivity. The fragment stays registered on the default EventBus from attach until release,
 * so each instance hears every page's events and filters them by issue name and index.
 */
public class ReaderPageFragment extends Fragment {
	private static final String ARG_ROOT_FOLDER = "roorFolder";
	private static final String ARG_ISSUE_NAME = "issueName";
	private static final String ARG_PAGE_INDEX = "pageIndex";
	/**
	 * Delay before the WebView is asked for focus and the focus script runs, used both for the
	 * first page in load() and after the HTML is loaded in onFocus.
	 */
	private static final long AUTO_FOCUS_TIMEOUT_IN_MILLIS = 500;

	/**
	 * Builds a bubbling, cancelable 'blur' Event and dispatches it on window, so page scripts
	 * listening for window blur see it when another page is selected.
	 */
	private static final String fireOnBlurScript = "console.log('fire onBlur');" +
			"var onBlurEvent = document.createEvent('Event');" +
			"onBlurEvent.initEvent('blur', true, true);" +
			"window.dispatchEvent(onBlurEvent);";
	/**
	 * Same as the blur script but with a 'focus' event; it runs after a load, after a reload and
	 * on the first page's delayed focus.
	 */
	private static final String fireOnFocusScript = "console.log('fire onFocus');" +
			"var onFocusEvent = document.createEvent('Event');" +
			"onFocusEvent.initEvent('focus', true, true);" +
			"window.dispatchEvent(onFocusEvent);";
	/**
	 * Returns the currentPage of each entry in window.verticalScrolls, or an empty array when that
	 * global is not defined. evaluateJavascript hands the result back JSON-encoded, for example
	 * "[0,2]", which the page-start callback keeps as the resume pages.
	 */
	private static final String getCurrentPages = "(function(){var pages = [];\n" +
			"if (typeof window.verticalScrolls != 'undefined') {\n"+
			"\tfor(i=0;i<window.verticalScrolls.length;i++) {\n"+
			"\t  var verticalScroll = window.verticalScrolls[i];\t\n"+
			"\t  var currentPage = verticalScroll.currentPage;\n"+
			"\t  pages.push(currentPage);\n"+
			"\t}\n"+
			"}\n"+
			"return pages;})();";
	/**
	 * The %s takes the saved JSON array. For each index i it scrolls verticalScrolls[i].pager to
	 * resumePage times pageHeight; for example "[2]" with a pageHeight of 800 scrolls the first
	 * scroller to y 1600 and sets its currentPage to 2.
	 */
	private static final String setCurrentPagesFormat = "var resumePages = %s;" +
			"if (typeof window.verticalScrolls != 'undefined') {\n"+
			"\tfor(var i=0;i<resumePages.length;i++){\n"+
			"\t\tvar resumePage = resumePages[i];\n"+
			"\t\tvar verticalScroll = window.verticalScrolls[i];\n"+
			"\t\tverticalScroll.pager.scroll(0, resumePage * verticalScroll.pageHeight);\n"+
			"\t\tverticalScroll.currentPage=resumePage;\n"+
			"\t}\n"+
			"}";

	private static final String STATISTICS_CATEGORY_READING = "Reading";
	/**
	 * One instance serves every WebView this fragment creates, so onHide can cancel a pending long
	 * press from lifecycle and blur paths.
	 */
	private final ShowIndexOnLongTouch showIndexOnLongTouch = new ShowIndexOnLongTouch();
	private VideoEnabledWebChromeClient webChromeClient;
	private String mIssueName;
	/**
	 * Set in onAttach or onViewCreated and cleared by release().
	 */
	Listener mListener;
	int mPageIndex;
	/**
	 * True until onFocus has loaded the page HTML into the current WebView; it is set again
	 * whenever a new WebView is configured, so a rebuilt view loads the HTML again instead of only
	 * reloading.
	 */
	boolean shouldLoadPage = true;
	ImageView preview;
	ImageView previewLandscape;
	View previewContainer;
	ReaderWebView webView;
	View loadingProgress;
	Button btn_back;
	/**
	 * Created with the looper of the thread that builds the fragment;
	 * onEventMainThread(OnRenderedEvent) posts its page-count query through it.
	 */
	final Handler handler = new Handler();

	/**
	 * Looked up from Store by name in load(); it stays null until then, and isLoaded() and the
	 * event handlers check it.
	 */
	private Issue issue;

	/**
	 * Only the issue name is stored, not the Issue itself; load() fetches the Issue again by that
	 * name.
	 */
	public static Bundle buildArgs(Issue issue, int pageIndex) {
		Bundle args = new Bundle();
		args.putString(ARG_ISSUE_NAME, issue.getName());
		args.putInt(ARG_PAGE_INDEX, pageIndex);
		return args;
	}

	/**
	 * A negative index is rejected here, while load() also returns early on a negative index that
	 * arrives by another route.
	 */
	public static ReaderPageFragment newInstance(Issue issue, int pageIndex) {
		if (pageIndex < 0) {
			throw new IllegalArgumentException("pageIndex should be greater or equal to zero");
		}
		ReaderPageFragment fragment = new ReaderPageFragment();
		fragment.setArguments(buildArgs(issue, pageIndex));
		return fragment;
	}

	/**
	 * Uses reflection on WebViewFactory.getLoadedPackageInfo. It returns true only when the loaded
	 * WebView package name differs from "com.android.webview"; any exception, including a missing
	 * class or method or a null PackageInfo, gives false.
	 */
	public static boolean isChromeEngine() {
		try {
			// Get the loaded package info
			Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
			Method method = webViewFactoryClass.getMethod("getLoadedPackageInfo", new Class[0]);
			PackageInfo packageInfo = (PackageInfo)method.invoke(null, new Object[0]);

			// Check the package name
			if (!"com.android.webview".equals(packageInfo.packageName))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments mIssueName stays null and mPageIndex stays 0, which makes load()
		// return before touching any view.
		if (getArguments() != null) {
			mIssueName = getArguments().getString(ARG_ISSUE_NAME);
			mPageIndex = getArguments().getInt(ARG_PAGE_INDEX);
		}
	}

	/**
	 * Reads the bundle held before the new one replaces it, so on a first call nothing is read and
	 * the new values only reach the fields through onCreate.
	 */
	@Override
	public void setArguments(Bundle args) {
		if (getArguments() != null) {
			mIssueName = getArguments().getString(ARG_ISSUE_NAME);
			mPageIndex = getArguments().getInt(ARG_PAGE_INDEX);
		}
		super.setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The font scale is adjusted on the inflater's context before inflating, so the layout is
		// built with the adjusted configuration.
		CommonUtils.adjustFontScale(inflater.getContext(), inflater.getContext().getResources()
				.getConfiguration());
		return inflater.inflate(R.layout.fragment_reader_page, container, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Listener) {
			mListener = (Listener) context;
		} else {
			throw new RuntimeException(context + " must implement ReaderPageFragment.Listener");
		}
		EventBus.getDefault().register(this);
	}

	/**
	 * Always unregisters from the EventBus and drops the listener. Only a reset, requested by
	 * onDestroy, also clears the WebView's history and cache, blanks it with about:blank and
	 * detaches both clients.
	 */
	private void release(boolean reset) {
		EventBus.getDefault().unregister(this);

		if (webView != null && reset) {
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
		}
		mListener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps the WebView state; onViewCreated registers again when it finds mListener null.
		release(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending long-press callback before the fragment is released.
		showIndexOnLongTouch.onHide();
		release(true);
	}

	@Override
	public void onDetach() {
		showIndexOnLongTouch.onHide();
		super.onDetach();
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// A view made again after onDestroyView's release takes the listener and the events back,
		// and its new WebView is configured and loads the page again.
		if (mListener == null) {
			mListener = (Listener) getActivity();
			EventBus.getDefault().register(this);
		}
		// Identity check: only a WebView not seen before gets configured and has its HTML load
		// armed again. configure() needs getView(), which is already set when onViewCreated runs.
		if (webView != v.findViewById(R.id.webview)) {
			webView = (ReaderWebView) v.findViewById(R.id.webview);
			configure(webView);
			shouldLoadPage = true;
		}

		btn_back = (Button) v.findViewById(R.id.btn_back);
		// On each page start it captures the scroll pages of the document being left, keeping the
		// result only when it looks like a JSON array, and hides the back button.
		webView.setOnPageStartedCallback(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(getCurrentPages, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						if (s != null && s.startsWith("[")) {
							webView.setResumePages(s);
						}
					}
				});
				btn_back.setVisibility(View.GONE);
			}
		});

		// Once a page finishes, a video page tells ReaderListener that fullscreen video is about
		// to show and makes the back button visible; any other page hides it.
		webView.setOnPageFinishedCallback(new Runnable() {
			@Override
			public void run() {
				if (webView.isVideo()) {
					ReaderActivity readerActivity = (ReaderActivity) getActivity();
					if (readerActivity != null) {
						ReaderListener.onBeforeShowFullscreenVideo(readerActivity);
					}
					btn_back.setVisibility(View.VISIBLE);
				} else {
					btn_back.setVisibility(View.GONE);
				}
			}
		});

		// Steps back one history entry. The second isVideo check is read right after that call;
		// when it is true the activity is told fullscreen video ended, and 200 ms later the saved
		// pages are fed into setCurrentPagesFormat to restore each vertical scroller.
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.isVideo()) {
					webView.goBackOrForward(-1);
					if (webView.isVideo()) {
						ReaderActivity readerActivity = (ReaderActivity) getActivity();
						if (readerActivity != null) {
							ReaderListener.onAfterShowFullscreenVideo(readerActivity);
						}
						webView.postDelayed(new Runnable() {
							@Override
							public void run() {
								String js = String.format(setCurrentPagesFormat, webView.getResumePages());
								webView.loadUrl("javascript: " + js);
							}
						}, 200);
					}
				}
			}
		});

		loadingProgress = v.findViewById(R.id.loading_indicator);
		previewContainer = v.findViewById(R.id.preview_scroll);
		preview = (ImageView) v.findViewById(R.id.preview);
		previewLandscape = (ImageView) v.findViewById(R.id.preview_landscape);
		// Runs last because it uses the spinner, preview and WebView fields found just above.
		load();
	}

	/**
	 * Compares the display's width and height: equal gives SQUARE, narrower than tall gives
	 * PORTRAIT (for example 1080 by 1920), otherwise LANDSCAPE. Without an activity it returns
	 * UNDEFINED.
	 */
	public int getScreenOrientation()
	{
		int rotation;
		if(getActivity() != null) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			if (display.getWidth() == display.getHeight()) {
				rotation = Configuration.ORIENTATION_SQUARE;
			} else {
				if (display.getWidth() < display.getHeight()) {
					rotation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					rotation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}

			return rotation;
		}
		return Configuration.ORIENTATION_UNDEFINED;
	}


	/**
	 * Copies the preview's scroll offsets to the WebView, so the page shows at the same place as
	 * the screenshot when it is revealed.
	 */
	private void syncScroll() {
		int x = previewContainer.getScrollX();
		int y = previewContainer.getScrollY();
		webView.scrollTo(x, y);
	}

	/**
	 * Resolves the issue, logs a "Page" analytics event, shows the spinner and preview with the
	 * WebView hidden, and starts the screenshot. It does not load the page HTML; onFocus does that
	 * once this page is selected.
	 */
	private void load() {
		if (mIssueName != null) {
			issue = Store.getIssueByName(mIssueName);
		}

		// Any missing piece stops the load, leaving the views as the layout made them.
		if (getView() == null || issue == null || mPageIndex < 0 || mIssueName == null) {
			return;
		}

		String label = statisticsLabel("Page");
		if (label != null) {
			logEvent("Page", label);
		}

		loadingProgress.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		previewContainer.setVisibility(View.VISIBLE);
		loadScreenshot();

		if (getActivity() != null) {
			// Only the first page gets this here; other pages get their focus script from onFocus
			// when they are selected.
			if (mPageIndex == 0) {
				// Adds a DOMContentLoaded handler that points NativeBridge.call at
				// AndroidBridge.call, then calls onRendered and fires the focus event.
				webView.loadUrl("javascript: document.addEventListener(\"DOMContentLoaded\", function(event) { " +
						"NativeBridge.call = function(functionName, args, callback) {" +
						"AndroidBridge.call(functionName, args, callback);" +
						"};onRendered();" + fireOnFocusScript + " });");
				// After 500 ms it requests focus, fires the focus event and calls onRendered
				// directly, apart from the DOMContentLoaded handler.
				webView.postDelayed(new Runnable() {
					@Override
					public void run() {
						webView.requestFocus();
						webView.loadUrl("javascript: " + fireOnFocusScript);
						webView.loadUrl("javascript: onRendered();");
					}
				}, AUTO_FOCUS_TIMEOUT_IN_MILLIS);
			}
		}


		// Long-press detection is attached on every load, not only when the view is created.
		webView.setOnTouchListener(showIndexOnLongTouch);
	}

	/**
	 * For this page it reports the screen name with a 1-based number (index 4 gives "Title (5)").
	 * The first time it reads the page HTML and loads it; after that it reloads the page and fires
	 * focus. For any other index it hides the long press, leaves fullscreen video and fires blur.
	 */
	private void onFocus(final int pageIndex) {
		if (webView == null) {
			Log.e("LorlaLin", "ReaderPageFragment#onFocus WebView is not initialised??");
		}
		if (pageIndex == mPageIndex) {
			webView.clearHistory();

			AnalyticsManager.setCurrentScreen(getActivity(), issue.getTitle() + " (" + (mPageIndex + 1) + ")", "Reader");

			if (shouldLoadPage) {
				shouldLoadPage = false;
				String remoteUrl = issue.getPageUrl(mPageIndex);
				Uri fileUrl = Uri.parse(remoteUrl);
				// When reading fails the empty string stays, so an empty document is loaded.
				String source = "";
				try {
					source = new String(CommonUtils.toByteArray(fileUrl));
				} catch (Exception ex) {
					Log.e("LorlaLin", "ReaderPageFragment#onFocus could not read " + remoteUrl, ex);
				}


				webView.loadDataWithBaseURL(remoteUrl.substring(0, remoteUrl.lastIndexOf("/") + 1), source, "text/html", "utf-8", remoteUrl);


				// Uses the two-argument loadUrl with null extra headers to install the same bridge
				// and onRendered handler as load().
				webView.loadUrl("javascript: document.addEventListener(\"DOMContentLoaded\", function(event) { NativeBridge.call = function(functionName, args, callback) {" +
						"AndroidBridge.call(functionName, args, callback);"
						+ "};onRendered();"
						+ "});", null);
				webView.clearHistory();
				// After the delay it posts an OnRenderedEvent itself, independent of the page's
				// own onRendered call, then fires the focus script.
				webView.postDelayed(new Runnable() {
					@Override
					public void run() {
						webView.requestFocus();
						EventBus.getDefault().post(new OnRenderedEvent(issue.getName(), pageIndex));
						webView.loadUrl("javascript: " + fireOnFocusScript);
					}
				}, AUTO_FOCUS_TIMEOUT_IN_MILLIS);
			} else {
				// Later selections only reload the document already loaded, followed by the focus
				// script.
				webView.reload();
				webView.loadUrl("javascript: " + fireOnFocusScript);
			}
		} else {
			showIndexOnLongTouch.onHide();
			if (webChromeClient != null && webChromeClient.isVideoFullscreen()) {
				webChromeClient.onHideCustomView();
			}

			webView.loadUrl("javascript: " + fireOnBlurScript);
		}
	}

	/**
	 * True once load() has resolved the issue.
	 */
	private boolean isLoaded() {
		return issue != null;
	}

	/**
	 * Returns true when the page's video client took the back key to leave fullscreen. The client
	 * is made in onViewCreated, so it may not exist yet.
	 */
	public boolean onBackPressed() {
		return webChromeClient != null && webChromeClient.onBackPressed();
	}

	/**
	 * Masks the screen-size bits and compares them with LARGE, so both large and xlarge layouts
	 * count.
	 */
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Mobile-friendly issues skip the preview and show the WebView at once. Otherwise a landscape
	 * display loads the landscape screenshot and any other orientation, square or undefined
	 * included, loads the portrait one, each through Ion under the group key that onBlur cancels.
	 */
	private void loadScreenshot() {
		if (!isLoaded()) return;

		if (issue.isMobileFriendly()) {
			previewContainer.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);

			webView.setVisibility(View.VISIBLE);
			return;
		}

		previewContainer.setAlpha(0.90f);
		int orientation = getScreenOrientation();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			String screenshot = issue.getScreenshot(false, mPageIndex);
			Ion.with(this).load(screenshot).setLogging("LorlaLinIon", Log.ERROR).group(getScreenshotsKey()).intoImageView(previewLandscape);
			preview.setVisibility(View.GONE);
			previewLandscape.setVisibility(View.VISIBLE);
		} else {
			String screenshot = issue.getScreenshot(true, mPageIndex);
			Ion.with(this).load(screenshot).setLogging("LorlaLinIon", Log.ERROR).group(getScreenshotsKey()).intoImageView(preview);
			preview.setVisibility(View.VISIBLE);
			previewLandscape.setVisibility(View.GONE);
		}

		previewContainer.setAlpha(0.90f);
		previewContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the long press, cancels screenshot loads still pending in this page's Ion group and
	 * mutes the WebView; failures while cancelling are only printed.
	 */
	private void onBlur() {
		showIndexOnLongTouch.onHide();

		try {
			Ion.getDefault(LorlaLinApp.getInstance()).cancelAll(getScreenshotsKey());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		webView.mute();
	}

	/**
	 * For example "screenshots_Spring_3"; it uses "undefined" in place of the name while the issue
	 * is not resolved.
	 */
	private String getScreenshotsKey() {
		return "screenshots_" + (issue == null ? "undefined" : issue.getName()) + "_" + mPageIndex;
	}

	/**
	 * A matching issue and index focuses this page. Everything else blurs it, including events for
	 * other issues and events that arrive before the WebView or issue exists.
	 */
	public void onEventMainThread(OnPageSelected ev) {
		// Respond to the event
		if (webView != null && issue != null && ev.getIssueName().equals(issue.getName())) {
			if (ev.getPageIndex() == mPageIndex) {
				onFocus(ev.getPageIndex());
			} else {
				onBlur();
			}
		} else {
			onBlur();
		}
	}

	/**
	 * Waits 1 s, fades over 1 s, then hides the spinner and restores its alpha to 1 on end or
	 * cancel, so the next load() shows it opaque.
	 */
	private void hideIndicator() {
		loadingProgress.animate().setStartDelay(1000).setDuration(1000).alpha(0)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						loadingProgress.setVisibility(View.GONE);
						loadingProgress.setAlpha(1);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						loadingProgress.setVisibility(View.GONE);
						loadingProgress.setAlpha(1);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				}).start();
	}

	public void onEventMainThread(ScreenshotPlacedEvent ev) {

	}

	/**
	 * Acts only for this index while the WebView is hidden and the preview is not gone, so once
	 * the page has been revealed later events for it do nothing. The preview is made opaque over
	 * the freshly shown WebView, and then the page's '.page' elements are counted to set the fade
	 * delay.
	 */
	public void onEventMainThread(OnRenderedEvent ev) {

		if (previewContainer != null && webView != null && ev.getPageIndex() == mPageIndex && webView.getVisibility() != View.VISIBLE && previewContainer.getVisibility() != View.GONE) {
			hideIndicator();
			webView.setVisibility(View.VISIBLE);
			((ReaderActivity) getActivity()).onRendered(ev.getPageIndex());
			((ReaderActivity) getActivity()).fixWebViewScale(webView);
			syncScroll();
			previewContainer.setAlpha(1.0f);
			previewContainer.setVisibility(View.VISIBLE);

			// Stays 1 when the JavaScript result cannot be parsed.
			final AtomicInteger numberOfPages = new AtomicInteger(1);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The result arrives as a string such as "6"; anything that does not parse
					// leaves the default.
					webView.evaluateJavascript("document.getElementsByClassName('page') == undefined ? 0: document.getElementsByClassName('page').length", new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							try {
								numberOfPages.set(Integer.parseInt(s));
							} catch (Exception ex) {
								//Do nothing
							}

							// screenLayout is read here but not used further.
							int screenLayout = getResources().getConfiguration().screenLayout;
							if (issue != null && issue.isMobileFriendly()) {
								previewContainer.setAlpha(0.9f);
								previewContainer.setVisibility(View.GONE);
							} else {
								// Delay is max(2000 ms, pages times 500 ms) plus 800 ms: 6 pages
								// give max(2000, 3000) + 800 = 3800 ms, and 2 pages give 2800 ms;
								// the fade itself takes 400 ms.
								previewContainer.animate().setStartDelay(Math.max(DateUtils.SECOND_IN_MILLIS * 2
										, numberOfPages.get() * DateUtils.SECOND_IN_MILLIS / 2) + 800).alpha(0).setDuration(400)
										.setListener(new Animator.AnimatorListener() {
											@Override
											public void onAnimationStart(Animator animation) {

											}

											@Override
											public void onAnimationEnd(Animator animation) {
												// Restores the 0.9 alpha that loadScreenshot uses,
												// so the next time the preview shows it matches.
												previewContainer.setAlpha(0.9f);
												previewContainer.setVisibility(View.GONE);
												if (issue != null && issue.isMobileFriendly()) {
													webView.evaluateJavascript(getTextZoomScript(), new ValueCallback<String>() {
														@Override
														public void onReceiveValue(String s) {

														}
													});
												}
											}

											@Override
											public void onAnimationCancel(Animator animation) {

											}

											@Override
											public void onAnimationRepeat(Animator animation) {

											}
										}).start();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Turns on JavaScript, DOM storage, autoplay without a user gesture and mixed content. File
	 * access stays on, but access from file URLs is off, and the cache is used before the network.
	 * It then installs the reader's WebViewClient and a video-capable chrome client built from the
	 * fragment's layouts, so it can only run once the fragment view exists.
	 */
	private void configure(WebView webView) {

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		webView.setScrollbarFadingEnabled(false);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);

		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBlockNetworkLoads(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setDatabaseEnabled(false);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		// This static setting applies to every WebView in the process, not just this one.
		WebView.setWebContentsDebuggingEnabled(true);

		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		webView.setWebViewClient(new ReaderWebViewClient(this));

		View nonVideoLayout = getView().findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) getView().findViewById(R.id.videoLayout);
		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

		// Receives the field, which onViewCreated assigns before calling configure, so it is the
		// same WebView as the parameter.
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, this.webView);
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen) {

			}
		});
		webView.setWebChromeClient(webChromeClient);
	}

	/**
	 * Contract the host activity must meet; onAttach throws when it does not, and
	 * JavascriptHandler routes page commands through it.
	 */
	public interface Listener {
		void showPage(int index);

		void onRendered(int index);

		void fixWebViewScale(WebView webView);

		void lockOrientation(Boolean portrait);

		void unlockOrientation();

		void logEvent(String[] commands);

		void logTime(String name, long millis);

		void onScreenshotPlaced(int index);
	}

	/**
	 * Gives for example "Spring - Page#3 - Page" with the 0-based index, unlike the 1-based screen
	 * name. Any exception, such as a null issue, is logged and gives null, which callers skip.
	 */
	private String statisticsLabel(String suffix) {
		try {
			return String.format("%s - Page#%d - %s", issue.getTitle(), mPageIndex, suffix);
		} catch (Exception ex) {
			Log.e("LorlaLin", ReaderPageFragment.class.getSimpleName(), ex);
			return null;
		}
	}

	/**
	 * Expects a resolved issue; it is called only after statisticsLabel has succeeded.
	 */
	private Map<String, Object> statisticsAdditionalParams() {
		Map<String, Object> map = new HashMap<>();
		map.put("Issue", issue.getTitle());
		map.put("Page", mPageIndex);
		return map;
	}

	private void logTimeEvent(String action, String label, long seconds) {
		AnalyticsManager.logTime(STATISTICS_CATEGORY_READING, action, label, seconds, statisticsAdditionalParams());
	}

	private void logEvent(String action, String label) {
		AnalyticsManager.log(STATISTICS_CATEGORY_READING, action, label, statisticsAdditionalParams());
	}

	/**
	 * Holding a touch for 1 s calls ReaderActivity.show(); lifting or cancelling earlier removes
	 * the pending call. Move events do not cancel it.
	 */
	private final class ShowIndexOnLongTouch implements View.OnTouchListener {
		final AtomicBoolean mBooleanIsPressed = new AtomicBoolean(false);

		final Handler handler = new Handler();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				((ReaderActivity) getActivity()).show();
			}
		};

		/**
		 * Removes the pending callback only while a press is being tracked.
		 */
		public void onHide() {
			if (mBooleanIsPressed.get()) {
				mBooleanIsPressed.set(false);
				handler.removeCallbacks(runnable);
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				handler.postDelayed(runnable, 1000);
				mBooleanIsPressed.set(true);
			} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mBooleanIsPressed.get()) {
				mBooleanIsPressed.set(false);
				handler.removeCallbacks(runnable);
			}

			// return so that the event propagates to other listeners
			return false;
		}
	}

	/**
	 * Parses messages split on ':' and uses only the second part as the command; for example
	 * "x:lockOrientation_portrait" calls lockOrientation(true). Messages with fewer than two parts
	 * are ignored, and text after a second colon is dropped.
	 */
	static class JavascriptHandler {
		public static final String CMD_ON_RENDERED = "onRendered";
		public static final String CMD_LOG_TIME_PREFIX = "logTime";
		public static final String CMD_FLURRY_PREFIX = "flurry";
		public static final String CMD_PAGE_COUNTER_PREFIX = "pagecounter-";
		private static final String CMD_LOCK_PREFIX = "lockOrientation_";
		private static final String CMD_LOCK_PORTRAIT = CMD_LOCK_PREFIX + "portrait";
		private static final String CMD_LOCK_LANDSCAPE = CMD_LOCK_PREFIX + "landscape";
		private static final String CMD_LOCK_SLIDESHOW_FULL = CMD_LOCK_PREFIX + "slideshow_full";
		private static final String CMD_LOCK_SLIDESHOW = CMD_LOCK_PREFIX + "slideshow";
		public static final String CMD_SCREENSHOT_PLACED = "screenshot_placed";
		public static final String CMD_PROMPT = "prompt";
		public static final String CMD_SET_BG_COLOR = "setBackgroundColor";


		public static void handle(ReaderPageFragment pageFragment, Listener listener, WebView webView, View loadingIndicator, int pageIndex,
		                          String message) {
			String[] parts = message.split(":");
			if (parts.length > 1) {
				String command = parts[1];
				if (CMD_LOCK_PORTRAIT.equals(command)) {
					listener.lockOrientation(true);
				} else if (CMD_LOCK_LANDSCAPE.equals(command)) {
					listener.lockOrientation(false);
				} else if ((command.startsWith(CMD_LOCK_PREFIX) && !CMD_LOCK_SLIDESHOW.equals(command)) || CMD_LOCK_SLIDESHOW_FULL.equals(command)) {
					listener.lockOrientation(null);
				} else if (CMD_LOCK_SLIDESHOW.equals(command)) {

				} else if (CMD_SCREENSHOT_PLACED.equals(command)) {
					// Fixes the scale, tells the listener and posts ScreenshotPlacedEvent, whose
					// handler in this class does nothing.
					listener.fixWebViewScale(webView);
					listener.onScreenshotPlaced(pageIndex);
					EventBus.getDefault().post(new ScreenshotPlacedEvent(pageIndex));
				} else if (CMD_ON_RENDERED.equals(command)) {
					// Uses the fragment's issue name so onEventMainThread(OnRenderedEvent) can
					// reveal the page.
					EventBus.getDefault().post(new OnRenderedEvent(pageFragment.mIssueName, pageIndex));
				} else {
					// Commands with at least three '_' parts go to the listener as they are. Then,
					// for example, "flurry?_Tap%20Cover" decodes to "?_Tap Cover", loses the '?'
					// and then the '_', and is logged as custom "Title - Page#n - Tap Cover";
					// split on '_' it has only two parts, so the listener is not called for it.
					if (command.startsWith(CMD_FLURRY_PREFIX)) {
						try {
							String[] split = command.split("_");
							if (split.length >= 3) {
								listener.logEvent(split);
							}
							String label = Uri.decode(command.substring(CMD_FLURRY_PREFIX.length()));
							if (label.startsWith("?")) {
								label = label.substring(1);
							}
							if (label.startsWith("_")) {
								label = label.substring(1);
							}
							label = pageFragment.statisticsLabel(label);
							if (label != null) {
								pageFragment.logEvent("custom", label);
							}
						} catch (Exception ex) {
							Log.e("LorlaLin", "Error occurred while handling command <<" + command + ">>", ex);
						}
					} else if (command.startsWith(CMD_LOG_TIME_PREFIX)) {
						try {
							String[] split = command.split("_");
							if (split.length >= 3) {
								String eventLabel = split[1];
								String elapsed = split[2];
								long millis = 0;
								try {
									millis = Long.parseLong(elapsed);
								} catch (Exception e) {

								}

								if (millis > 1000 && millis < 10 * DateUtils.HOUR_IN_MILLIS) {
									String label = pageFragment.statisticsLabel(eventLabel);
									float millisD = (float) millis / 1000;
									pageFragment.logTimeEvent(eventLabel, String.format("%s - Duration %.0f seconds", label, millisD), (long) millisD);
								}
								// Called for any command with three parts, even when the number
								// failed to parse and millis stays 0.
								listener.logTime(eventLabel, millis);
							}
						} catch (Exception ex) {
							Log.e("LorlaLin", "Error occurred while handling command <<" + command + ">>", ex);
						}
					} else if (command.startsWith(CMD_PAGE_COUNTER_PREFIX)) {

					} else if (command.startsWith(CMD_PROMPT)) {

					} else if (command.startsWith(CMD_SET_BG_COLOR)) {

					} else {
						// Anything not matched above is only logged.
						Log.i("LorlaLin", "Unhandled command => " + command);
					}
				}
			}
		}
	}

	/**
	 * Builds JavaScript that reads templateData.articleTitle, then in the first portrait_only and
	 * the first landscape_only container finds elements whose data-a4mid starts with "text". Each
	 * gets a popupId, its innerText is wrapped in a <p> and collected, and a click calls alert
	 * with the popupId, the title and all collected texts joined by a fixed separator. If
	 * templateData is not defined, the script stops at its first line.
	 */
	private String getTextZoomScript() {
		String result = "";

		result += "var pageTitle = templateData.articleTitle;";
		result += "var portrait_texts = \"\";\n" +
				"var showTextsPortrait = function(popupId) { alert(popupId + 'z626z' + pageTitle + 'z626z' + portrait_texts); };\n" +
				"var portrait = document.getElementsByClassName('portrait_only');\n" +
				"if (portrait.length > 0) {\n" +
				"     var p = portrait[0].querySelectorAll(\"[data-a4mid^='text']\");\n" +
				"     for (var i = 0; i < p.length; i++) {\n" +
				"         var pi = p[i];\n" +
				"         pi.popupId = 'zoom_text_p_' + i;\n" +
				"         portrait_texts += \"<p id='\"+ pi.popupId+\"'>\";\n" +
				"         portrait_texts += pi.innerText;\n" +
				"         pi.addEventListener('click', function() {\n" +
				"             showTextsPortrait(this.popupId, this.innerText);\n" +
				"         });\n" +
				"         portrait_texts += \"</p>\";\n" +
				"     }\n" +
				"}\n";
		result += "var landscape_texts = \"\";\n" +
				"var showTextsLandscape = function(popupId) { alert(popupId + 'z626z' +  pageTitle + 'z626z' + landscape_texts); };\n" +
				"var landscape = document.getElementsByClassName('landscape_only');\n" +
				"if (landscape.length > 0) {\n" +
				"     var p = landscape[0].querySelectorAll(\"[data-a4mid^='text']\");\n" +
				"     for (var i = 0; i < p.length; i++) {\n" +
				"         var pi = p[i];\n" +
				"         pi.popupId = 'zoom_text_l_' + i;\n" +
				"         landscape_texts +=\"<p id='\"+ pi.popupId+\"'>\";\n" +
				"         landscape_texts += pi.innerText;\n" +
				"         pi.addEventListener('click', function() {\n" +
				"             showTextsLandscape(this.popupId, this.innerText);\n" +
				"         });\n" +
				"         landscape_texts += \"</p>\";\n" +
				"     }\n" +
				"}\n\n";

		result += "var texts = \"<html><head><title>\" + pageTitle + \"</title></head><body><div class='texts_wrapper'>\"\n" +
				"texts += portrait_texts;\n" +
				"texts += landscape_texts;\n" +
				"texts += \"</div></body></html>\";";

		return result;

	}


}
