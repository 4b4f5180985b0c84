/*
 * Holds the shelf's issue list and banner set in static memory. They are filled first from JSON
 * cached in shared preferences and then from two network feeds. reload seeds empty collections
 * from the cache, then starts asynchronous fetches of the issue array and the banner object. On
 * success each callback caches the raw JSON, rebuilds its collection and posts a loaded event over
 * EventBus. Issue rebuilds keep an existing Issue object whenever a new entry has the same name,
 * and rebuilds lock on the collection they change while the getters read it without that lock.
 */
package gr.lorlalin.magazine.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.events.BannersLoadedEvent;
import gr.lorlalin.magazine.events.ShelfLoadedEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store
{
	/**
	 * Shared by every caller and rebuilt in place, cleared and refilled rather than replaced, so a
	 * reference returned by getIssues sees each rebuild.
	 */
	private final static ArrayList<Issue> issues = new ArrayList<>();
	/**
	 * Also mutated in place: the title is overwritten and its banner and legacy lists are cleared
	 * and refilled on each rebuild.
	 */
	private final static Banners banners = Banners.empty();

	public static void reload()
	{
		// The cache is read only when memory holds nothing yet; the stored default "[]" has length
		// 0, so a first run with no cache skips parsing.
		if (issues.isEmpty()) {
			final JSONArray jsonIssues = Store.readJSON();
			if (jsonIssues.length() > 0) {
				Store.parseOldStoreJSON(jsonIssues);
				LorlaLinApp.getInstance().houseKeeping();
			}
		}
		if (Store.banners.getBanners().isEmpty()) {
			final JSONObject jsonBanners = Store.readBannerJSON();
			if (jsonBanners.length() > 0) {
				Store.parseOldBannersJSON(jsonBanners);
				LorlaLinApp.getInstance().houseKeeping();
			}
		}
		// The feed's base is a setting, read on every reload; runs here point it at a local server.
		final String server = System.getProperty("gr.lorlalin.magazine.server", "https://www.magazine.lorlalin.gr/server/");
		try {
			// The current time in milliseconds as a query value gives each request a distinct URL,
			// which together with noCache makes every reload fetch the feed again.
			Ion.with(LorlaLinApp.getInstance())
					.load(server + "shelf_android.json?random=" + new Date().getTime())
					.noCache()
					.setLogging("LorlaLin_STORE_reload", Log.DEBUG)
					.asJsonArray()
					.setCallback(new FutureCallback<JsonArray>() {
						@Override
						public void onCompleted(Exception e, JsonArray result)
						{
							// Runs after reload has returned; parseStoreJSON posts
							// ShelfLoadedEvent itself, so exactly one event follows each shelf
							// request on success or failure.
							if (e == null) {
								parseStoreJSON(result);
								LorlaLinApp.getInstance().houseKeeping();
							} else {
								// On failure the current data stays as it was; the error is logged
								// and the loaded event ends the refresh.
								Log.e("LorlaLin_STORE_reload", "Store#reload", e);
								EventBus.getDefault().post(new ShelfLoadedEvent());
							}
						}
					});
			// Started right after the shelf request without waiting for it, so either callback may
			// run first.
			Ion.with(LorlaLinApp.getInstance())
					.load(server + "banners.json?random=" + new Date().getTime())
					.noCache()
					.setLogging("LorlaLin_BANNER_reload", Log.DEBUG)
					.asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result)
						{
							if (e == null) {
								Store.parseBannerJSON(result);
								LorlaLinApp.getInstance().houseKeeping();
							} else {
								// Unlike the shelf branch, no BannersLoadedEvent is posted when
								// the banner fetch fails.
								Log.e("LorlaLin_STORE_reload", "Store#reload", e);
							}
						}
					});
		} catch (Exception e) {
			// Only exceptions thrown while building or starting the requests reach here; network
			// and parse errors arrive in the callbacks instead.
			Log.i("LorlaLin_STORE_reload", "Could not load store!");
		}

	}

	/**
	 * Compares years as strings in list order, so "2015" matches an issue whose getYear is 2015,
	 * while " 2015" matches nothing.
	 */
	public static List<Issue> getIssuesOfYear(final String year)
	{
		final List<Issue> list = new ArrayList<>();
		for (final Issue issue : Store.issues) {
			if (year.equals(String.valueOf(issue.getYear()))) {
				list.add(issue);
			}
		}
		return list;
	}

	/**
	 * TreeSet sorts the strings lexicographically, which gives ascending numeric order only while
	 * every year has the same number of digits.
	 */
	public static List<String> getYears()
	{
		final Set<String> years = new TreeSet<>();
		for (final Issue item : Store.issues) {
			if (!years.contains(String.valueOf(item.getYear()))) {
				years.add(String.valueOf(item.getYear()));
			}
		}
		return new ArrayList<>(years);
	}

	private static void storeJSON(JsonArray jsonArray)
	{
		final String jsonString = jsonArray.toString();

		// apply() updates the in-memory preferences at once and writes to disk later.
		final SharedPreferences settings = LorlaLinApp.getInstance().getSharedPreferences("LorlaLin.Store", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("StoreJSON", jsonString);
		editor.apply();
	}

	/**
	 * Yields an empty array both when nothing is cached and when the stored text fails to parse,
	 * so callers need only check the length.
	 */
	private static JSONArray readJSON()
	{
		JSONArray jsonArray = new JSONArray();
		try {
			final SharedPreferences settings = LorlaLinApp.getInstance().getSharedPreferences("LorlaLin.Store", Context.MODE_PRIVATE);
			final String jsonString = settings.getString("StoreJSON", "[]");

			jsonArray = new JSONArray(jsonString);
		} catch (Exception e) {
			Log.e("LorlaLin", "Store#readJSON", e);
		}
		return jsonArray;
	}

	/**
	 * Rebuilds issues from a cached array, passing each entry's index n to Issue as its position.
	 * An existing Issue with the same name is kept in place of the newly parsed one. Entries that
	 * fail to parse are logged and skipped, and with duplicate names in memory the map keeps the
	 * last of them.
	 */
	private static void parseOldStoreJSON(JSONArray array)
	{
		synchronized (Store.issues) {
			final Map<String,Issue> issuesMap = new HashMap<>();
			for (final Issue issue : Store.issues) {
				issuesMap.put(issue.getName(), issue);
			}
			Store.issues.clear();
			for (int n = 0; n < array.length(); n++) {
				try {
					final JSONObject jsonIssue = array.getJSONObject(n);
					final Issue lorlalinIssue = new Issue(jsonIssue, n);
					final Issue updatedIssue = issuesMap.get(lorlalinIssue.getName());
					if (updatedIssue != null) {
						Store.issues.add(updatedIssue);
					} else {
						Store.issues.add(lorlalinIssue);
					}
				} catch (Exception e) {
					Log.e("LorlaLin", "Store#parseStoreJSON", e);
				}
			}
		}
	}

	private static void storeBannerJSON(JsonObject jsonObject)
	{
		final String jsonString = jsonObject.toString();

		final SharedPreferences settings = LorlaLinApp.getInstance().getSharedPreferences("LorlaLin.Banners", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("BannersJSON", jsonString);
		editor.apply();
	}

	/**
	 * Like readJSON: an empty object comes back when nothing is stored or the text does not parse,
	 * and reload then skips the banner rebuild.
	 */
	private static JSONObject readBannerJSON()
	{
		JSONObject jsonObject = new JSONObject();
		try {
			final SharedPreferences settings = LorlaLinApp.getInstance().getSharedPreferences("LorlaLin.Banners", Context.MODE_PRIVATE);
			final String jsonString = settings.getString("BannersJSON", "{}");

			jsonObject = new JSONObject(jsonString);
		} catch (Exception e) {
			Log.e("LorlaLin", "Store#readBannerJSON", e);
		}
		return jsonObject;
	}

	/**
	 * Rebuilds the shared Banners in place from a JSON object; the title comes from the newly
	 * parsed Banners, and a banner whose name matches one already in memory keeps the old object.
	 */
	private static void parseOldBannersJSON(JSONObject jsonObject)
	{
		synchronized (Store.banners) {
			// Stash all old banners
			final Map<String,Banner> bannerMap = new HashMap<>();
			for (final Banner item : Store.banners.getBanners()) {
				bannerMap.put(item.getName(), item);
			}
			// Replace banners, with old ones if applicable
			Store.banners.getBanners().clear();
			final Banners newBanners = new Banners(jsonObject);
			// take over the new title
			Store.banners.setTitle(newBanners.getTitle());
			for (final Banner item : newBanners.getBanners()) {
				try {
					final Banner updatedBanner = bannerMap.get(item.getName());
					if (updatedBanner != null) {
						Store.banners.getBanners().add(updatedBanner);
					} else {
						Store.banners.getBanners().add(item);
					}
				} catch (Exception e) {
					Log.e("LorlaLin", "Store#parseOldBannersJSON", e);
				}
			}

			// replace legacy list
			Store.banners.getLegacyIssues().clear();
			Store.banners.getLegacyIssues().addAll(newBanners.getLegacyIssues());
		}
	}

	/**
	 * Caches the fetched object, then reads it back as org.json and runs it through the same
	 * parser as the cache load. The nested synchronized in parseOldBannersJSON re-enters this same
	 * monitor, which Java allows.
	 */
	private static void parseBannerJSON(JsonObject jsonObject)
	{
		synchronized (Store.banners) {
			final Map<String,Banner> bannerMap = new HashMap<>();
			for (final Banner item : Store.banners.getBanners()) {
				bannerMap.put(item.getName(), item);
			}

			Store.banners.getBanners().clear();

			// apply updates the in-memory preferences at once, so the readBannerJSON call right
			// after it already sees the new string.
			storeBannerJSON(jsonObject);
			final JSONObject jsonBanners = Store.readBannerJSON();
			parseOldBannersJSON(jsonBanners);

			EventBus.getDefault().post(new BannersLoadedEvent());
		}
	}

	/**
	 * Same rebuild as parseOldStoreJSON but from the fetched Gson array; the raw array is cached
	 * before parsing, so the cache also keeps entries that fail to parse here.
	 */
	private static void parseStoreJSON(JsonArray array)
	{
		synchronized (Store.issues) {
			final Map<String,Issue> issuesMap = new HashMap<>();
			for (final Issue issue : Store.issues) {
				issuesMap.put(issue.getName(), issue);
			}
			Store.issues.clear();
			storeJSON(array);

			for (int n = 0; n < array.size(); n++) {
				final JsonObject jsonIssue = array.get(n).getAsJsonObject();
				try {
					// Converts each Gson object to org.json through its text, so Issue is built
					// from the same JSONObject type as on the cached path.
					final Issue lorlalinIssue = new Issue(new JSONObject(jsonIssue.toString()), n);
					final Issue updatedIssue = issuesMap.get(lorlalinIssue.getName());
					if (updatedIssue != null) {
						Store.issues.add(updatedIssue);
					} else {
						Store.issues.add(lorlalinIssue);
					}
				} catch (Exception e) {
					Log.e("LorlaLin", "Store#parseStoreJSON", e);
				}
			}

			// Posted while the lock is still held and after the list has been fully refilled.
			EventBus.getDefault().post(new ShelfLoadedEvent());
		}
	}

	/**
	 * Linear search for an exact name; the first match wins if names repeat, and null means no
	 * issue has that name.
	 */
	public static Issue getIssueByName(final String name)
	{
		for (final Issue issue : Store.issues) {
			if (issue.getName().equals(name)) {
				return issue;
			}
		}
		return null;
	}

	public static ArrayList<Issue> getIssues()
	{
		// Returns the live shared list, not a copy.
		return Store.issues;
	}

	public static ArrayList<Issue> getDownloadedIssues()
	{
		// A new list on each call, filtered by isDownloaded and kept in shelf order.
		final ArrayList<Issue> newList = new ArrayList<>();
		for (final Issue issue : Store.issues) {
			if (issue.isDownloaded()) {
				newList.add(issue);
			}
		}
		return newList;
	}

	public static Banners getBanners()
	{
		return Store.banners;
	}
}
