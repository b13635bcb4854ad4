package com.qualalix.dj.hamida;

/**
 * State of a playlist manager's last load, expand or save. Stored and broadcast by name(), and
 * read back with valueOf(), so the names must not change.
 */
public enum PlaylistStatus {
	/** Nothing stored yet. */
	UNKNOWN,
	/** A load is in progress. */
	LOADING,
	/** Loaded, and within the maximum age. */
	FRESH,
	/** The stored playlist is older than the maximum age (or dated in the future). */
	STALE,
	/** No stored playlist file. */
	NOT_FOUND,
	/**
	 * The load failed or was cancelled. The expand and save states below follow the same pattern.
	 */
	ERROR_LOADING,
	CANCELLED_LOADING,
	/** An expansion is in progress. */
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	/** A save is in progress. */
	SAVING,
	SAVED,
	ERROR_SAVING
}
