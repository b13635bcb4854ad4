package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's LocalBroadcastManager: broadcasts inside the process,
 * delivered on the main looper to the receivers whose filter matches the intent's action and
 * categories.
 */
public class LocalBroadcastManager {

	private static final Object lock = new Object();
	private static LocalBroadcastManager instance;

	/**
	 * One receiver registered with one filter.
	 */
	private static class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		boolean dead;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Registration> registrations = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns the process-wide instance.
	 */
	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (lock) {
			if (instance == null)
				instance = new LocalBroadcastManager(context.getApplicationContext());
			return instance;
		}
	}

	/**
	 * Registers the receiver for the broadcasts the filter matches.
	 */
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	/**
	 * Removes every registration of the receiver; broadcasts not yet delivered to it are dropped.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration registration = registrations.get(i);
				if (registration.receiver == receiver) {
					registration.dead = true;
					registrations.remove(i);
				}
			}
		}
	}

	/**
	 * Queues the intent for every matching receiver; delivery happens on the main looper.
	 * @return true when at least one receiver matched
	 */
	public boolean sendBroadcast(final Intent intent) {
		final List<Registration> matches = new ArrayList<>();
		synchronized (registrations) {
			for (Registration registration : registrations) {
				// Only action and categories are matched; the support library uses
				// IntentFilter.match, which also checks data and type.
				if (registration.filter.matchAction(intent.getAction()) &&
						registration.filter.matchCategories(intent.getCategories()) == null)
					matches.add(registration);
			}
		}
		if (matches.isEmpty())
			return false;

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Registration registration : matches) {
					boolean dead;
					synchronized (registrations) {
						dead = registration.dead;
					}
					if (!dead)
						registration.receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
