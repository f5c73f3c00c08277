package com.garvevik.screaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric. It does Android's part and no more: binds and starts the
 * app's own services, reports external storage mounted as a device does, gives MediaPlayer media
 * info for the sounds, and runs the main looper while the services' threads work.
 */
final class Host {
	/** The length MediaPlayer is told every sound has, in milliseconds. */
	static final int SOUND_DURATION = 2000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	ActivityController<? extends Audio71600> controller;
	private int startId;

	/**
	 * Each host is a new process: the statics that the last test's app left are cleared.
	 */
	Host() {
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(Audio71600_PlaylistManager.class, "currentPlaylist");
		clearStatic(AudioService.class, "knownPlaylist");
		clearStatic(AudioService.class, "waitingService");
		clearStatic(AudioService.class, "playingItem");
		clearStatic(AudioCacheService.class, "caches");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SOUND_DURATION, 0));
		bindable(SoundboardService.class, "com.garvevik.screaming.soundboard.action.START");
		bindable(AudioCacheService.class, "com.garvevik.screaming.AudioCache.action.START");
	}

	private static void clearStatic(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void bindable(Class<? extends Service> serviceClass, String action) {
		Intent intent = new Intent(action, null, app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
	}

	/**
	 * Collects the app's local broadcasts of the actions, from here on.
	 */
	List<Intent> record(String... actions) {
		List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		return (T) services.computeIfAbsent(serviceClass,
				key -> Robolectric.buildService(serviceClass).create().get());
	}

	<T extends Audio71600> T launch(Class<T> activityClass) {
		ActivityController<T> launched = Robolectric.buildActivity(activityClass).setup();
		controller = launched;
		pump();
		return launched.get();
	}

	/**
	 * Picks the screen's context menu entry of a group for a row, as a menu of it would.
	 */
	void contextItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		controller.get().onContextItemSelected(item);
		pump();
	}

	/**
	 * Hands each started service its intent, then runs what the main looper holds.
	 */
	void pump() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pumps until the condition holds, for ten seconds at most.
	 */
	boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}
}
