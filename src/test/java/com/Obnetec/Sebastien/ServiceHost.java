/*
 * Stands in for the system for the services under test. start() keeps one controller per service
 * class name and delivers each intent to that instance, and runUntil pumps the main looper and
 * starts whatever the code under test asked to start. record() registers local broadcast receivers
 * whose lists fill during those pumps. close() undoes both and must run after every test so
 * services and receivers do not leak into the next one.
 */
package com.Obnetec.Sebastien;

import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the services of the manifest: Robolectric only records what is started,
 * so this creates each service once and hands it every intent started for it, runs the main
 * looper, and records local broadcasts.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every intent delivered, whether from a test or drained in runUntil, in order; tests search
	 * it for started components.
	 */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Keyed by class name, so a second intent for the same service reaches the instance already
	 * created.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent)
	{
		// Recorded first, so the start id given below is the count of all starts so far, never
		// repeated.
		started.add(intent);
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		try
		{
			if (controller == null)
			{
				// create() runs only once per class, and onStartCommand then follows for this and
				// every later intent.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException(e);
		}
		// Flags are 0 and the start id grows with each start across all services.
		controller.withIntent(intent).startCommand(0, started.size());
		return (T) controller.get();
	}

	/**
	 * Runs the main looper and starts the services that were asked for, until done (10 s at most).
	 */
	boolean runUntil(BooleanSupplier done) throws InterruptedException
	{
		// Ten seconds from now; the check comes before each pump, so a condition already true
		// returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			// Runs the posted work, which includes delivering local broadcasts to the recorded
			// lists.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			// Drains the services that app code started, such as those started by a PendingIntent,
			// so they are created and run too.
			while ((next = shadowOf(app).getNextStartedService()) != null)
				start(next);
			// The pause gives background threads, like downloads, time to finish before the next
			// check.
			Thread.sleep(5);
		}
		return true;
	}

	/**
	 * The local broadcasts of these actions, as they arrive.
	 */
	List<Intent> record(String... actions)
	{
		final List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// Intents carrying the default category still match, since a filter accepts only intents
		// whose categories it lists.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions)
			filter.addAction(action);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Called on the main looper, so lists grow only during a looper idle.
				heard.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		receivers.add(receiver);
		return heard;
	}

	static int count(List<Intent> heard, String action)
	{
		int count = 0;
		for (Intent intent : heard)
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	/**
	 * Destroys the services, as Android does when the app ends; the broadcast manager outlives a test.
	 */
	void close()
	{
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		receivers.clear();
		for (ServiceController<? extends Service> controller : running.values())
			controller.destroy();
		// Cleared so a later start builds a fresh service instead of using a destroyed one.
		running.clear();
	}
}
