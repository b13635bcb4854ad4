package com.qualalix.dj.hamida;

/**
 * The status of a live stream's server, as read from its SHOUTcast status page (see
 * {@link StreamInfoTask}).
 */
final class ShoutcastInfo
{
	/**
	 * The fields are all zeros with an empty name, so getName() never returns null for this
	 * instance, and status 0 reads as off the air.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** Listeners connected now. */
	final int currentListeners;
	/** Non-zero while the stream is on the air. */
	final int status;
	/** Most listeners at one time. */
	final int peakListeners;
	/** Listener slots of the server. */
	final int maxListeners;
	/** Distinct listeners connected now. */
	final int uniqueListeners;
	/** Bitrate of the stream in kbit/s. */
	final int bitrate;
	private final String name;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String name)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.name = name;
	}

	/**
	 * The shared "no info" instance; callers compare with it by identity.
	 */
	static ShoutcastInfo empty()
	{
		// This is always the same instance, so == against empty() tells a failed lookup apart from
		// a real one.
		return EMPTY;
	}

	/**
	 * @return the title the stream is playing now, "" if the server gives none
	 */
	String getName()
	{
		return name;
	}
}
