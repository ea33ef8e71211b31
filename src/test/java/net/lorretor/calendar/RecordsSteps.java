/*
 * Static helpers that the records tests import to act as a user on the real screens: open the type
 * grid with MENU, tap a type cell, choose an option in a remind popup, switch the main screen's
 * timeline page and find a row by its text. Popups are read as the latest PopupWindow that
 * Robolectric recorded for the application, so each helper reads it right after the click that
 * opened it. texts and collect turn a view tree into a string of visible text, which row() and the
 * tests match against. lunarOf converts a Calendar day to a DateUtils lunar date.
 */
package net.lorretor.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.util.DateUtils;

/**
 * The steps a user takes in the records' screens, shared by the records tests.
 */
final class RecordsSteps {

	private RecordsSteps() {
	}

	/** The view of the popup shown last (type grid, option menus, dialogs). */
	static View popup() {
		// Only the most recent popup is reachable; called before the click that shows one, this
		// returns an older popup.
		return shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
	}

	/** Opens the type grid with MENU and taps the cell of the type with this name. */
	static Activity newRecord(Activity main, String typeName) {
		// Delivers a MENU key-down straight to the activity; the idle lets the type grid popup
		// appear before it is read.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		AdapterView<?> grid = (AdapterView<?>) popup().findViewById(R.id.gridView);
		// If no type matches, position -1 is clicked; the id passed is always 0.
		grid.performItemClick(null, typeCell(grid, typeName), 0);
		return AppHost.follow(main);
	}

	/** The grid position of the type with this name, or -1. */
	static int typeCell(AdapterView<?> grid, String typeName) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// Items that are not CalendarTypeData are skipped, as are names that don't match
			// exactly.
			if (item instanceof CalendarTypeData && typeName.equals(((CalendarTypeData) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the option menu of a remind row, taps the option and confirms it. */
	static void pickOption(Activity editor, int rowId, int option) {
		editor.findViewById(rowId).performClick();
		// The menu must be captured right after the row click, because the option click or OK
		// could open another popup.
		View menu = popup();
		ViewGroup options = (ViewGroup) menu.findViewById(R.id.groupOptions);
		options.getChildAt(option).findViewById(R.id.button).performClick();
		menu.findViewById(R.id.btnOk).performClick();
	}

	static void type(Activity activity, int editId, String text) {
		((TextView) activity.findViewById(editId)).setText(text);
	}

	/** The timeline list of the main screen's page (1 events, 2 notes), after it has loaded. */
	static ListView timeline(Activity main, int page) {
		// Any page other than 1 selects the notes page.
		main.findViewById(page == 1 ? R.id.btnEvents : R.id.btnNotes).performClick();
		AppHost.idle();
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			// Finds the fragment by its simple class name. Its view exists only after the idle
			// above, and if no fragment matches, the test fails with an AssertionError.
			if (fragment.getClass().getSimpleName().equals(page == 1 ? "EventsFragment" : "NotesFragment")) {
				return (ListView) fragment.getView().findViewById(R.id.timeLine);
			}
		}
		throw new AssertionError("no page " + page);
	}

	/** The row of the timeline whose texts hold the given text, or -1. */
	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh view for each position with no convertView, so rows that the ListView
			// has not laid out are searched too.
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** All texts shown in a view tree, one a line. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden or gone subtrees are skipped, so text in an invisible view never matches.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Any TextView subclass, such as a Button or EditText, adds its text followed by a
			// newline.
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The lunar date of a solar day. */
	static DateUtils.Lunar lunarOf(Calendar date) {
		DateUtils.Solar solar = new DateUtils.Solar();
		solar.solarYear = date.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0 while solarMonth is set from 1: a January day gives 0 + 1 =
		// 1.
		solar.solarMonth = date.get(Calendar.MONTH) + 1;
		solar.solarDay = date.get(Calendar.DAY_OF_MONTH);
		return DateUtils.SolarToLunar(solar);
	}
}
