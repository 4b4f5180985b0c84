package gr.lorlalin.magazine.store;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.events.IssueDownloadProgress;
import gr.lorlalin.magazine.events.IssueUpdate;
import gr.lorlalin.magazine.events.UnpackProgress;
import gr.lorlalin.magazine.model.Banner;
import gr.lorlalin.magazine.model.Banners;
import gr.lorlalin.magazine.model.Highlight;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.model.StoreItemWrapper;
import gr.lorlalin.magazine.reader.ReaderActivity;
import gr.lorlalin.magazine.webview.WebViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The store screen's grids: StoreAdapter shows the rows of StoreItemWrapper.from for its mode, and
 * below a search or annual row the row of the issue picked there.
 */
public final class Adapters {
	public abstract static class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<Issue> issues = new ArrayList<>();
		private Banners banners;
		private List<StoreItemWrapper> model = new ArrayList<>();
		// The rows shown: the model's, each followed by the row of the issue picked in it, if any.
		private final List<StoreItemWrapper> rows = new ArrayList<>();
		// The picked issue by the name of the search or annual row it was picked in.
		private final Map<String, Issue> picks = new HashMap<>();
		private String searchYear;
		// The issue whose read action here started an unpack; it is read when that unpack ends.
		private String toRead;
		private RecyclerView recyclerView;

		// The adapter takes events only while its grid is in a window.
		private final View.OnAttachStateChangeListener attachment = new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				EventBus.getDefault().register(StoreAdapter.this);
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				EventBus.getDefault().unregister(StoreAdapter.this);
			}
		};

		public abstract Activity getActivity();

		public abstract int getMode();

		public void setModel(List<Issue> issues, Banners banners) {
			this.issues = issues;
			this.banners = banners;
			model = StoreItemWrapper.from(issues, banners, getMode());
			show();
		}

		private void show() {
			rows.clear();
			for (final StoreItemWrapper row : model) {
				rows.add(row);
				final Issue picked = picks.get(row.getName());
				if (picked != null) {
					rows.add(StoreItemWrapper.newSearchResultIssue(picked, false, getMode()));
				}
			}
		}

		// Shows the row of the picked issue below the row it was picked in; null removes it.
		private void pick(final StoreItemWrapper parent, final Issue issue) {
			final String name = parent.getName();
			if (issue == picks.get(name)) {
				return;
			}
			final boolean shown = picks.containsKey(name);
			if (issue == null) {
				picks.remove(name);
			}
			else {
				picks.put(name, issue);
			}
			show();
			final int below = rows.indexOf(parent) + 1;
			if (issue == null) {
				notifyItemRemoved(below);
			}
			else if (shown) {
				notifyItemChanged(below);
			}
			else {
				notifyItemInserted(below);
			}
		}

		private void open(final Issue issue) {
			getActivity().startActivity(new Intent(getActivity(), ReaderActivity.class).putExtra("issueName", issue.getName()));
		}

		// An issue downloaded but not unpacked is unpacked first and read when the unpack ends.
		private void read(final Issue issue) {
			if (issue.isUnpacked()) {
				open(issue);
			}
			else {
				toRead = issue.getName();
				issue.unpack(true);
			}
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
			recyclerView.addOnAttachStateChangeListener(attachment);
		}

		@Override
		public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
			recyclerView.removeOnAttachStateChangeListener(attachment);
			EventBus.getDefault().unregister(this);
			this.recyclerView = null;
		}

		/**
		 * The issue rows of the named issue now on screen. A hidden grid follows no progress: its
		 * tab rebuilds it when selected.
		 */
		private List<IssueHolder> holders(final String issueName) {
			final List<IssueHolder> list = new ArrayList<>();
			if (recyclerView.isShown()) {
				for (int i = 0; i < recyclerView.getChildCount(); i++) {
					final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
					if (holder instanceof IssueHolder && ((IssueHolder) holder).issue().getName().equals(issueName)) {
						list.add((IssueHolder) holder);
					}
				}
			}
			return list;
		}

		public void onEventMainThread(final IssueDownloadProgress event) {
			for (final IssueHolder holder : holders(event.getIssueName())) {
				AdapterUtils.handleIssueDownloadProgress(event, holder.progress, holder.progressText, getActivity(), holder);
			}
		}

		public void onEventMainThread(final UnpackProgress event) {
			for (final IssueHolder holder : holders(event.getIssueName())) {
				AdapterUtils.handleIssueUnpackProgress(event, holder.itemView, holder.progress, holder.progressText,
						getActivity(), holder, new Runnable() {
							@Override
							public void run() {
								// Read once, and only here if this adapter's read action asked.
								if (event.getIssueName().equals(toRead)) {
									toRead = null;
									open(holder.issue());
								}
							}
						});
			}
		}

		public void onEventMainThread(final IssueUpdate event) {
			if (getMode() == StoreItemWrapper.MODE_DOWNLOADED) {
				// Which issues are downloaded or downloading may have changed.
				setModel(issues, banners);
				notifyDataSetChanged();
			}
			else {
				for (final IssueHolder holder : holders(event.getIssueName())) {
					holder.run();
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position).getType();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final Row holder;
			switch (viewType) {
				case StoreItemWrapper.TYPE_FEATURED:
					holder = new FeaturedHolder(inflater.inflate(R.layout.row_featured, parent, false));
					break;
				case StoreItemWrapper.TYPE_SEARCH:
					holder = new SearchHolder(inflater.inflate(R.layout.row_search, parent, false));
					break;
				case StoreItemWrapper.TYPE_PROMOTED:
				case StoreItemWrapper.TYPE_ANNUAL_COLLECTION:
				case StoreItemWrapper.TYPE_LEGACY:
					holder = new ListHolder(inflater.inflate(R.layout.row_list, parent, false));
					break;
				default:
					holder = new IssueHolder(inflater.inflate(R.layout.row_issue, parent, false));
			}
			// Issue and featured rows take one column, the others all of them.
			((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams())
					.setFullSpan(!(holder instanceof IssueHolder || holder instanceof FeaturedHolder));
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((Row) holder).bind(rows.get(position));
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		// Sets the text; an empty one hides the view.
		private static void setText(final TextView view, final String text) {
			view.setText(text);
			view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
		}

		// A row's section header, shown on the first row of its kind, and its title.
		private abstract class Row extends RecyclerView.ViewHolder {
			StoreItemWrapper row;
			final TextView title;

			Row(View view) {
				super(view);
				title = view.findViewById(R.id.title);
			}

			void bind(StoreItemWrapper row) {
				this.row = row;
				itemView.findViewById(R.id.section_header).setVisibility(row.isFirstOfThisType() ? View.VISIBLE : View.GONE);
				((ImageView) itemView.findViewById(R.id.section_icon)).setImageResource(row.getSectionTitleIcon());
				((TextView) itemView.findViewById(R.id.section_text)).setText(row.getSectionTitleText());
				title.setText(row.getTitle());
			}
		}

		/**
		 * An issue with the actions of its state. As a Runnable it is AdapterUtils' updateUI: it
		 * shows the actions again.
		 */
		private final class IssueHolder extends Row implements View.OnClickListener, Runnable {
			final ImageView cover;
			final TextView subtitle;
			final ProgressBar progress;
			final TextView progressText;
			final View download;
			final View read;
			final View delete;
			final View cancel;

			IssueHolder(View view) {
				super(view);
				cover = view.findViewById(R.id.cover);
				subtitle = view.findViewById(R.id.subtitle);
				progress = view.findViewById(R.id.progress);
				progressText = view.findViewById(R.id.progress_text);
				download = view.findViewById(R.id.download);
				read = view.findViewById(R.id.read);
				delete = view.findViewById(R.id.delete);
				cancel = view.findViewById(R.id.cancel);
				download.setOnClickListener(this);
				read.setOnClickListener(this);
				delete.setOnClickListener(this);
				cancel.setOnClickListener(this);
			}

			Issue issue() {
				return row.getIssues().get(0);
			}

			@Override
			void bind(StoreItemWrapper row) {
				super.bind(row);
				subtitle.setText(row.getSubtitle());
				Ion.with(cover).load(issue().getCover());
				run();
			}

			@Override
			public void run() {
				final Issue issue = issue();
				final boolean busy = issue.isDownloading() || issue.isUnpacking();
				final int whenDownloaded = !busy && issue.isDownloaded() ? View.VISIBLE : View.GONE;
				final int whenBusy = busy ? View.VISIBLE : View.GONE;
				download.setVisibility(!busy && !issue.isDownloaded() ? View.VISIBLE : View.GONE);
				read.setVisibility(whenDownloaded);
				delete.setVisibility(whenDownloaded);
				cancel.setVisibility(whenBusy);
				progress.setVisibility(whenBusy);
				progressText.setVisibility(whenBusy);
			}

			@Override
			public void onClick(View view) {
				final Issue issue = issue();
				if (view == download) {
					issue.download();
				}
				else if (view == read) {
					read(issue);
				}
				else if (view == delete) {
					issue.delete();
				}
				else if (issue.isUnpacking()) {
					issue.cancelUnpack();
				}
				else {
					issue.cancelDownload();
				}
			}
		}

		// A highlight: tapping it opens its issue at its page, or downloads the issue.
		private final class FeaturedHolder extends Row implements View.OnClickListener {
			final ImageView cover;
			final TextView subtitle;

			FeaturedHolder(View view) {
				super(view);
				cover = view.findViewById(R.id.cover);
				subtitle = view.findViewById(R.id.subtitle);
				view.setOnClickListener(this);
			}

			@Override
			void bind(StoreItemWrapper row) {
				super.bind(row);
				setText(subtitle, row.getSubtitle());
				Ion.with(cover).load(row.getFeatured().getImage());
			}

			@Override
			public void onClick(View view) {
				final Highlight highlight = row.getFeatured();
				final Issue issue = highlight.getIssue();
				if (issue.isUnpacked()) {
					issue.setCurrentPage(getActivity(), highlight.getPage());
					open(issue);
				}
				else {
					issue.download();
				}
			}
		}

		// A choice of year, then of an issue of that year; the first entry of each chooses none.
		private final class SearchHolder extends Row implements AdapterView.OnItemSelectedListener {
			final Spinner years;
			final Spinner issues;
			List<Issue> yearIssues = new ArrayList<>();
			// Selections that binding makes show the adapter's state; only the user's change it.
			boolean binding;

			SearchHolder(View view) {
				super(view);
				years = view.findViewById(R.id.years);
				issues = view.findViewById(R.id.issues);
				years.setOnItemSelectedListener(this);
				issues.setOnItemSelectedListener(this);
			}

			@Override
			void bind(StoreItemWrapper row) {
				super.bind(row);
				binding = true;
				final List<String> labels = new ArrayList<>();
				labels.add(itemView.getContext().getString(R.string.search_year));
				labels.addAll(row.getYears());
				years.setAdapter(new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_spinner_item, labels));
				years.setSelection(row.getYears().indexOf(searchYear) + 1);
				showIssues();
				binding = false;
			}

			private void showIssues() {
				yearIssues = searchYear == null ? new ArrayList<Issue>() : Store.getIssuesOfYear(searchYear);
				final List<String> labels = new ArrayList<>();
				labels.add(itemView.getContext().getString(R.string.search_issue));
				for (final Issue issue : yearIssues) {
					labels.add(issue.getMonth() + " - " + issue.getIssueName());
				}
				issues.setAdapter(new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_spinner_item, labels));
				issues.setSelection(yearIssues.indexOf(picks.get(row.getName())) + 1);
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (binding) {
					return;
				}
				if (parent == years) {
					final String year = position == 0 ? null : row.getYears().get(position - 1);
					if (!Objects.equals(year, searchYear)) {
						searchYear = year;
						showIssues();
						pick(row, null);
					}
				}
				else {
					pick(row, position == 0 ? null : yearIssues.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		}

		/**
		 * Promoted banners (tapping one opens its url in the in-app web view), a year's issues
		 * (tapping one shows its row below) or the legacy issues (no actions).
		 */
		private final class ListHolder extends Row {
			final TextView subtitle;
			final LinearLayout items;

			ListHolder(View view) {
				super(view);
				subtitle = view.findViewById(R.id.subtitle);
				items = view.findViewById(R.id.items);
			}

			@Override
			void bind(final StoreItemWrapper row) {
				super.bind(row);
				setText(subtitle, row.getSubtitle());
				items.removeAllViews();
				if (row.getType() == StoreItemWrapper.TYPE_PROMOTED) {
					for (final Banner banner : row.getBanners().getBanners()) {
						add(banner.getCover(), banner.getTitle(), banner.getSubtitle()).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								WebViewManager.showUrl(getActivity(), banner.getUrl());
							}
						});
					}
				}
				else if (row.getType() == StoreItemWrapper.TYPE_ANNUAL_COLLECTION) {
					for (final Issue issue : row.getIssues()) {
						add(issue.getCover(), issue.getIssueName(), "").setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								pick(row, issue);
							}
						});
					}
				}
				else {
					for (final Issue issue : row.getIssues()) {
						add(issue.getCover(), issue.getTitle(), "");
					}
				}
			}

			private View add(final String cover, final String title, final String subtitle) {
				final View item = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_cover, items, false);
				Ion.with((ImageView) item.findViewById(R.id.cover)).load(cover);
				((TextView) item.findViewById(R.id.title)).setText(title);
				setText((TextView) item.findViewById(R.id.subtitle), subtitle);
				items.addView(item);
				return item;
			}
		}
	}
}
