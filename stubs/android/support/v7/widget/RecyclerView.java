package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView: a scrolling vertical list that makes one view
 * holder per row of its adapter and binds it again whenever the adapter reports a change.
 */
public class RecyclerView extends ScrollView {

	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<>();
	private Adapter adapter;
	private LayoutManager layoutManager;
	private int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Accepted for compatibility; every row is laid out anyway.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Replaces the adapter and makes the rows for it.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		for (ViewHolder holder : holders)
			holder.position = NO_POSITION;
		holders.clear();
		rows.removeAllViews();
		if (adapter != null) {
			adapter.recyclerView = this;
			bindRows();
		}
	}

	/**
	 * Makes holders for new rows, drops those of removed rows and binds every row.
	 */
	@SuppressWarnings("unchecked")
	void bindRows() {
		int count = adapter.getItemCount();
		while (holders.size() > count) {
			ViewHolder holder = holders.remove(holders.size() - 1);
			holder.position = NO_POSITION;
			rows.removeView(holder.itemView);
		}
		while (holders.size() < count) {
			// viewType is always 0 here; the library passes getItemViewType, which this stub
			// lacks.
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			holders.add(holder);
			rows.addView(holder.itemView);
		}
		for (int i = 0; i < count; i++) {
			ViewHolder holder = holders.get(i);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
		}
	}

	/**
	 * Scrolls so the row is at the top, once the rows are laid out.
	 */
	void scrollToPosition(int position) {
		// Puts the row at the top; the library's scrollToPosition only scrolls it into view.
		pendingScrollPosition = position;
		requestLayout();
	}

	/**
	 * Returns the first row that is wholly on screen, or NO_POSITION.
	 */
	int findFirstCompletelyVisibleItemPosition() {
		int top = getScrollY();
		int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < holders.size(); i++) {
			View row = holders.get(i).itemView;
			if (row.getTop() >= top && row.getBottom() <= bottom)
				return i;
		}
		return NO_POSITION;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingScrollPosition != NO_POSITION) {
			if (pendingScrollPosition < holders.size())
				scrollTo(0, holders.get(pendingScrollPosition).itemView.getTop());
			pendingScrollPosition = NO_POSITION;
		}
	}

	/**
	 * Gives the list its rows: makes a holder for a row and binds an item to it.
	 */
	public static abstract class Adapter<VH extends ViewHolder> {

		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		/**
		 * Tells the list to rebind every row.
		 */
		public final void notifyDataSetChanged() {
			if (recyclerView != null)
				recyclerView.bindRows();
		}
	}

	/**
	 * Holds the view of one row.
	 */
	public static abstract class ViewHolder {

		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/**
		 * Returns the row's position, or NO_POSITION when the row is no longer in the list.
		 */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/**
	 * Places the rows; the list is always vertical.
	 */
	public static abstract class LayoutManager {

		RecyclerView recyclerView;
	}
}
