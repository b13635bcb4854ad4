package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: the vertical layout of the RecyclerView
 * stand-in, with its position queries.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	/**
	 * Returns the first row wholly on screen, or RecyclerView.NO_POSITION.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null)
			return RecyclerView.NO_POSITION;
		return recyclerView.findFirstCompletelyVisibleItemPosition();
	}

	/**
	 * Scrolls the list so the row is at the top.
	 */
	public void scrollToPosition(int position) {
		if (recyclerView != null)
			recyclerView.scrollToPosition(position);
	}
}
