/*
 * Turns the issue list and banners into the ordered rows of a shelf screen, each row carrying a
 * type, an id, a title and the issues it shows. from builds those rows. In downloaded mode it
 * shows the first issue as latest and the downloaded or downloading issues after it as recent. In
 * store mode it emits banners, latest with its highlight, a search row, the most recent year's
 * issues with their highlights, one annual row per older year and a legacy row. Private
 * constructors, one per row kind, reject the wrong type with IllegalArgumentException, and the
 * getters supply section icons, title strings and a name key for each row.
 */
package gr.lorlalin.magazine.model;

import gr.lorlalin.magazine.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class StoreItemWrapper
{
	// page types
	public static final int TYPE_PROMOTED = 0;
	public static final int TYPE_LATEST = 1;
	public static final int TYPE_RECENT = 2;
	public static final int TYPE_LATEST_NO_FEATURED = 3;
	public static final int TYPE_RECENT_NO_FEATURED = 4;
	public static final int TYPE_INDEX = 5;
	public static final int TYPE_ANNUAL_COLLECTION = 6;
	public static final int TYPE_FEATURED = 7;
	public static final int TYPE_LEGACY = 8;
	public static final int TYPE_SEARCH = 9;

	// mode
	public static final int MODE_STORE = 0;
	public static final int MODE_DOWNLOADED = 1;

	/**
	 * issues is read in feed order with index 0 as the newest issue; every issue from index 1
	 * onward is marked old through setOld when its year is below the reference year.
	 */
	public static ArrayList<StoreItemWrapper> from(final List<Issue> issues, final Banners banners, final int mode)
	{
		final ArrayList<StoreItemWrapper> retVal = new ArrayList<>();
		int currentYear = 0;
		final List<String> years = new ArrayList<>();
		if (mode == StoreItemWrapper.MODE_DOWNLOADED) {
			currentYear = new Date().getYear();
			if (issues.size() > 0) {
				// In downloaded mode the first issue's year becomes the reference year, and that
				// issue gets a latest row only if it is downloaded or downloading; setOld is never
				// called on it.
				final Issue promoted = issues.get(0);
				currentYear = promoted.getYear();
				if (promoted.isDownloaded() || promoted.isDownloading()) {
					retVal.add(newLatest(promoted, true, mode));
				}
			}
			// first is cleared only by a row that is actually added, so with issue 1 not
			// downloaded and issues 2 and 3 downloaded, issue 2's row is the first recent.
			boolean first = true;
			for (int i = 1; i < issues.size(); i++) {
				final Issue issue = issues.get(i);
				issue.setOld(issue.getYear() < currentYear);
				if (issue.isDownloaded() || issue.isDownloading()) {
					retVal.add(newRecent(issue, first, mode));
					first = false;
				}
			}
		} else if (mode == StoreItemWrapper.MODE_STORE) {
			// Date#getYear counts from 1900
			currentYear = new Date().getYear() + 1900;
			// promoted section, banners
			if (banners != null && banners.getBanners().size() > 0) {
				retVal.add(newPromoted(banners, true, mode));
			}

			// feedYears keeps the distinct years of issues 1 onward in feed order, so
			// feedYears.get(0) is issue 1's year; yearsMap keeps each year's issues in feed order.
			final List<Integer> feedYears = new ArrayList<>();
			final Map<Integer,List<Issue>> yearsMap = new HashMap<>();
			// Starts at 1 because issue 0 gets the latest row. For example, issues 1 to 4 with
			// years 2015, 2015, 2014, 2013 give feedYears [2015, 2014, 2013] and yearsMap 2015
			// holding two issues.
			for (int j = 1; j < issues.size(); j++) {
				final Issue item = issues.get(j);
				item.setOld(item.getYear() < currentYear);
				final int year = item.getYear();
				if (!yearsMap.containsKey(year)) {
					yearsMap.put(year, new ArrayList<>());
				}
				if (!years.contains("" + year)) {
					years.add("" + year);
				}
				if (!feedYears.contains(year)) {
					feedYears.add(year);
				}
				yearsMap.get(year).add(item);
			}

			// latest
			if (issues.size() > 0) {
				final Issue latest = issues.get(0);
				currentYear = latest.getYear();
				retVal.add(newLatest(latest, true, mode));

				// The latest issue's highlight row follows directly after it, only when the
				// highlight exists and reports itself valid.
				if (latest.getHighlight() != null && latest.getHighlight().isValid()) {
					retVal.add(newFeatured(latest.getHighlight(), mode));
				}
			}

			// search
			final List<String> allYears = new ArrayList<>(new TreeSet<>(years));
			Collections.reverse(allYears);
			// The search row receives the whole issue list, issue 0 included.
			retVal.add(newSearch(allYears, issues, mode));


			// current recent
			if (feedYears.size() > 0) {
				// The recent section covers every issue of issue 1's year, each followed by its
				// highlight row when valid; only the first of them is flagged first.
				final int recentYear = feedYears.get(0);
				final List<Issue> recentList = yearsMap.get(recentYear);

				boolean first = true;
				for (final Issue recentIssue : recentList) {
					retVal.add(newRecent(recentIssue, first, mode));
					first = false;
					// featured items
					if (recentIssue.getHighlight() != null && recentIssue.getHighlight().isValid()) {
						retVal.add(newFeatured(recentIssue.getHighlight(), mode));
					}
				}
			}

			// rest, by year
			boolean firstAnnual = true;
			// allYears and feedYears hold the same distinct years, so their sizes match. k starts
			// at 1 to skip feedYears.get(0), already shown as recent. Years are taken from
			// feedYears in feed order, not from the sorted allYears.
			for (int k = 1; k < allYears.size(); k++) {
				final int year = feedYears.get(k);
				final List<Issue> yearIssues = yearsMap.get(year);
				if (yearIssues != null) {
					// firstAnnual is true only for the first annual row that is added.
					retVal.add(newAnnualCollection(year, yearIssues, firstAnnual, mode));
					firstAnnual = false;
				}
			}

			// When the banners carry legacy issues, the legacy row is appended last.
			if (banners != null && banners.getLegacyIssues() != null && banners.getLegacyIssues().size() > 0) {
				retVal.add(newLegacy(banners.getLegacyIssues(), mode));
			}
		}
		return retVal;
	}

	private static StoreItemWrapper newSearch(final List<String> years, final List<Issue> issues, final int mode)
	{
		return new StoreItemWrapper(StoreItemWrapper.TYPE_SEARCH, years, issues, mode);
	}

	private static StoreItemWrapper newLegacy(final List<Issue> issues, final int mode)
	{
		return new StoreItemWrapper(StoreItemWrapper.TYPE_LEGACY, issues, mode);
	}

	private static StoreItemWrapper newPromoted(final Banners banners, final boolean isFirst, final int mode)
	{
		return new StoreItemWrapper(banners, isFirst, mode);
	}

	private static StoreItemWrapper newLatest(final Issue issue, final boolean isFirst, final int mode)
	{
		return new StoreItemWrapper(StoreItemWrapper.TYPE_LATEST, issue, isFirst, mode);
	}

	private static StoreItemWrapper newRecent(final Issue issue, final boolean isFirst, final int mode)
	{
		return new StoreItemWrapper(StoreItemWrapper.TYPE_RECENT, issue, isFirst, mode);
	}

	/**
	 * Public so search results can build standalone recent rows; it follows the same rules as
	 * newRecent, including the switch to TYPE_RECENT_NO_FEATURED.
	 */
	public static StoreItemWrapper newSearchResultIssue(final Issue issue, final boolean isFirst, final int mode)
	{
		return new StoreItemWrapper(StoreItemWrapper.TYPE_RECENT, issue, isFirst, mode);
	}

	private static StoreItemWrapper newAnnualCollection(final int year, final List<Issue> issues, final boolean isFirst, final int mode)
	{
		return new StoreItemWrapper(year, issues, isFirst, mode);
	}

	private static StoreItemWrapper newFeatured(final Highlight featured, final int mode)
	{
		return new StoreItemWrapper(StoreItemWrapper.TYPE_FEATURED, featured, mode);
	}


	/**
	 * Per kind: name hash for latest and recent, the year for annual, position times 1000 for
	 * featured, and fixed -2, -10 and -20 for promoted, legacy and search.
	 */
	private final int id;
	private final int type;
	private final Highlight featured;
	private final List<String> years;
	private final List<Issue> issues;
	private final Banners banners;
	private final String title;
	private final String subtitle;
	/**
	 * Lets a view tell the first row of a kind apart, for example to show a section header once.
	 */
	private final boolean isFirstOfThisType;
	private final int mode;

	private StoreItemWrapper(final int type, final Highlight featured, final int mode)
	{
		if (type != StoreItemWrapper.TYPE_FEATURED) {
			throw new IllegalArgumentException("You should only use this constructor for featured");
		}
		// For example, an issue at position 3 gives the featured row the id 3000.
		this.id = featured.getIssue().getPosition() * 1000;
		this.type = type;
		this.featured = featured;
		this.years = null;
		// The highlighted issue is the row's only issue, so getName returns that issue's name
		// followed by _featured.
		this.issues = Arrays.asList(featured.getIssue());
		this.banners = null;
		this.title = featured.getTitle();
		this.subtitle = featured.getSubtitle();
		this.isFirstOfThisType = false;
		this.mode = mode;
	}

	private StoreItemWrapper(final int type, final Issue issue, final boolean firstOfThisType, final int mode)
	{
		if (type != StoreItemWrapper.TYPE_LATEST && type != StoreItemWrapper.TYPE_RECENT) {
			throw new IllegalArgumentException("You should only use this constructor for Latest & Recent");
		}
		this.id = issue.getName().hashCode();
		// The requested type is kept only when the issue has featured content and the mode is not
		// downloaded; otherwise LATEST becomes LATEST_NO_FEATURED and RECENT becomes
		// RECENT_NO_FEATURED, as for every downloaded-mode row.
		if (!issue.getFeatured().isEmpty() && mode != StoreItemWrapper.MODE_DOWNLOADED) {
			this.type = type;
		} else if (type == StoreItemWrapper.TYPE_LATEST) {
			this.type = StoreItemWrapper.TYPE_LATEST_NO_FEATURED;
		} else if (type == StoreItemWrapper.TYPE_RECENT) {
			this.type = StoreItemWrapper.TYPE_RECENT_NO_FEATURED;
		} else {
			throw new IllegalArgumentException("You should only use this constructor for Latest & Recent");
		}
		this.featured = null;
		this.years = null;
		this.issues = Arrays.asList(issue);
		this.banners = null;
		// The month text, a space, then the year as digits.
		this.title = issue.getMonth() + " " + issue.getYear() + "";
		this.subtitle = issue.getIssueName();
		this.isFirstOfThisType = firstOfThisType;
		this.mode = mode;
	}

	private StoreItemWrapper(final int type, final List<String> years, final List<Issue> issues, final int mode)
	{
		if (type != StoreItemWrapper.TYPE_SEARCH) {
			throw new IllegalArgumentException("Use it only for search!");
		}
		this.id = -20;
		this.type = type;
		this.featured = null;
		this.years = years;
		this.issues = issues;
		this.banners = null;
		this.title = "Επιλέξτε Έτος και Τεύχος";
		this.subtitle = "";
		this.isFirstOfThisType = true;
		this.mode = mode;
	}

	private StoreItemWrapper(final int type, final List<Issue> issues, final int mode)
	{
		if (type != StoreItemWrapper.TYPE_LEGACY) {
			throw new IllegalArgumentException("Use it only for legacy!");
		}
		this.id = -10;
		this.type = type;
		this.featured = null;
		this.years = null;
		this.issues = issues;
		this.banners = null;
		this.title = "Διαθέσιμα σε iPad";
		this.subtitle = "";
		this.isFirstOfThisType = true;
		this.mode = mode;
	}

	private StoreItemWrapper(final int year, final List<Issue> issues, final boolean isFirstAnnual, final int mode)
	{
		// Throws on the first issue whose year differs; an empty list passes the check.
		for (final Issue issue : issues) {
			if (issue.getYear() != year) {
				throw new IllegalArgumentException("You should only use this constructor with issues of the same year!");
			}
		}
		// The year itself serves as the id, so the annual row for 2014 has id 2014.
		this.id = year;
		this.type = StoreItemWrapper.TYPE_ANNUAL_COLLECTION;
		this.featured = null;
		this.years = null;
		this.issues = issues;
		this.banners = null;
		this.title = String.valueOf(year);
		this.subtitle = "Όλα τα τεύχη";
		this.isFirstOfThisType = isFirstAnnual;
		this.mode = mode;
	}

	private StoreItemWrapper(final Banners banners, final boolean isFirstOfThisType, final int mode)
	{
		this.id = -2;
		this.type = StoreItemWrapper.TYPE_PROMOTED;
		this.featured = null;
		this.years = null;
		// An empty issue list makes getName fall through to its promoted branch.
		this.issues = new ArrayList<>();
		this.banners = banners;
		this.title = banners.getTitle();
		this.subtitle = "";
		this.isFirstOfThisType = isFirstOfThisType;
		this.mode = mode;
	}

	public boolean isFirstRecent()
	{
		// True for both recent types, with or without featured content, but only on the row
		// flagged first.
		return this.isFirstOfThisType() && this.isRecent();
	}

	public boolean isFirstOfThisType()
	{
		return this.isFirstOfThisType;
    }

    public boolean isRecent()
    {
		return this.type == StoreItemWrapper.TYPE_RECENT || this.type == StoreItemWrapper.TYPE_RECENT_NO_FEATURED;
    }

    public int getSectionTitleIcon()
    {
        // Types without a case here, such as annual, featured, promoted and legacy, fall back to
        // ic_none.
        switch (this.type) {
			case TYPE_LATEST:
				return R.drawable.ic_latest_issue;
			case TYPE_LATEST_NO_FEATURED:
				return R.drawable.ic_latest_issue;
			case TYPE_RECENT_NO_FEATURED:
				return R.drawable.ic_recent_issue;
			case TYPE_RECENT:
				return R.drawable.ic_recent_issue;
			case TYPE_SEARCH:
				return R.drawable.ic_historic;
        }
        return R.drawable.ic_none;
    }

    public int getSectionTitleText()
    {
        // Same grouping as the icons; uncovered types get R.string.empty.
        switch (this.type) {
			case TYPE_LATEST:
				return R.string.row_title_latest;
			case TYPE_LATEST_NO_FEATURED:
				return R.string.row_title_latest;
			case TYPE_RECENT_NO_FEATURED:
				return R.string.row_title_recent;
			case TYPE_RECENT:
				return R.string.row_title_recent;
			case TYPE_SEARCH:
				return R.string.search_title;
        }
        return R.string.empty;
	}

	public List<String> getYears()
	{
		return this.years;
	}

	public String getName()
	{
		// Search is checked first and always yields "search". Single-issue rows use the issue's
		// name, plus _featured on featured rows, and multi-issue rows use year_ plus the title,
		// such as year_2014. Empty promoted and index rows give promoted, while any other empty
		// row keeps row_ plus the id.
		String name = "row_" + this.id;
		if (this.type == StoreItemWrapper.TYPE_SEARCH) {
			return "search";
		}
		if (this.issues.size() == 1) {
			name = this.issues.get(0).getName();
			if (this.type == StoreItemWrapper.TYPE_FEATURED) {
				name += "_featured";
			}
		} else if (this.issues.size() > 1) {
			name = "year_" + this.title;
		} else if (this.type == StoreItemWrapper.TYPE_PROMOTED || this.type == StoreItemWrapper.TYPE_INDEX) {
			name = "promoted";
		}
		// Replaces #, space, $ and / with -, then a backslash with " - "; because that step runs
		// last its spaces remain, so "A/B 2" becomes "A-B-2".
		return name.replace("#", "-").replace(" ", "-").replace("$", "-").replace("/", "-").replace("\\", " - ");
	}

	public int getId()
	{
		return this.id;
	}

	public int getType()
	{
		return this.type;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}

	public List<Issue> getIssues()
	{
		return this.issues;
	}

	public Banners getBanners()
	{
		return this.banners;
	}

	public Highlight getFeatured()
	{
		return this.featured;
	}

	public int getMode()
	{
		return this.mode;
	}
}
