/*
 * Robolectric tests of the store screen downloading, unpacking, cancelling and deleting issues
 * against a local HTTP server. The server sends a small zip slowly enough for progress and cancels
 * to be observed. setUp builds the archive, starts the server and fills the static Store with
 * three issues. It then starts StoreActivity and registers the test on EventBus. The
 * onEventMainThread handlers record IssueUpdate actions, unpack progress and download progress.
 * The tests drive the UI through tap() on grid rows and wait with idleUntil(), which advances both
 * the main looper and real time.
 */
package gr.lorlalin.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.IssueDownloadProgress;
import gr.lorlalin.magazine.events.IssueUpdate;
import gr.lorlalin.magazine.events.UnpackProgress;
import gr.lorlalin.magazine.exceptions.DownloadCancelled;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.reader.ReaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h3000dp")
public class DownloadTest {
	private HttpServer server;
	private byte[] archive;
	private ActivityController<StoreActivity> controller;
	private StoreActivity activity;
	private final List<Integer> updates = new ArrayList<>();
	private final List<IssueDownloadProgress> progress = new ArrayList<>();
	private final List<Float> unpackProgress = new ArrayList<>();
	private boolean notified;

	@Before
	public void setUp() throws Exception {
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("pages/page0.html"));
			out.write("<html><body>0</body></html>".getBytes());
			// The noise entry is stored at level 0 from seeded random bytes. That keeps the
			// archive near 400000 bytes and the same on every run, so it takes many chunks to send
			// and unpack.
			out.putNextEntry(new ZipEntry("data/noise.bin"));
			out.setLevel(0);
			final byte[] noise = new byte[400000];
			new Random(7).nextBytes(noise);
			out.write(noise);
		}
		archive = zip.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Both handlers send bytes from the finished archive. /broken.zip gets only the first
		// 200000 bytes, so its download completes but unpacking it fails. No handler exists for
		// missing.zip, so the server answers it with a 404.
		server.createContext("/issue.zip", exchange -> serve(exchange, zip.toByteArray()));
		server.createContext("/broken.zip", exchange -> serve(exchange, Arrays.copyOf(zip.toByteArray(), 200000)));
		server.start();
		Store.getIssues().clear();
		for (String name : new String[] {"issue.zip", "missing.zip", "broken.zip"}) {
			// Each title is "Τεύχος " plus the name, which row() matches against. The issue's
			// index is the list size before adding, so 0, 1 and 2.
			Store.getIssues().add(new Issue(new JSONObject().put("name", name).put("title", "Τεύχος " + name)
					.put("date", "2026-01-01").put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name), Store.getIssues().size()));
		}
		controller = Robolectric.buildActivity(StoreActivity.class).setup();
		activity = controller.get();
		// Registering only after the activity is built means no event from StoreActivity's startup
		// is recorded.
		EventBus.getDefault().register(this);
	}

	/**
	 * Sends the declared length, then 20000-byte chunks 30 ms apart. The full archive therefore
	 * takes about 20 chunks, or roughly 600 ms, which leaves time to tap cancel while data is
	 * still arriving. An interrupted sleep ends the response early.
	 */
	private static void serve(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < body.length; i += 20000) {
				out.write(body, i, Math.min(20000, body.length - i));
				out.flush();
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@After
	public void tearDown() {
		// EventBus keeps registered subscribers, so unregistering stops this instance from
		// receiving events from later tests.
		EventBus.getDefault().unregister(this);
		server.stop(0);
	}

	public void onEventMainThread(IssueUpdate event) {
		updates.add(event.getAction());
	}

	public void onEventMainThread(UnpackProgress event) {
		unpackProgress.add(event.getProgress());
	}

	public void onEventMainThread(IssueDownloadProgress event) {
		progress.add(event);
		// The flag accumulates with |=, so one progress event that finds a posted notification is
		// enough for it to stay true.
		notified |= shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
	}

	/**
	 * Polls for up to 15 s of real time. Each round advances the main looper by 10 ms of its clock
	 * and sleeps 10 ms so background threads can move on. On timeout it returns quietly, and the
	 * asserts that follow then fail.
	 */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// AdapterUtils shows an unpack's end 100 ms later
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	// The issue's row in the grid.
	private View row(int grid, String issueName) {
		final RecyclerView list = activity.findViewById(grid);
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView subtitle = list.getChildAt(i).findViewById(R.id.subtitle);
			if (subtitle != null && subtitle.getText().toString().equals("Τεύχος " + issueName)) {
				return list.getChildAt(i);
			}
		}
		// Throws an AssertionError rather than returning null when no laid-out row has this title.
		throw new AssertionError("no row of " + issueName);
	}

	private void tap(int grid, String issueName, int action) {
		final View button = row(grid, issueName).findViewById(action);
		// Checks the button is visible before clicking, so a hidden button fails the test instead
		// of being clicked.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	@Test
	public void anIssueDownloadsAndUnpacksWithProgressThenIsDeleted() throws Exception {
		final Issue issue = Store.getIssueByName("issue.zip");
		tap(R.id.grid_all, "issue.zip", R.id.download);
		// a second tap during the space check starts no second download
		tap(R.id.grid_all, "issue.zip", R.id.download);
		// The test waits for action 11 or 12, whichever comes first, and the next line then checks
		// the whole sequence.
		idleUntil(() -> updates.contains(11) || updates.contains(12));

		assertEquals("[1, 3, 10, 11]", updates.toString());
		assertTrue(notified);
		// only the unpack's end says 100, which AdapterUtils takes for done
		assertEquals(100f, unpackProgress.remove(unpackProgress.size() - 1), 0);
		// unpackProgress has already lost its final 100, so every value left must be below 100.
		assertTrue(Collections.max(unpackProgress) < 100);
		assertTrue(issue.isUnpacked());
		assertTrue(new File(issue.getIssueFolder(), "pages/page0.html").exists());
		// The downloaded zip, kept at the issue folder path plus ".zip", is deleted once unpacking
		// succeeds.
		assertFalse(new File(issue.getIssueFolder().getPath() + ".zip").exists());

		((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.grid_downloaded_empty_state).getVisibility());
		tap(R.id.grid_downloaded, "issue.zip", R.id.delete);
		assertFalse(issue.isDownloaded());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_downloaded_empty_state).getVisibility());
	}

	// Taps Read on issue.zip, downloaded and not unpacked, back on the store screen.
	private void readDownloadedIssue() throws Exception {
		// Writes the archive where a finished download would put it, at the issue folder path plus
		// ".zip".
		Files.write(new File(LorlaLinApp.getInstance().getIssuesFolder(), "issue.zip.zip").toPath(), archive);
		// Pausing and resuming makes the store refresh the rows, so Read is visible for a file it
		// did not download.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		tap(R.id.grid_all, "issue.zip", R.id.read);
	}

	@Test
	public void readingADownloadedIssueUnpacksItFirst() throws Exception {
		final Issue issue = Store.getIssueByName("issue.zip");
		readDownloadedIssue();
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		final Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("issue.zip", read.getStringExtra("issueName"));
		assertTrue(issue.isUnpacked());
		// Only the unpack's actions are expected here, because nothing was downloaded.
		assertEquals("[10, 11]", updates.toString());
	}

	@Test
	public void aCancelledUnpackIgnoresItsQueuedProgressAndReleasesTheWakeLock() throws Exception {
		final Issue issue = Store.getIssueByName("issue.zip");
		readDownloadedIssue();
		// the unpack publishes progress past a quarter of the archive; only its first percent is shown
		// before the cancel, the rest stays queued on the main looper
		final File noise = new File(issue.getIssueFolder(), "data/noise.bin");
		final long deadline = System.currentTimeMillis() + 15000;
		// The unpack runs on a background thread, so this waits in real time until a quarter of
		// the noise entry is on disk.
		while (noise.length() < 100000 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		// Runs main-looper tasks one at a time until the first unpack progress event is delivered.
		// Later ones stay queued, so the cancel comes before they are handled.
		while (unpackProgress.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		tap(R.id.grid_all, "issue.zip", R.id.cancel);
		// The test waits until the wake lock is released and the row shows Read again. Only then
		// does it assert that the late progress changed nothing.
		idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()
				&& row(R.id.grid_all, "issue.zip").findViewById(R.id.read).getVisibility() == View.VISIBLE);

		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(issue.isUnpacking());
		assertTrue(issue.isDownloaded());
		assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(View.VISIBLE, row(R.id.grid_all, "issue.zip").findViewById(R.id.read).getVisibility());
		assertEquals(View.VISIBLE, row(R.id.grid_all, "issue.zip").findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void aCancelledDownloadEndsWithoutADialog() throws Exception {
		final Issue issue = Store.getIssueByName("issue.zip");
		tap(R.id.grid_all, "issue.zip", R.id.download);
		// Cancelling after the first progress event means the download is interrupted while the
		// server is still sending.
		idleUntil(() -> !progress.isEmpty());
		tap(R.id.grid_all, "issue.zip", R.id.cancel);
		// The last progress event of a cancelled download carries the exception.
		idleUntil(() -> progress.get(progress.size() - 1).getException() != null);

		assertTrue(progress.get(progress.size() - 1).getException() instanceof DownloadCancelled);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(issue.isDownloaded() || issue.isDownloading());
		assertEquals(View.VISIBLE, row(R.id.grid_all, "issue.zip").findViewById(R.id.download).getVisibility());
	}

	@Test
	public void failuresShowTheirErrorDialogs() throws Exception {
		tap(R.id.grid_all, "missing.zip", R.id.download);
		// missing.zip gets the server's 404, and the test expects a download error dialog.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Download Error", title(ShadowDialog.getLatestDialog()));

		tap(R.id.grid_all, "broken.zip", R.id.download);
		// broken.zip downloads but fails to unpack, and the test waits for action 12 before
		// checking the dialog.
		idleUntil(() -> updates.contains(12));
		assertEquals("Unpack Error", title(ShadowDialog.getLatestDialog()));
	}
}
