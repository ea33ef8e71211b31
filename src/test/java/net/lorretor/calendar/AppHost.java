/*
 * Helpers that let a test drive the app as the system would. launch waits for first-start seeding
 * and then starts the launcher activity. start and follow resolve intents through the package
 * manager and build the chosen activity, and runServices creates and starts each queued service.
 * Every start ends with idle, which drains the main looper while background threads finish, so the
 * screen a helper returns has loaded its data. QueryProvider gives test providers empty write
 * operations, so they only need a query.
 */
package net.lorretor.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import net.lorretor.calendar.config.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part in tests: starts the app as Android does, runs the services it starts and
 * follows the intents it sends, resolved through the package manager as Android would.
 */
public final class AppHost {

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Launches the activity that answers the launcher intent and lets it load, once the
	 * application's first-start seeding thread is done.
	 */
	public static Activity launch() {
		// Waits at most 250 × 20 ms, five seconds, then launches whether or not seeding has
		// finished.
		for (int wait = 0; wait < 250 && !Configuration.getInstance(app()).hasInitData(); wait++) {
			sleep(20);
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		// Uses flags 0, because the launcher entry need not carry the DEFAULT category that
		// MATCH_DEFAULT_ONLY requires.
		return start(launcher, 0);
	}

	/** Starts the activity Android would pick for the intent; fails when none answers it. */
	public static Activity start(Intent intent) {
		// MATCH_DEFAULT_ONLY matches startActivity for an implicit intent, which only reaches
		// activities with the DEFAULT category.
		return start(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}

	private static Activity start(Intent intent, int flags) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, flags);
		if (info == null) {
			throw new AssertionError("no activity answers " + intent);
		}
		try {
			// The resolved component name is loaded as a class and built with the intent; setup
			// takes the activity through create, start and resume and makes it visible.
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity the app asked for last from the given activity. */
	public static Activity follow(Activity from) {
		// Starts made from the activity are checked first, then those made through the application
		// context.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError("nothing was started");
		}
		return start(intent);
	}

	/** Runs every service start the app asked for, as the host would. */
	public static Service runServices() {
		Service last = null;
		Intent intent;
		// Drains the queue, taking each intent once; the service returned is the last one started,
		// or null if there was none.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			try {
				Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
				// Each service is created and sent one start command with flags 0 and start id 1.
				last = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		return last;
	}

	/** Lets the main looper and the background work (loaders, async tasks, threads) settle. */
	public static void idle() {
		// Twenty rounds, about 400 ms of real time. Each round runs what is queued on the main
		// looper, sleeps so background threads can post their results, then moves the clock 10 ms
		// so delayed posts come due.
		for (int round = 0; round < 20; round++) {
			ShadowLooper.idleMainLooper();
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	/** A stand-in for another app's provider that tests only query (contacts, media). */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
