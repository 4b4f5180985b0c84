/*
 * Runs the store under Robolectric against a FeedServer stub. The stub starts once for the class,
 * and its base URL is placed in the system property the tests use to point the app at a server.
 * One test checks that startup fills the store and the all-issues grid from the feed. One checks
 * that with fetches failing, the cached JSON is shown and a pull to refresh ends without losing
 * rows. One checks that house keeping deletes only what no issue owns. idleUntil pumps the main
 * looper until a condition holds, and the first test registers itself on the event bus so the two
 * flags record the load events.
 */
package gr.lorlalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.events.BannersLoadedEvent;
import gr.lorlalin.magazine.events.ShelfLoadedEvent;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.model.StoreItemWrapper;
import gr.lorlalin.magazine.store.StoreActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	private static FeedServer server;
	/**
	 * This holds the property's value from before the class started. stopServer restores it, and
	 * the failing-fetch test uses it as the server address.
	 */
	private static final String CLOSED = System.getProperty("gr.lorlalin.magazine.server");
	/**
	 * These flags are set from the event handlers below and polled by idleUntil.
	 */
	private boolean shelfLoaded;
	private boolean bannersLoaded;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FeedServer.start();
		// The app is pointed at the stub only after the stub has started.
		System.setProperty("gr.lorlalin.magazine.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		System.setProperty("gr.lorlalin.magazine.server", CLOSED);
		server.stop();
	}

	/**
	 * greenrobot EventBus calls an onEvent method on the thread that posts the event.
	 */
	public void onEvent(ShelfLoadedEvent event) {
		shelfLoaded = true;
	}

	public void onEvent(BannersLoadedEvent event) {
		bannersLoaded = true;
	}

	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		idleUntil(10000, condition);
	}

	/**
	 * Each round checks the condition, runs the main looper's pending tasks and sleeps 10 ms so
	 * background fetches can progress. At the deadline it returns without failing, and the
	 * assertions after it report the failure. With () -> false and 500, it simply idles for about
	 * half a second.
	 */
	static void idleUntil(long millis, BooleanSupplier condition) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void theStartLoadsTheShelfFromTheServerIntoTheStoreGrid() throws Exception {
		// The test registers before the activity is built, so load events posted during startup
		// are caught.
		EventBus.getDefault().register(this);
		final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		final RecyclerView grid = activity.findViewById(R.id.grid_all);
		idleUntil(() -> shelfLoaded && bannersLoaded && grid.getAdapter().getItemCount() == 10);
		// The test unregisters before asserting, so a failed assertion cannot leave it registered
		// for later tests.
		EventBus.getDefault().unregister(this);

		assertTrue(shelfLoaded && bannersLoaded);
		assertEquals(6, Store.getIssues().size());
		assertEquals(2, Store.getBanners().getBanners().size());
		// The expected count is rebuilt with mode 0 from the same issues and banners, and here
		// that gives the 10 rows awaited above.
		assertEquals(StoreItemWrapper.from(Store.getIssues(), Store.getBanners(), 0).size(),
				grid.getAdapter().getItemCount());
	}

	@Test
	public void aFailedFetchShowsTheCachedShelfAndBannersAndEndsThePull() throws Exception {
		final Context app = LorlaLinApp.getInstance();
		// This seeds the shared preferences the store keeps its JSON in, read from stub files
		// relative to the working folder.
		app.getSharedPreferences("LorlaLin.Store", 0).edit()
				.putString("StoreJSON", new String(Files.readAllBytes(new File("stubs/data/shelf_android.json").toPath()), "UTF-8")).commit();
		app.getSharedPreferences("LorlaLin.Banners", 0).edit()
				.putString("BannersJSON", new String(Files.readAllBytes(new File("stubs/data/banners.json").toPath()), "UTF-8")).commit();
		// Both lists are emptied, so the counts asserted below must come back through the reload.
		Store.getIssues().clear();
		Store.getBanners().getBanners().clear();
		// The test points the app at the value held before the class started, so every fetch in
		// this test fails.
		System.setProperty("gr.lorlalin.magazine.server", CLOSED);
		try {
			// The load runs again with the store empty and the fetches failing.
			Store.reload();
			final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
			// the failed fetches' callbacks arrive and keep what is shown
			idleUntil(500, () -> false);
			final RecyclerView grid = activity.findViewById(R.id.grid_all);
			assertEquals(6, Store.getIssues().size());
			assertEquals(2, Store.getBanners().getBanners().size());
			assertEquals(10, grid.getAdapter().getItemCount());

			// a pull down the grid reloads; its failed fetch stops the spinner and keeps the rows
			final SwipeRefreshLayout pull = activity.findViewById(R.id.grid_all_wrapper);
			// The drag starts at y=10. The moves run from y=60 to 960 in 19 steps of 50, and the
			// release is at 1000, far beyond the distance that triggers a refresh.
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
			for (int y = 60; y <= 1000; y += 50) {
				pull.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
			}
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
			assertTrue(pull.isRefreshing());
			// the spinner's view animation ends, which starts the reload; Robolectric runs it but
			// never tells the view so
			final Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
			// onAnimationEnd is protected in View, so reflection must make it callable.
			animationEnd.setAccessible(true);
			animationEnd.invoke(pull.getChildAt(1));
			// This waits up to the 10 s default for the failed fetch to end the refresh.
			idleUntil(() -> !pull.isRefreshing());
			assertFalse(pull.isRefreshing());
			assertEquals(10, grid.getAdapter().getItemCount());
		} finally {
			// The real stub URL is restored in finally, so later tests fetch from it even after a
			// failure here.
			System.setProperty("gr.lorlalin.magazine.server", server.getBaseUrl());
		}
	}

	@Test
	public void houseKeepingRemovesWhatNoIssueOwns() throws Exception {
		// House keeping judges ownership against the store, so the test waits until the six issues
		// are loaded.
		idleUntil(() -> Store.getIssues().size() == 6);
		final File folder = LorlaLinApp.getInstance().getIssuesFolder();
		final File owned = new File(folder, "issue-58/pages");
		final File orphan = new File(folder, "issue-1/pages");
		// No issue is downloading, so houseKeeping treats this temporary zip as owned by no issue.
		final File leftover = new File(folder, "issue-57.zip.tmp");
		// mkdirs also creates the issue folders. If files remain from an earlier run,
		// createNewFile returns false and the test fails here.
		assertTrue(owned.mkdirs() && orphan.mkdirs() && leftover.createNewFile());

		LorlaLinApp.getInstance().houseKeeping();

		assertTrue(owned.exists());
		// The whole orphan folder is checked, not just its pages folder, because deleteDirectory
		// removes a folder with everything below it.
		assertFalse(orphan.getParentFile().exists());
		assertFalse(leftover.exists());
	}
}
