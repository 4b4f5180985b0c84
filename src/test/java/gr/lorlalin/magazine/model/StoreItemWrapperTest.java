/*
 * Robolectric tests for how StoreItemWrapper.from turns issues into grid rows, and for the
 * defaults an Issue derives from its JSON. The issues come from a stub shelf file, and the banners
 * come from a stub file or Banners.empty(). Each row is reduced by types() to one comparable
 * string. The mode argument decides which rows appear.
 */
package gr.lorlalin.magazine.model;

import static org.junit.Assert.assertEquals;

import gr.lorlalin.magazine.LorlaLinApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreItemWrapperTest {
	/**
	 * Reads the stub JSON array from a path relative to the working directory. Each Issue gets its
	 * array position as its second constructor argument, so the order of the list follows the
	 * file.
	 */
	private static List<Issue> sampleIssues() throws Exception {
		final JSONArray json = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/shelf_android.json").toPath()), "UTF-8"));
		final List<Issue> issues = new ArrayList<>();
		for (int i = 0; i < json.length(); i++) {
			issues.add(new Issue(json.getJSONObject(i), i));
		}
		return issues;
	}

	/**
	 * Joins each row's type with a space, adding "*" when the row is the first of its type. For
	 * example, two rows of types 6 and 6 give "6* 6". trim drops the trailing space, and an empty
	 * list gives "".
	 */
	private static String types(List<StoreItemWrapper> rows) {
		final StringBuilder types = new StringBuilder();
		for (StoreItemWrapper row : rows) {
			types.append(row.getType()).append(row.isFirstOfThisType() ? "*" : "").append(' ');
		}
		return types.toString().trim();
	}

	@Test
	public void storeModeHasEveryRowKindInOrder() throws Exception {
		final Banners banners = new Banners(new JSONObject(new String(Files.readAllBytes(new File("stubs/data/banners.json").toPath()), "UTF-8")));
		final List<StoreItemWrapper> rows = StoreItemWrapper.from(sampleIssues(), banners, StoreItemWrapper.MODE_STORE);

		// promoted, latest, its highlight, search, recent of 2026 with a highlight, 2025, 2024, legacy
		assertEquals("0* 1* 7 9* 2* 7 4 6* 6 8*", types(rows));
		// Row 3 is the search row from the mapping above, and it carries the years in descending
		// order.
		assertEquals("[2026, 2025, 2024]", rows.get(3).getYears().toString());
		// Row 7 is the first type-6 row, which holds the 2025 group with its two issues.
		assertEquals("2025", rows.get(7).getTitle());
		assertEquals(2, rows.get(7).getIssues().size());
		// The latest issue's row takes its title from the month and year, and its subtitle from
		// the issue number.
		assertEquals("Μάρτιος 2026", rows.get(1).getTitle());
		assertEquals("Τεύχος 58", rows.get(1).getSubtitle());
	}

	@Test
	public void downloadedModeListsOnlyDownloadedIssues() throws Exception {
		final List<Issue> issues = sampleIssues();
		// An empty file named after the issue in the issues folder is enough for downloaded mode
		// to count that issue.
		new File(LorlaLinApp.getInstance().getIssuesFolder(), "issue-57.zip").createNewFile();

		final List<StoreItemWrapper> rows = StoreItemWrapper.from(issues, Banners.empty(), StoreItemWrapper.MODE_DOWNLOADED);

		// Only one row is expected, of type 4, first of its type, with no banners or search rows.
		assertEquals("4*", types(rows));
		assertEquals("issue-57", rows.get(0).getIssues().get(0).getName());
	}

	@Test
	public void issueDefaultsComeFromTheDateAndTitle() throws Exception {
		// The title keeps "Τεύχος" and the trailing number, so "Τεύχος του μήνα 42" gives "Τεύχος
		// 42". The date has a month field of 13, yet the test expects year 2019 and January.
		final Issue dated = new Issue(new JSONObject("{\"name\":\"a\",\"title\":\"Τεύχος του μήνα 42\",\"date\":\"2019-13-01\"}"), 0);
		assertEquals(2019, dated.getYear());
		assertEquals("Ιανουάριος", dated.getMonth());
		assertEquals("Τεύχος 42", dated.getIssueName());

		final Issue undated = new Issue(new JSONObject("{\"name\":\"b\",\"title\":\"Χωρίς ημερομηνία\"}"), 1);
		// With no date, the year falls back to the current calendar year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), undated.getYear());
	}
}
