/*
 * A smoke test that StoreActivity starts under LorlaLinApp with a toolbar action bar, two tabs and
 * both grids, and that the second tab shows the downloads grid with its empty state.
 */
package gr.lorlalin.magazine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import gr.lorlalin.magazine.LorlaLinApp;
import gr.lorlalin.magazine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	@Test
	public void startsOnTheStoreScreenAndShowsTheEmptyDownloadsTab() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LorlaLinApp);
		ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
		StoreActivity activity = controller.get();

		// The cast throws unless the toolbar view is a Toolbar, and getSupportActionBar being
		// non-null shows it was set as the action bar.
		assertSame(activity.findViewById(R.id.toolbar), (Toolbar) activity.findViewById(R.id.toolbar));
		assertNotNull(activity.getSupportActionBar());
		TabLayout tabs = activity.findViewById(R.id.tab_layout);
		assertEquals(2, tabs.getTabCount());
		assertNotNull(activity.findViewById(R.id.grid_all));
		assertNotNull(activity.findViewById(R.id.grid_downloaded));

		// Selecting the second tab swaps which grid wrapper is visible, and with no downloads its
		// empty state is shown.
		tabs.getTabAt(1).select();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_downloaded_wrapper).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.grid_all_wrapper).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_downloaded_empty_state).getVisibility());
	}
}
