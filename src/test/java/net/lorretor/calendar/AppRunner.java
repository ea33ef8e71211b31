/*
 * Swaps in a test lifecycle that, after each test, lets pending work finish and then sets the
 * static instance field of each listed class to null by reflection, so the next test builds fresh
 * ones.
 */
package net.lorretor.calendar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Runs each test as in a new process of the app: Robolectric keeps the app's static singletons
 * between tests, so they are cleared after each test, as a process end would.
 */
public class AppRunner extends RobolectricTestRunner {

	/**
	 * Pairs of class name and static field name; an entry must name the field exactly, or every
	 * test fails in afterTest.
	 */
	private static final String[][] SINGLETONS = {
			{ "net.lorretor.calendar.config.Configuration", "mInstance" },
			{ "net.lorretor.calendar.util.DBUtils", "mInstance" },
			{ "net.lorretor.calendar.util.CalendarUtils", "mInstance" },
			{ "net.lorretor.calendar.util.CityManager", "instance" },
			{ "net.lorretor.calendar.util.AlmanacUtils", "instance" },
			{ "net.lorretor.calendar.view.DayStyle", "mInstance" },
	};

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return Lifecycle.class;
	}

	public static class Lifecycle extends DefaultTestLifecycle {
		@Override
		public void afterTest(Method method) {
			// Lets work the test left running (a reload its last click started) finish in this test;
			// finishing after the reset, it would dismiss a stale dialog in the next test and fail it.
			AppHost.idle();
			super.afterTest(method);
			try {
				for (String[] singleton : SINGLETONS) {
					// The class is loaded through the lifecycle's own class loader, so the field
					// cleared is the one the app code used in this test; passing true runs static
					// initialisers if the class is not loaded yet.
					Field field = Class.forName(singleton[0], true, getClass().getClassLoader()).getDeclaredField(singleton[1]);
					field.setAccessible(true);
					field.set(null, null);
				}
			} catch (ReflectiveOperationException e) {
				// A missing class or field fails the test instead of leaving state behind for the
				// next one.
				throw new AssertionError(e);
			}
		}
	}
}
