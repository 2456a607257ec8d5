/*
 * Hosts a launcher activity under Robolectric and stands in for the system's service side. The
 * constructor creates the player and cache services and registers their onBind results, so the
 * screen's binds connect to them, then builds and sets up the activity. runUntil forwards each
 * started intent to a real service instance, created once per class, and pumps the main looper
 * until a condition holds. awaitRows uses it to wait for visible rows, and close tears down the
 * activity, the services and the static cache registry so the next host starts fresh.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts a launcher screen under Robolectric as Android starts it, and plays the system's service
 * side: the player and the cache are created and bound for real, and each intent the app starts
 * goes to a real instance of its service.
 */
final class ScreenHost
{
	static final String AUDIO = "com.mivorio.dev607411.app862272.audio.action.";

	final Application app = RuntimeEnvironment.getApplication();
	final ActivityController<? extends Activity> controller;
	/**
	 * Keyed by class name, so one instance of each service serves both the binds and the started
	 * intents.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** How the screens bind the player and the cache. */
	private final List<Intent> binds = List.of(
			new Intent(AUDIO + "START", null, app, AudioService.class), new Intent(app, AudioCacheService.class));
	/** The intents handed to the services, in order. */
	final List<Intent> delivered = new ArrayList<>();
	/**
	 * Shared by all services, so delivered intents get start ids 1, 2, 3 and so on, across every
	 * service.
	 */
	private int startId;

	/** The app's launcher screens, as the home screen finds them. */
	static List<ComponentName> launcherScreens()
	{
		List<ComponentName> screens = new ArrayList<>();
		// Matches MAIN with the LAUNCHER category within this package only; the list keeps the
		// package manager's order.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
		{
			screens.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		}
		return screens;
	}

	ScreenHost(ComponentName screen) throws ReflectiveOperationException
	{
		this(screen, new Intent());
	}

	/** Launches the screen with the extras that extras holds. */
	ScreenHost(ComponentName screen, Intent extras) throws ReflectiveOperationException
	{
		// Every track is a minute long for the player's MediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each bound service is created before the activity, and its binder is registered for that
		// exact intent, so binds made during setup connect at once.
		for (Intent bind : binds)
		{
			Class<? extends Service> type = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					bind, bind.getComponent(), service(type).onBind(bind));
		}
		// The launcher action and category and NEW_TASK mirror a home-screen launch, and the
		// caller's extras are copied in.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(screen)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
		controller = Robolectric.buildActivity(Class.forName(screen.getClassName()).asSubclass(Activity.class), launch)
				.setup();
	}

	Activity screen()
	{
		return controller.get();
	}

	/** The running instance of the service, created on first use as the system would. */
	<T extends Service> T service(Class<T> type)
	{
		return type.cast(controller(type).get());
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> type)
	{
		// computeIfAbsent builds and creates a service only on first use; later calls return the
		// same controller.
		return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
	}

	/**
	 * Hands each started intent to its service and runs the main looper, until done holds (ten
	 * seconds at most: the IntentServices work on threads of their own).
	 */
	void runUntil(String what, BooleanSupplier done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5))
		{
			ShadowLooper.idleMainLooper();
			// Idles the main looper after each delivery, since a started service may post work or
			// start further services.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
			{
				// Robolectric lists the screens' binds among the started services: no start command.
				boolean bind = false;
				for (Intent b : binds)
				{
					// filterEquals ignores extras, so an intent that matches a bind in action,
					// data, type, component and categories is treated as that bind and skipped.
					bind |= b.filterEquals(intent);
				}
				if (!bind)
				{
					delivered.add(intent);
					controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
							.withIntent(intent).startCommand(0, ++startId);
				}
			}
			if (done.getAsBoolean())
			{
				return;
			}
			// The deadline is checked only after done, so a condition met in the last round still
			// passes.
			if (System.currentTimeMillis() > end)
			{
				fail("Timed out waiting for " + what);
			}
		}
	}

	RecyclerView list()
	{
		return (RecyclerView)screen().findViewById(R.id.recycler);
	}

	/** The rows' titles as the list shows them. */
	List<String> rows()
	{
		List<String> rows = new ArrayList<>();
		RecyclerView list = list();
		// Only attached children are read, so rows beyond the laid-out height of 2000 are not
		// included.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(((TextView)list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	/** Runs until the list shows rows, and returns their titles. */
	List<String> awaitRows() throws Exception
	{
		runUntil("the playlist's rows", () -> {
			// With no real window to lay the list out, it is measured and laid out at 1000 by 2000
			// each round; without this it would have no children to read.
			list().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list().layout(0, 0, 1000, 2000);
			return !rows().isEmpty();
		});
		return rows();
	}

	/** Ends the screen and then the app's process: what it started last is dropped with it. */
	void close()
	{
		// The activity goes through pause, stop and destroy before its services are destroyed.
		controller.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services.values())
		{
			service.destroy();
		}
		// Drops queued start intents, so none reach the next host.
		shadowOf(app).clearStartedServices();
		// The cache's registry of maps is static: the next start begins as a new process would.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Audio437211_cache.dat", null);
		AudioCacheService.registerCache("Audio437212_cache.dat", null);
	}
}
