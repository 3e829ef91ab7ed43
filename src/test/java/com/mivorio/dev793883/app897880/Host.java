package com.mivorio.dev793883.app897880;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part under Robolectric, and no more. Robolectric records startService and
 * bindService but starts no service, so the services the app starts or binds are created here from
 * the app's own classes and handed their intents; IntentService and AsyncTask work is run; and the
 * media player, standing in for the device, is given media info for every source.
 */
final class Host {
	static final String AUDIO_START = "com.mivorio.dev793883.app897880.audio.action.START";
	static final String AUDIO_PLAY = "com.mivorio.dev793883.app897880.audio.action.PLAY";
	static final String CACHE_START = "com.mivorio.dev793883.app897880.AudioCache.action.START";

	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final PausedExecutorService background = new PausedExecutorService();
	private int startId;

	Host() {
		freshLocalBroadcasts();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		bindable(AudioService.class, AUDIO_START, AUDIO_PLAY);
		bindable(AudioCacheService.class, CACHE_START);
	}

	/**
	 * Each test is a new process: the support library's static local broadcast manager, with the
	 * receivers an earlier test's services and screens left in it, is dropped.
	 */
	private static void freshLocalBroadcasts() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Records each local broadcast with one of these actions, in the order it arrives. */
	static List<Intent> listen(Context context, String... actions) {
		final List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** The running instance of a service class, created on first use as the system would. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);

		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** A bind with one of these actions connects to the service's own binder. */
	private void bindable(Class<? extends Service> type, String... actions) {
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			system.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service(type).onBind(intent));
		}
	}

	/** Hands an intent to the service it names, as a start does. */
	void start(Intent intent) {
		try {
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
					.onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs what is pending until nothing is left: started services, IntentService workers,
	 * AsyncTasks and the main looper.
	 */
	void settle() {
		for (int round = 0; round < 100; round++) {
			boolean busy = false;
			Intent intent;

			while ((intent = system.getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			busy |= background.runAll() > 0;

			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();

			if (!busy && system.peekNextStartedService() == null && !background.hasQueuedTasks())
				return;
		}
	}
}
