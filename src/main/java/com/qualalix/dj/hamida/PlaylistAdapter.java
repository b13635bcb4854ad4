package com.qualalix.dj.hamida;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track title, in bold for the current track, and an icon for
 * the track's cache or playback state. A tap plays the row; a long press opens its context menu.
 * Each row layout holds a TextView row_title and an ImageView row_status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * The screens make this the cache service's current file, so its map holds the states shown.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Told when a row is tapped.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Asked to add the screen's items to a row's context menu.
	 */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Holds the views of one row.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView stateIcon;

		RowHolder(View itemView) {
			super(itemView);
			// Every layout passed as rowLayoutResId must hold both of these ids.
			title = (TextView)itemView.findViewById(R.id.row_title);
			stateIcon = (ImageView)itemView.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns the track of the row, or null outside the playlist.
	 */
	public AudioItem getItem(int position) {
		if (playlist != null && playlist.isValidIndex(position))
			return playlist.getItem(position);
		return null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position may be RecyclerView.NO_POSITION (-1) while the list is changing.
				// The listener gets it unchanged.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position is read when the menu opens, not when the row is bound, so a moved
				// row uses its current place. NO_POSITION here gives addTrackItems a null item,
				// and it then adds nothing.
				int position = holder.getAdapterPosition();
				contextMenuListener.onCreateContextMenu(menu, position);
				// The screen's items come first, then the track's.
				addTrackItems(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Typeface and icon visibility are set on both branches because holders are reused for
		// other rows.
		boolean current = position == playlist.getCurrentIndex();
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

		int icon = getStateIcon(getCacheItem(item));
		// With no icon the view is INVISIBLE rather than GONE, so it keeps its space whether or
		// not the row has an icon.
		if (icon != 0) {
			holder.stateIcon.setImageResource(icon);
			// The platform icon is tinted with the title's colour so it matches the text of the
			// theme.
			holder.stateIcon.setColorFilter(holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
			holder.stateIcon.setVisibility(View.VISIBLE);
		} else {
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Adds the cache and playback items (groups 11 to 19, item id = position) that the screens
	 * handle in onContextItemSelected.
	 */
	private void addTrackItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		CacheItem cacheItem = getCacheItem(item);
		// QUEUED and DOWNLOADING both offer Cancel and hide the download items. A completed or
		// DOWNLOADED entry offers Delete instead.
		boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED ||
				cacheItem.state == CacheItem.CacheState.DOWNLOADING;
		boolean cached = cacheItem.completed || cacheItem.state == CacheItem.CacheState.DOWNLOADED;

		// Live streams and tracks that are not cacheable can only be played, never downloaded.
		if (item.isCacheable() && !item.type.isLive() && !cached && !downloading) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading)
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		// Play is offered on every row.
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		// Pause, stop and restart act on the current track only.
		if (position == playlist.getCurrentIndex()) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		if (cached)
			menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
	}

	/**
	 * Returns the cache entry of the track, or the empty entry while no cache is loaded.
	 */
	private static CacheItem getCacheItem(AudioItem item) {
		// The map is looked up on each call, so a cache loaded later shows up on the next bind.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		return cacheMap != null ? cacheMap.getItem(item.url) : CacheItem.empty();
	}

	/**
	 * Returns the platform icon for the entry's state, or 0 for none.
	 */
	private static int getStateIcon(CacheItem cacheItem) {
		switch (cacheItem.state) {
			case PLAYING:
			case STREAMING:
				return android.R.drawable.ic_media_play;
			case PAUSED:
				return android.R.drawable.ic_media_pause;
			case QUEUED:
			case DOWNLOADING:
				return android.R.drawable.stat_sys_download;
			case ERROR:
				return android.R.drawable.stat_notify_error;
			case DOWNLOADED:
				return android.R.drawable.stat_sys_download_done;
			default:
				// Any other state shows the done icon only if the file was completed, and
				// otherwise no icon.
				return cacheItem.completed ? android.R.drawable.stat_sys_download_done : 0;
		}
	}
}
