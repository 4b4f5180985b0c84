package gr.lorlalin.magazine.store;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import gr.lorlalin.magazine.model.Banners;
import gr.lorlalin.magazine.model.Issue;
import gr.lorlalin.magazine.model.StoreItemWrapper;

import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written by the store rows work.
public final class Adapters {
	public abstract static class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<StoreItemWrapper> rows = new ArrayList<>();

		public abstract Activity getActivity();

		public abstract int getMode();

		public void setModel(List<Issue> issues, Banners banners) {
			rows = StoreItemWrapper.from(issues, banners, getMode());
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}
	}
}
