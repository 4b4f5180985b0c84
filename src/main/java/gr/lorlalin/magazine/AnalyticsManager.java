/*
 * Each method writes one info line to the Android log under the tag below. The line starts with
 * the call's kind and holds its arguments joined by " | ", with the params map's own string form
 * at the end. String concatenation prints a null argument or map as "null", so no call throws on
 * null input. The class keeps no state, so the methods can be called in any order.
 */
package gr.lorlalin.magazine;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service, which is not part of this app: it writes each call to the
 * log and sends nothing.
 */
public final class AnalyticsManager {
	private static final String TAG = "LorlaLin_Analytics";

	public static void log(String category, String action, String label, Map<String, Object> params) {
		Log.i(TAG, "log " + category + " | " + action + " | " + label + " " + params);
	}

	public static void logBegin(String category, String action, String label, Map<String, Object> params) {
		Log.i(TAG, "begin " + category + " | " + action + " | " + label + " " + params);
	}

	public static void logEnd(String category, String action, String label, Map<String, Object> params) {
		Log.i(TAG, "end " + category + " | " + action + " | " + label + " " + params);
	}

	public static void logError(String category, String action, String label, Map<String, Object> params) {
		Log.i(TAG, "error " + category + " | " + action + " | " + label + " " + params);
	}

	public static void logTime(String category, String action, String label, long time, Map<String, Object> params) {
		// The elapsed time sits between the label and the params, so time lines carry one more " |
		// " field than the other kinds.
		Log.i(TAG, "time " + category + " | " + action + " | " + label + " | " + time + " " + params);
	}

	public static void logReadIssue(String title) {
		Log.i(TAG, "read issue " + title);
	}

	public static void setCurrentScreen(Activity activity, String screenName, String screenClass) {
		Log.i(TAG, "screen " + screenName + " | " + screenClass);
	}
}
