package com.qualalix.dj.hamida;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part under Robolectric, which records the services the app starts or binds but runs
 * none of them: Host creates each such service once, hands it every started intent, binds the
 * player and cache services, runs AsyncTasks in order, and, as the device would, gives
 * MediaPlayer a 10 s track for every data source.
 */
final class Host {

	static final int TRACK_MILLIS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/** The types of the static fields that hold the app's state. */
	private static final List<Class<?>> STATE = Arrays.asList(Playlist.class, Map.class, AudioService.class,
			LocalBroadcastManager.class);

	Host() {
		freshProcess();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowApplication shadow = shadowOf(app);
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
				service(AudioCacheService.class.getName()).onBind(new Intent()));
		ComponentName player = new ComponentName(app, AudioService.class);
		shadow.setComponentNameAndServiceForBindService(player,
				service(AudioService.class.getName()).onBind(new Intent()));
	}

	/**
	 * Robolectric keeps static fields from one test to the next: the services' static references
	 * (cache maps, current playlists, the running player) and the local broadcast receivers are
	 * cleared, as a new process has none.
	 */
	static void freshProcess() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			List<Class<?>> classes = new ArrayList<>(Arrays.asList(LocalBroadcastManager.class));
			for (ServiceInfo info : app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
				classes.add(Class.forName(info.name));
			for (Class<?> cls : classes)
				for (Field field : cls.getDeclaredFields())
					if (Modifier.isStatic(field.getModifiers()) && STATE.contains(field.getType())) {
						field.setAccessible(true);
						field.set(null, null);
					}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> cls) {
		return (T) service(cls.getName());
	}

	/** Runs the main looper and delivers started services' intents until nothing is left to do. */
	Host pump() {
		ShadowApplication shadow = shadowOf(app);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null)
				return this;
			// Robolectric lists bindService's intents among the started ones: the screens bind the
			// cache with a plain intent and the player with START, which no start ever sends.
			boolean bound = intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
					? intent.getAction() == null : "com.qualalix.dj.hamida.audio.action.START".equals(intent.getAction());
			if (!bound)
				start(intent);
		}
		throw new IllegalStateException("services keep starting each other");
	}

	/** Hands one start intent to its service; an IntentService's worker is run until idle. */
	void start(Intent intent) {
		Service service = service(intent.getComponent().getClassName());
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService)
			shadowOf(workerLooper((IntentService) service)).idle();
	}

	private Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
						.create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(className, e);
			}
			services.put(className, service);
		}
		return service;
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
