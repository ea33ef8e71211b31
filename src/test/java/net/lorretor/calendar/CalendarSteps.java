/*
 * Shared steps for the calendar tests: pressing, touching and tapping views, switching view modes,
 * finding grid cells, reading what a view draws, and adding records through the content provider.
 * Each action that changes the page is followed by AppHost.idle, so the page's posted work runs
 * before the caller checks. settle also advances the main looper clock for delayed work.
 */
package net.lorretor.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lorretor.calendar.view.DateWidgetDayCell;

/**
 * The steps a user takes on the calendar page, shared by the calendar tests.
 */
final class CalendarSteps {

	private CalendarSteps() {
	}

	static void click(Activity main, int id) {
		main.findViewById(id).performClick();
		AppHost.idle();
	}

	/** Opens the sliding menu and picks a view mode, then waits for the mode's records. */
	static void mode(Activity main, int buttonId) {
		click(main, R.id.btnSlide);
		click(main, buttonId);
		settle();
	}

	/** Lets a second pass, for the work the app posts with a delay. */
	static void settle() {
		// Advances the main looper clock a second, running delayed posts that plain idling would
		// leave waiting.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		AppHost.idle();
	}

	static String text(Activity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A finger down and up on the view, at its top-left corner. */
	static void tap(View view) {
		// Down and up at the same point, so it reads as a tap, not a swipe.
		touch(view, 1, 1);
		AppHost.idle();
	}

	/** A vertical swipe over the view. */
	static void touch(View view, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		// Both events use x 1; the up comes 50 ms after the down, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, toY, 0));
	}

	/**
	 * Depth-first, the root before its children, so results follow the views' order on the page.
	 */
	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The month grid's cell of a day. */
	static DateWidgetDayCell cell(Activity main, Calendar day) {
		for (DateWidgetDayCell cell : all(main.findViewById(R.id.calendarView), DateWidgetDayCell.class)) {
			// The grid also shows days of the adjacent months, so year, month and day must all
			// match.
			if (cell.getYear() == day.get(Calendar.YEAR) && cell.getMonth() == day.get(Calendar.MONTH)
					&& cell.getDay() == day.get(Calendar.DAY_OF_MONTH)) {
				return cell;
			}
		}
		throw new AssertionError("no cell for " + day.getTime());
	}

	/** The month grid's lines on show. */
	static int lines(Activity main) {
		int shown = 0;
		for (DateWidgetDayCell cell : all(main.findViewById(R.id.calendarView), DateWidgetDayCell.class)) {
			// Each cell's parent is its line; visible cells divided by seven gives the lines on
			// show.
			if (((View) cell.getParent()).getVisibility() == View.VISIBLE) {
				shown++;
			}
		}
		return shown / 7;
	}

	/** What a view draws: its texts and the drawables it draws by resource name. */
	static String drawn(View view) {
		// Bitmap.createBitmap rejects zero sizes, so an unlaid view still gets a 1 by 1 bitmap.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// Canvas description, then each drawn text, then each line's paint colour, each ending in
		// a newline.
		StringBuilder out = new StringBuilder(shadowOf(canvas).getDescription()).append('\n');
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			out.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		for (int i = 0; i < shadowOf(canvas).getLinePaintHistoryCount(); i++) {
			out.append("line #").append(Integer.toHexString(shadowOf(canvas).getDrawnLine(i).paint.getColor())).append('\n');
		}
		return out.toString();
	}

	/** Adds a record as another app would, tagged at the given time. */
	static void insert(Uri uri, String type, String title, long tagTimeMillis) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("title", title);
		// The icon name is built from the type.
		values.put("iconResName", "net.lorretor.calendar:drawable/ic_" + type + "_item");
		values.put("iconResType", "drawable");
		// Times are stored in seconds.
		values.put("tagTime", tagTimeMillis / 1000);
		values.put("addTime", tagTimeMillis / 1000);
		AppHost.app().getContentResolver().insert(uri, values);
	}
}
