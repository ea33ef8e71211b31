/*
 * Defines the app's read and write calendar permission names as string constants for use in code.
 */
package net.lorretor.calendar;

public final class Manifest {
	public static final class permission {

		public static final String READ_CALENDAR = "net.lorretor.calendar.permission.READ_CALENDAR";

		public static final String WRITE_CALENDAR = "net.lorretor.calendar.permission.WRITE_CALENDAR";
	}
}
