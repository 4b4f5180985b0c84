/*
 * Shows the magazine's issues in two staggered grids, one for the whole store and one for
 * downloaded issues, switched by tabs so only one wrapper is visible at a time. Both adapters are
 * fed from the same Store issue and banner lists and differ only in the mode they report. The
 * activity registers on the EventBus in onCreate and unregisters in onDestroy. Shelf, banner,
 * issue and progress events arrive on the main thread and rebuild the adapters, toggle the
 * downloads empty state or update system notifications. Swipe-to-refresh and the reload menu item
 * both call Store.reload, and the finished shelf load stops the refresh spinner.
 */
package gr.lorlalin.magazine.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.CommonUtils;
import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.BannersLoadedEvent;
import gr.lorlalin.magazine.events.IssueDownloadProgress;
import gr.lorlalin.magazine.events.IssueUpdate;
import gr.lorlalin.magazine.events.OrientationChanged;
import gr.lorlalin.magazine.events.ShelfLoadedEvent;
import gr.lorlalin.magazine.events.UnpackProgress;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.model.StoreItemWrapper;

import java.util.ArrayList;

public class StoreActivity extends AppCompatActivity {
	/**
	 * Adapter for the store tab; getActivity gives it this activity and MODE_STORE is the mode it
	 * reports.
	 */
	final Adapters.StoreAdapter storeAdapter = new Adapters.StoreAdapter() {
		@Override
		public Activity getActivity() {
			return StoreActivity.this;
		}

		@Override
		public int getMode() {
			return StoreItemWrapper.MODE_STORE;
		}
	};
	/**
	 * Adapter for the downloads tab, identical to the store adapter except that it reports
	 * MODE_DOWNLOADED.
	 */
	final Adapters.StoreAdapter downloadedAdapter = new Adapters.StoreAdapter() {

		@Override
		public Activity getActivity() {
			return StoreActivity.this;
		}

		@Override
		public int getMode() {
			return StoreItemWrapper.MODE_DOWNLOADED;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.adjustFontScale(this, getResources().getConfiguration());

		setContentView(R.layout.activity_store);

		final Intent intent = getIntent();
		if (intent != null) {
			intent.getBundleExtra("push");
		}

		final Toolbar myToolbar = findViewById(R.id.toolbar);
		myToolbar.inflateMenu(R.menu.store);
		setSupportActionBar(myToolbar);

		// Only the all-issues wrapper has swipe-to-refresh; its spinner is cleared when the
		// ShelfLoadedEvent arrives.
		SwipeRefreshLayout allIssuesWrapper = findViewById(R.id.grid_all_wrapper);
		allIssuesWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Store.reload();
			}
		});

		final TabLayout tabLayout = findViewById(R.id.tab_layout);

		// Give every tab view the custom background
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			// The tab views are the children of the TabLayout's first child, so index i of that
			// ViewGroup picks tab i.
			final ViewGroup childView = (ViewGroup) tabLayout.getChildAt(0);
			final View tab = childView.getChildAt(i);
			tab.requestLayout();
			// Setting a background drawable can replace the view's padding with the drawable's.
			// The values saved before are reapplied right after.
			final int start = tab.getPaddingStart(), top = tab.getPaddingTop(), end = tab.getPaddingEnd(),
					bottom = tab.getPaddingBottom();
			tab.setBackgroundResource(R.drawable.tab_item_bg);
			ViewCompat.setPaddingRelative(tab, start, top, end, bottom);
		}

		// Selecting a tab shows one wrapper, hides the other and reloads that tab's adapter from
		// Store; matching on position as well as id lets a tab whose id does not match still be
		// recognised.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				final View allIssuesContainer = findViewById(R.id.grid_all_wrapper);
				final View downloadedIssuesContainer = findViewById(R.id.grid_downloaded_wrapper);
				if (tab.getId() == R.id.tab_downloads || tab.getPosition() == 1) {
					allIssuesContainer.setVisibility(View.GONE);
					downloadedIssuesContainer.setVisibility(View.VISIBLE);
					// The empty state is decided from Store.getDownloadedIssues, not from the
					// adapter, and before the adapter is reloaded.
					updateDownloadTabState();
					downloadedAdapter.setModel(Store.getIssues(), Store.getBanners());
					downloadedAdapter.notifyDataSetChanged();
				}
				else if (tab.getId() == R.id.tab_store || tab.getPosition() == 0) {
					allIssuesContainer.setVisibility(View.VISIBLE);
					downloadedIssuesContainer.setVisibility(View.GONE);
					storeAdapter.setModel(Store.getIssues(), Store.getBanners());
					storeAdapter.notifyDataSetChanged();
				}
				else {
					// unknown fallback to 'store' tab
					allIssuesContainer.setVisibility(View.VISIBLE);
					downloadedIssuesContainer.setVisibility(View.GONE);
					storeAdapter.setModel(Store.getIssues(), Store.getBanners());
					storeAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});
		// Both grids start with the column count from getNumberOfColumns; onConfigurationChanged
		// updates it later.
		RecyclerView storeList = findViewById(R.id.grid_all);
		storeList.setHasFixedSize(false);
		storeList.setLayoutManager(new StaggeredGridLayoutManager(getNumberOfColumns(),
				StaggeredGridLayoutManager.VERTICAL));
		storeList.setAdapter(storeAdapter);

		RecyclerView downloadsList = findViewById(R.id.grid_downloaded);
		downloadsList.setHasFixedSize(false);
		downloadsList.setLayoutManager(new StaggeredGridLayoutManager(getNumberOfColumns(),
				StaggeredGridLayoutManager.VERTICAL));
		downloadsList.setAdapter(downloadedAdapter);

		getWindow().setStatusBarColor(getResources().getColor(R.color.go_car_blue2));
		getWindow().setNavigationBarColor(getResources().getColor(R.color.go_car_blue2));

		// Registration comes after the views and adapters exist, and the unregister in onDestroy
		// stops delivery to a destroyed activity.
		EventBus.getDefault().register(this);
	}

	/**
	 * Shows the downloads grid or its empty-state view, never both; called on tab selection and on
	 * issue updates.
	 */
	protected void updateDownloadTabState() {
		RecyclerView downloadsGrid = findViewById(R.id.grid_downloaded);
		View pleaseDownload = findViewById(R.id.grid_downloaded_empty_state);
		if (Store.getDownloadedIssues().isEmpty()) {
			// Empty state - download some issues!
			downloadsGrid.setVisibility(View.GONE);
			pleaseDownload.setVisibility(View.VISIBLE);
		}
		else {
			downloadsGrid.setVisibility(View.VISIBLE);
			pleaseDownload.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(final IssueUpdate event) {
		// Only these issue actions refresh the downloads tab's empty state.
		if (event.getAction() == IssueUpdate.UNPACKED || event.getAction() == IssueUpdate.DOWNLOADED
				|| event.getAction() == IssueUpdate.DELETED) {
			updateDownloadTabState();
		}
	}

	public void onEventMainThread(final IssueDownloadProgress event) {
		// Progress events only drive system notifications here; this activity does not touch grid
		// cells for them.
		LocalNotificationUtils.showDownloadProgress(this, event);
	}

	public void onEventMainThread(final UnpackProgress event) {
		LocalNotificationUtils.showUnpackProgress(this, event);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}


	/**
	 * Dividing both widths by density cancels out, so the result is floor(widthPixels /
	 * itemPixels): a 1080 px screen with a 300 px item gives 411.4 dp / 114.3 dp = 3.6, floored to
	 * 3. The max with 1 keeps one column when the item is wider than the screen.
	 */
	private int getNumberOfColumns() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float widthPx = metrics.widthPixels;
		final float scaleFactor = metrics.density;
		final float widthDp = widthPx / scaleFactor;
		final float widthItemDP =
				(float) getResources().getDimensionPixelSize(R.dimen.store_item_width) / scaleFactor;
		int res = (int) Math.floor(widthDp / widthItemDP);
		res = Math.max(1, res);
		// Fail safe default inaccase the calculation above returns zero result (zero columns layout).
		return res;
	}

	// Recompute the grid columns for the new configuration.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each grid's span count is changed only when it differs from the new count;
		// OrientationChanged is posted before the superclass handles the configuration.
		RecyclerView[] grids = {findViewById(R.id.grid_downloaded), findViewById(R.id.grid_all)};
		for (RecyclerView grid : grids) {
			StaggeredGridLayoutManager layout = (StaggeredGridLayoutManager) grid.getLayoutManager();
			if (layout.getSpanCount() != getNumberOfColumns()) {
				layout.setSpanCount(getNumberOfColumns());
			}
		}
		EventBus.getDefault().post(new OrientationChanged());
		super.onConfigurationChanged(newConfig);
		// Font-scale adjustment receives a copy of the new configuration, not the object passed
		// in.
		CommonUtils.adjustFontScale(this, new Configuration(newConfig));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The reload item triggers the same Store.reload as swipe-to-refresh.
		if (item.getItemId() == R.id.reload) {
			Store.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume is already on the UI thread, where runOnUiThread runs the task at once. Each
		// adapter receives its own new ArrayList of the issues, while the banner list is passed as
		// Store returns it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				storeAdapter.setModel(new ArrayList<>(Store.getIssues()), Store.getBanners());
				downloadedAdapter.setModel(new ArrayList<>(Store.getIssues()), Store.getBanners());
				storeAdapter.notifyDataSetChanged();
				downloadedAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest one.
		setIntent(intent);
	}

	/**
	 * Ends the spinner started by swipe-to-refresh, then rebuilds both adapters from the freshly
	 * loaded shelf.
	 */
	public void onEventMainThread(final ShelfLoadedEvent event) {
		((SwipeRefreshLayout) findViewById(R.id.grid_all_wrapper)).setRefreshing(false);

		storeAdapter.setModel(new ArrayList<>(Store.getIssues()), Store.getBanners());
		downloadedAdapter.setModel(new ArrayList<>(Store.getIssues()), Store.getBanners());
		storeAdapter.notifyDataSetChanged();
		downloadedAdapter.notifyDataSetChanged();
	}

	public void onEventMainThread(final BannersLoadedEvent event) {
		// A banner load rebuilds both adapters the same way but leaves the refresh spinner
		// untouched.
		storeAdapter.setModel(new ArrayList<>(Store.getIssues()), Store.getBanners());
		downloadedAdapter.setModel(new ArrayList<>(Store.getIssues()), Store.getBanners());
		storeAdapter.notifyDataSetChanged();
		downloadedAdapter.notifyDataSetChanged();
	}

}
