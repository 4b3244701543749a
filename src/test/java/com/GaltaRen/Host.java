package com.GaltaRen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a phone, for the start runner and the tests: it launches the app's screens,
 * runs each service the app starts or binds (the real class, resolved from the intent) and idles
 * the loopers. Its external storage is mounted, as a phone's is. Robolectric records started services and runs none; this does the rest.
 */
final class Host {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static final Set<Class<?>> bound = new HashSet<>();
	private static Application application;
	private static int startId;

	private Host() {
	}

	/** Launches an activity as the launcher or another screen would, and lets the app settle. */
	static <T extends Activity> ActivityController<T> start(Class<T> activityClass) {
		return open(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** Launches an activity with the given intent (e.g. one the app started), and lets the app settle. */
	static <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		settle();
		return controller;
	}

	/** Opens the screen the given activity started last; null when it started none. */
	static Activity openStarted(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return open(cls, intent).get();
	}

	/** The running instance of a service, created when first started or bound. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running().get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			running().put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** The binder a bindService call with this intent gets from its service (see HostContext). */
	static IBinder bind(Intent intent) {
		Class<? extends Service> cls = serviceClass(intent);
		bound.add(cls);
		return service(cls).onBind(intent);
	}

	/** Hands one started intent to its service, as the system would; a service that stopped itself and has no client ends. */
	static void run(Intent intent) {
		Class<? extends Service> cls = serviceClass(intent);
		service(cls);
		ServiceController<? extends Service> controller = running().get(cls);
		controller.withIntent(intent).startCommand(0, ++startId);
		ShadowService shadow = shadowOf(controller.get());
		boolean stopped = shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startId);
		if (stopped && !bound.contains(cls)) running().remove(cls).destroy();
	}

	/**
	 * Runs what the app asked for until nothing is left: the main looper's messages and broadcasts,
	 * every started service, and the worker thread of each IntentService (which then stops, as it does
	 * when its queue is empty).
	 */
	static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean worked = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				run(intent);
				worked = true;
			}
			for (Class<?> cls : running().keySet().toArray(new Class<?>[0])) {
				Service service = running().get(cls).get();
				if (service instanceof IntentService) {
					shadowOf(workerLooper((IntentService) service)).idle();
					running().remove(cls).destroy();
					worked = true;
				}
			}
			if (!worked) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
	}

	/** Lets a playing MediaPlayer find the given source, with the given length. */
	static void addMedia(String source, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** The running services of this app run (each test has an app of its own). */
	private static Map<Class<?>, ServiceController<? extends Service>> running() {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
			bound.clear();
		}
		return services;
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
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
