/*
 * Runs StoreActivity under Robolectric against a local HTTP server that serves a fixed shelf and
 * banners feed, and checks which rows the store and downloads grids show. Before each test,
 * loadFeed starts the server, points the app's server property at it, registers the test with
 * EventBus, then empties Store and reloads it until the whole feed has arrived. stopServer undoes
 * each of these steps after the test. Each test builds a fresh activity and reaches rows through
 * row(), which runs the main looper until that position is bound.
 */
package gr.lorlalin.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.OrientationChanged;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.model.StoreItemWrapper;
import gr.lorlalin.magazine.webview.WebViewActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// A tall screen, so that the grids lay out all their rows.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h3000dp")
public class StoreRowsTest {
	// Six issues over 2024, 2023 and 2022; the latest has a highlight, two have featured lists.
	private static final String SHELF = ("[{'name':'m40','title':'LorlaLin 40','date':'2024-03-01','cover':'SRVc40.jpg',"
			+ "'featured':[{'title':'f'}],'highlight':{'title':'Άρθρο','subtitle':'Σελίδα 4','page':4,'image':'SRVh.jpg'}},"
			+ "{'name':'m39','title':'LorlaLin 39','date':'2024-02-01','featured':[{'title':'f'}]},"
			+ "{'name':'m38','title':'LorlaLin 38','date':'2024-01-01'},{'name':'m37','title':'LorlaLin 37','date':'2023-12-01'},"
			+ "{'name':'m36','title':'LorlaLin 36','date':'2023-06-01'},{'name':'m35','title':'LorlaLin 35','date':'2022-05-01'}]");
	/**
	 * When served, each single quote becomes a double quote and each SRV becomes the server's base
	 * address, so the second banner's url ends up as base + "p2".
	 */
	private static final String BANNERS = ("{'title':'Μην χάσεις','banners':[{'cover':'SRVb1.jpg','title':'Π1','url':'SRVp1'},"
			+ "{'cover':'SRVb2.jpg','title':'Π2','subtitle':'Υ2','url':'SRVp2'}],"
			+ "'legacy_android':[{'name':'old1','title':'Παλιό 1'},{'name':'old2','title':'Παλιό 2'}]}");

	/**
	 * Created again for every test, on a port the system picks.
	 */
	private HttpServer server;
	/**
	 * The server's root address, ending in a slash, known only once the port is bound.
	 */
	private String base;
	/**
	 * The property's value before this test, put back by stopServer.
	 */
	private String previousServer;
	/**
	 * Set by onEvent, and checked only by the column test.
	 */
	private boolean orientationChanged;

	/**
	 * EventBus calls this for each posted OrientationChanged, because loadFeed registers the test.
	 */
	public void onEvent(OrientationChanged event) {
		orientationChanged = true;
	}

	@Before
	public void loadFeed() throws Exception {
		// Port 0 asks the system for any free port, so parallel or repeated runs do not collide.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Only the two feed files are served; any other path, such as a cover like /c40.jpg,
			// gets a 404.
			final String body = path.equals("/shelf_android.json") ? SHELF : path.equals("/banners.json") ? BANNERS : null;
			final byte[] bytes = body == null ? new byte[0]
					: body.replace('\'', '"').replace("SRV", base).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// setProperty returns the old value, which is kept to be restored later.
		previousServer = System.setProperty("gr.lorlalin.magazine.server", base);
		EventBus.getDefault().register(this);
		// The start's reload, from a closed port, may end after this one: the feed is awaited.
		Store.getIssues().clear();
		// Both lists are emptied first, so the wait below can only pass once this server's feed
		// has been parsed: six issues and two banners, matching SHELF and BANNERS.
		Store.getBanners().getBanners().clear();
		Store.reload();
		idleUntil(() -> Store.getIssues().size() == 6 && Store.getBanners().getBanners().size() == 2);
	}

	@After
	public void stopServer() {
		EventBus.getDefault().unregister(this);
		System.setProperty("gr.lorlalin.magazine.server", previousServer);
		server.stop(0);
	}

	/**
	 * Polls for up to ten seconds, then fails through the last assertTrue.
	 */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// Runs the tasks that background threads have posted to the main thread, where feed
			// results and view binding land.
			shadowOf(Looper.getMainLooper()).idle();
			// Gives the network threads time between rounds.
			Thread.sleep(10);
		}
		// The condition is checked once more, so a condition met in the last round still passes.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * findViewHolderForAdapterPosition gives null until layout has bound that position, so this
	 * waits for it.
	 */
	private static View row(RecyclerView grid, int position) throws InterruptedException {
		idleUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
		return grid.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * The view must hold a TextView with this id.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void storeTabShowsTheRowsOfTheFeedInOrder() throws Exception {
		final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		final RecyclerView grid = activity.findViewById(R.id.grid_all);
		// Mode 0 builds the rows the adapter is expected to hold, so each position is compared
		// with its wrapper.
		final List<StoreItemWrapper> rows = StoreItemWrapper.from(Store.getIssues(), Store.getBanners(), 0);
		// promoted, latest, featured, search, two recent, 2023, 2022, legacy
		assertEquals(9, rows.size());
		assertEquals(rows.size(), grid.getAdapter().getItemCount());
		for (int i = 0; i < rows.size(); i++) {
			final StoreItemWrapper expected = rows.get(i);
			final View row = row(grid, i);
			assertEquals(expected.getType(), grid.getAdapter().getItemViewType(i));
			assertEquals(expected.getTitle(), text(row, R.id.title));
			// The section header shows only on the first row of each type.
			assertEquals(expected.isFirstOfThisType(), row.findViewById(R.id.section_header).isShown());
			assertEquals(activity.getString(expected.getSectionTitleText()), text(row, R.id.section_text));
			final int type = expected.getType();
			// Promoted, search, annual collection and legacy rows span the whole grid; every other
			// row takes one column.
			assertEquals(type == StoreItemWrapper.TYPE_PROMOTED || type == StoreItemWrapper.TYPE_SEARCH
							|| type == StoreItemWrapper.TYPE_ANNUAL_COLLECTION || type == StoreItemWrapper.TYPE_LEGACY,
					((StaggeredGridLayoutManager.LayoutParams) row.getLayoutParams()).isFullSpan());
		}
		// The latest issue is not downloaded: only its download action shows.
		assertTrue(row(grid, 1).findViewById(R.id.download).isShown());
		// The read action is removed from the layout entirely, not just hidden.
		assertEquals(View.GONE, row(grid, 1).findViewById(R.id.read).getVisibility());
		// Row 2 holds the latest issue's featured list and shows its highlight's subtitle.
		assertEquals("Σελίδα 4", text(row(grid, 2), R.id.subtitle));
		// The legacy row, at position 8, holds one child per legacy_android entry, so child 1 is
		// the second one.
		assertEquals("Παλιό 2", text(((ViewGroup) row(grid, 8).findViewById(R.id.items)).getChildAt(1), R.id.title));
	}

	@Test
	public void downloadsTabListsOnlyTheDownloadedIssues() throws Exception {
		// Issue 2 of the feed is m38, dated 2024-01-01.
		final Issue issue = Store.getIssues().get(2);
		// A folder named after the encoded issue name, holding a pages folder, is what marks the
		// issue as downloaded here.
		final File folder = new File(LorlaLinApp.getInstance().getIssuesFolder(), Uri.encode(issue.getName()));
		// mkdirs returns false if the folder already exists, so this fails when the folder is left
		// over.
		assertTrue(new File(folder, "pages").mkdirs());
		final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
		// This grid belongs to tab 1, which the line above selects.
		final RecyclerView grid = activity.findViewById(R.id.grid_downloaded);
		assertEquals(1, grid.getAdapter().getItemCount());
		final View row = row(grid, 0);
		// The row's title is the month and year of the issue's date.
		assertEquals("Ιανουάριος 2024", text(row, R.id.title));
		assertTrue(row.findViewById(R.id.read).isShown());
		assertTrue(row.findViewById(R.id.delete).isShown());
		assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
	}

	@Test
	public void searchShowsThePickedIssueBelowIt() throws Exception {
		final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		final RecyclerView grid = activity.findViewById(R.id.grid_all);
		// Position 3 is the search row, after the promoted, latest and featured rows.
		final View search = row(grid, 3);
		((Spinner) search.findViewById(R.id.years)).setSelection(2);
		// The issues spinner is filled only after a year is picked, so the test waits for three
		// entries before picking from it.
		idleUntil(() -> ((Spinner) search.findViewById(R.id.issues)).getCount() == 3);
		((Spinner) search.findViewById(R.id.issues)).setSelection(2);
		// The picked issue adds one row, taking the count from 9 to 10.
		idleUntil(() -> grid.getAdapter().getItemCount() == 10);
		// It is inserted at position 4, right below the search row, as a recent row without a
		// featured list, because the June 2023 issue has none.
		assertEquals(StoreItemWrapper.TYPE_RECENT_NO_FEATURED, grid.getAdapter().getItemViewType(4));
		assertEquals("Ιούνιος 2023", text(row(grid, 4), R.id.title));
	}

	@Test
	public void tappingABannerOpensItsUrlInTheWebView() throws Exception {
		final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// Position 0 is the promoted row, with one child per banner.
		final ViewGroup banners = row(activity.findViewById(R.id.grid_all), 0).findViewById(R.id.items);
		assertEquals("Υ2", text(banners.getChildAt(1), R.id.subtitle));
		banners.getChildAt(1).performClick();
		// Robolectric records the started intent instead of launching the activity.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("url", intent.getStringExtra("mode"));
		// SRVp2 in the feed becomes base + "p2".
		assertEquals(base + "p2", intent.getStringExtra("url"));
	}

	@Test
	public void aWiderScreenChangesTheColumnsOfBothGrids() {
		final ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
		final RecyclerView all = controller.get().findViewById(R.id.grid_all);
		final RecyclerView downloaded = controller.get().findViewById(R.id.grid_downloaded);
		// The width of 320dp from the class's qualifiers gives two columns.
		assertEquals(2, ((StaggeredGridLayoutManager) all.getLayoutManager()).getSpanCount());
		// The plus sign adds the new width to the current qualifiers and keeps the rest.
		RuntimeEnvironment.setQualifiers("+w800dp");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		// The grids were fetched before the change, so this needs those same views to get the new
		// span counts.
		assertEquals(5, ((StaggeredGridLayoutManager) all.getLayoutManager()).getSpanCount());
		assertEquals(5, ((StaggeredGridLayoutManager) downloaded.getLayoutManager()).getSpanCount());
		assertTrue(orientationChanged);
	}
}
