/*
 * Robolectric tests that launch the app through AppHost and act on the calendar page with the
 * CalendarSteps helpers. They check header texts, button visibility, what grid cells draw, and the
 * timeline ListView. Records go in through the content provider, or through DBUtils before launch.
 * settle runs delayed main-looper work before a check. Each test starts from a fresh launch. The
 * timeline helper finds the calendar fragment's list and is shared with CalendarRulesTest.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.CalendarSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lorretor.calendar.animation.LorretorAnimations;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.fragment.CalendarFragment;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.view.AnimationView;
import net.lorretor.calendar.view.WeekCalendarView;
import net.lorretor.calendar.view.WeekDayWidgetDayCell;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The calendar page: the month grid and its moves, the week and day modes, records on the
 * calendar and in the timelines, the ways to a new record, and the home animation.
 */
@RunWith(AppRunner.class)
public class CalendarPageTest {

	/**
	 * Formats the day with the app's own calendar_date_format resource, so the expected header
	 * text follows whatever pattern the app uses.
	 */
	private static String month(Activity main, Calendar day) {
		return DateFormat.format(main.getString(R.string.calendar_date_format), day).toString();
	}

	@Test
	public void monthPageShowsThisMonthWithLunarDaysAndFestivalsAndMoves() {
		Activity main = AppHost.launch();
		Calendar day = Calendar.getInstance();
		assertEquals(month(main, day), text(main, R.id.calendarDate));
		assertEquals(View.GONE, main.findViewById(R.id.btnBackToday).getVisibility());
		// CalendarUtils takes a 1-based month, hence the +1; the first all-day entry's mName is
		// the lunar text the cell should draw.
		String lunar = CalendarUtils.getInstance(main).getCalendarData(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)).getAllDayData().get(0).mName;
		String today = drawn(cell(main, day));
		// drawn ends every text event with a newline, so the surrounding newlines match the day
		// number as a whole text (day 1 does not match inside 11).
		assertTrue(today, today.contains("\n" + day.get(Calendar.DAY_OF_MONTH) + "\n") && today.contains(lunar));

		click(main, R.id.imgNextMonth);
		// The day is pinned to the 1st so later month steps never depend on Calendar clamping at a
		// month's end, as with 31 January plus one month.
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.add(Calendar.MONTH, 1);
		assertEquals(month(main, day), text(main, R.id.calendarDate));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnBackToday).getVisibility());
		click(main, R.id.btnBackToday);
		assertEquals(month(main, Calendar.getInstance()), text(main, R.id.calendarDate));
		assertEquals(View.GONE, main.findViewById(R.id.btnBackToday).getVisibility());
		click(main, R.id.imgPreMonth);
		// Back-to-today returned the grid to this month, and day still holds next month, so one
		// press back is two months back for day.
		day.add(Calendar.MONTH, -2);
		assertEquals(month(main, day), text(main, R.id.calendarDate));

		// Christmas carries its name and icon.
		while (day.get(Calendar.MONTH) != Calendar.DECEMBER) {
			// No idle between presses; the single AppHost.idle after the loop runs what all the
			// presses posted.
			main.findViewById(R.id.imgNextMonth).performClick();
			day.add(Calendar.MONTH, 1);
		}
		AppHost.idle();
		assertEquals(month(main, day), text(main, R.id.calendarDate));
		day.set(Calendar.DAY_OF_MONTH, 25);
		String christmas = drawn(cell(main, day));
		assertTrue(christmas, christmas.contains(main.getString(R.string.feast_the_christmas))
				&& christmas.contains("drawable/calendar_cell_shengdan"));
		// The button only shows away from the current month, so when this month is already
		// December there is nothing to press.
		if (main.findViewById(R.id.btnBackToday).getVisibility() == View.VISIBLE) {
			click(main, R.id.btnBackToday);
		}

		// Up leaves today's week alone, down brings back every week of the month.
		day = Calendar.getInstance();
		// The swipes go to the parent of the grid, which takes the vertical gesture; y from 400 up
		// to 250 is an upward swipe.
		View layout = (View) main.findViewById(R.id.calendarView).getParent();
		touch(layout, 400, 250);
		assertEquals(1, lines(main));
		assertEquals(View.VISIBLE, ((View) cell(main, day).getParent()).getVisibility());
		// Downward swipe from y 100 to 200.
		touch(layout, 100, 200);
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Days before the 1st in a Monday-first week: Sunday (1) gives (1+5)%7 = 6, Monday (2)
		// gives 0.
		int before = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Lines are the ceiling of (leading days + days in month) / 7; a 31-day month starting on
		// Sunday gives (6+31+6)/7 = 6.
		assertEquals((before + day.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7, lines(main));
		// A swipe that starts on a button leaves it unpressed.
		touch(layout, 1, 100);
		AppHost.idle();
		assertFalse(main.findViewById(R.id.imgPreMonth).isPressed());
	}

	@Test
	public void menuSwitchesToDayModeWhichStepsADayAndBackToWeekAndMonth() throws Exception {
		Activity main = AppHost.launch();
		mode(main, R.id.btnViewDay);
		Calendar day = Calendar.getInstance();
		// assertDay checks the day number, month, weekday name and Chinese date together.
		assertDay(main, day);
		assertEquals(View.GONE, main.findViewById(R.id.btnToday).getVisibility());
		click(main, R.id.imgNextDay);
		click(main, R.id.imgNextDay);
		day.add(Calendar.DATE, 2);
		assertDay(main, day);
		click(main, R.id.imgPreDay);
		day.add(Calendar.DATE, -1);
		assertDay(main, day);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnToday).getVisibility());
		click(main, R.id.btnToday);
		assertDay(main, Calendar.getInstance());
		assertTrue(text(main, R.id.nowTime).matches("\\d\\d:\\d\\d:\\d\\d"));

		mode(main, R.id.btnViewWeek);
		// A null lookup shows the day page's views were taken out of the hierarchy, not just
		// hidden.
		assertNull(main.findViewById(R.id.dateDay));
		day = Calendar.getInstance();
		// The header's week number is expected under Monday-first counting; with Sunday first, a
		// Sunday would count in the next week.
		day.setFirstDayOfWeek(Calendar.MONDAY);
		assertEquals(month(main, day) + main.getString(R.string.which_week, day.get(Calendar.WEEK_OF_YEAR)),
				text(main, R.id.calendarDate));
		// Previous week first steps back from the week that opened; next week then steps a week at a
		// time into the second week of next year, and previous week goes back across the new year.
		int year = day.get(Calendar.YEAR);
		int step = -7;
		// Moves day back to the Monday of this week, e.g. Wednesday (4) steps back (4+5)%7 = 2
		// days, matching the strip's first cell.
		day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		// The first press goes back a week and flips step to +7. The loop then runs forward until
		// day is a Monday of next year later than the 7th, where step flips to -7. It then runs
		// back until day's year is this year again, and ends there.
		for (int press = 0; press == 0 || step > 0 || day.get(Calendar.YEAR) > year; press++) {
			click(main, step > 0 ? R.id.imgNextMonth : R.id.imgPreMonth);
			day.add(Calendar.DATE, step);
			// The strip's first cell holds the week's Monday.
			Calendar first = all(main.findViewById(R.id.weekCalendarView), WeekDayWidgetDayCell.class).get(0).getDate();
			// %tF prints the date alone, so the time of day in either Calendar does not matter.
			assertEquals(String.format("%tF", day), String.format("%tF", first));
			assertEquals(month(main, day) + main.getString(R.string.which_week, day.get(Calendar.WEEK_OF_YEAR)),
					text(main, R.id.calendarDate));
			if (press == 0 || (day.get(Calendar.YEAR) > year && day.get(Calendar.DAY_OF_MONTH) > 7)) {
				step = -step;
			}
		}
		// Tapping the strip's last cell, next week's first day, moves a week forward across the new year,
		// and the page hears the day tapped.
		click(main, R.id.imgPreMonth);
		// After the loop day is this year's last strip Monday; one more press back leaves two
		// forward taps that end in next year.
		day.add(Calendar.DATE, -7);
		WeekCalendarView week = (WeekCalendarView) main.findViewById(R.id.weekCalendarView);
		// The page's own callback is private; reading it lets the proxy below wrap it.
		Field field = WeekCalendarView.class.getDeclaredField("mCalendarCallback");
		field.setAccessible(true);
		Object page = field.get(week);
		List<String> heard = new ArrayList<String>();
		week.setCalendarCallback((CalendarFragment.CalendarCallback) Proxy.newProxyInstance(page.getClass().getClassLoader(),
				new Class<?>[] { CalendarFragment.CalendarCallback.class }, (proxy, method, args) -> {
					if (method.getName().equals("changeSelected")) {
						CalendarFragment.CalendarDate date = (CalendarFragment.CalendarDate) args[0];
						// Builds the date with getMonth as GregorianCalendar's zero-based month,
						// so it compares with day's %tF text.
						heard.add(String.format("%tF", new GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth())));
					}
					// Every call, recorded or not, still reaches the page, so the strip keeps
					// moving as it would without the proxy.
					return method.invoke(page, args);
				}));
		for (int taps = 0; taps < 2; taps++) {
			tap(all(week, WeekDayWidgetDayCell.class).get(7));
			day.add(Calendar.DATE, 7);
			Calendar first = all(week, WeekDayWidgetDayCell.class).get(0).getDate();
			assertEquals(String.format("%tF", day), String.format("%tF", first));
			// Each tap must bring exactly one changeSelected, in order, so heard's index follows
			// the tap count.
			assertEquals(String.format("%tF", day), heard.get(taps));
		}
		mode(main, R.id.btnViewMonth);
		// A null lookup shows the week strip left the hierarchy with the switch to month mode.
		assertNull(main.findViewById(R.id.weekCalendarView));
		assertEquals(month(main, Calendar.getInstance()), text(main, R.id.calendarDate));
	}

	private static void assertDay(Activity main, Calendar day) {
		assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), text(main, R.id.dateDay));
		assertEquals(month(main, day), text(main, R.id.dateYearMonth));
		String[] weekDays = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
		// Looks the weekday string up by resource name; DAY_OF_WEEK runs 1 for Sunday to 7, hence
		// the -1 into the array.
		int name = main.getResources().getIdentifier(weekDays[day.get(Calendar.DAY_OF_WEEK) - 1], "string", main.getPackageName());
		assertEquals(main.getString(name), text(main, R.id.dateWeek));
		// getChinaDate also takes a 1-based month; its array fills the format's arguments in
		// order.
		Object[] china = CalendarUtils.getInstance(main).getChinaDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
				day.get(Calendar.DAY_OF_MONTH));
		assertEquals(main.getString(R.string.chinese_today_format, china), text(main, R.id.dateChina));
	}

	/**
	 * Finds the calendar fragment among the activity's fragments and returns its timeLine list;
	 * failing with an AssertionError when it is absent keeps later steps off a null.
	 */
	static ListView timeline(Activity main) {
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof CalendarFragment) {
				return (ListView) fragment.getView().findViewById(R.id.timeLine);
			}
		}
		throw new AssertionError("no calendar page");
	}

	@Test
	public void recordAddedFromTheCircleMenuMarksItsDayAndJoinsTheTimeline() {
		Activity main = AppHost.launch();
		Calendar day = Calendar.getInstance();
		// No records-dot before the record is added, so the later check proves the new record drew
		// it.
		assertFalse(drawn(cell(main, day)).contains("ic_point_has_records"));
		// The first tap selects the day; the second, on the selected cell, opens the circle menu.
		tap(cell(main, day));
		tap(cell(main, day));
		View menu = RecordsSteps.popup();
		menu.findViewById(R.id.btnMenuMeeting).performClick();
		Activity editor = AppHost.follow(main);
		assertTrue(editor instanceof OtherEventEditorActivity);
		RecordsSteps.type(editor, R.id.editName, "周会");
		editor.findViewById(R.id.btnOK).performClick();
		// OK must finish the editor; the idle after it lets the page reload before the checks.
		assertTrue(editor.isFinishing());
		AppHost.idle();

		String marked = drawn(cell(main, day));
		// Today's cell takes the today variant of the records dot plus the type's cell icon.
		assertTrue(marked, marked.contains("drawable/ic_point_has_records_today")
				&& marked.contains("drawable/calendar_cell_huiyi"));
		ListView timeline = timeline(main);
		// Position 0 is the placeholder row, so a real record is found at 1 or later.
		assertTrue(RecordsSteps.row(timeline, "周会") > 0);
	}

	@Test
	public void menuKeyAndPlaceholderOpenTheTypeGridAndSelectedWeekCellTheCircleMenu() {
		Activity main = AppHost.launch();
		Activity editor = RecordsSteps.newRecord(main, main.getString(R.string.huiyi_label));
		assertTrue(editor instanceof OtherEventEditorActivity);
		// The editor is opened with the record type in the intent's data URI.
		assertEquals("lorretor://huiyi", editor.getIntent().getDataString());

		ListView timeline = timeline(main);
		// Clicking the placeholder at position 0 opens the type grid popup instead of a record.
		timeline.performItemClick(null, 0, timeline.getAdapter().getItemId(0));
		AppHost.idle();
		AdapterView<?> grid = (AdapterView<?>) RecordsSteps.popup().findViewById(R.id.gridView);
		assertTrue(grid.isShown());
		grid.performItemClick(null, RecordsSteps.typeCell(grid, main.getString(R.string.riji_label)), 0);
		assertTrue(AppHost.follow(main) instanceof NoteEditorActivity);

		mode(main, R.id.btnViewWeek);
		Calendar day = Calendar.getInstance();
		WeekDayWidgetDayCell cell = null;
		for (WeekDayWidgetDayCell each : all(main.findViewById(R.id.weekCalendarView), WeekDayWidgetDayCell.class)) {
			// Only cells of the shown week can match, whatever else the strip holds.
			if (each.isActiveWeek() && each.getDay() == day.get(Calendar.DAY_OF_MONTH)) {
				cell = each;
			}
		}
		tap(cell);
		tap(cell);
		View menu = RecordsSteps.popup();
		ViewGroup ring = (ViewGroup) menu.findViewById(R.id.circleLayout);
		Set<Object> types = new HashSet<Object>();
		View close = menu.findViewById(R.id.btnMenuClose);
		for (int i = 0; i < ring.getChildCount(); i++) {
			View button = ring.getChildAt(i);
			types.add(button.getTag());
			// On a ring round the close button.
			double dx = button.getLeft() + button.getWidth() / 2 - (close.getLeft() + close.getWidth() / 2);
			double dy = button.getTop() + button.getHeight() / 2 - (close.getTop() + close.getHeight() / 2);
			// Every button sits a third of the ring's width from the close button's centre.
			assertEquals(ring.getWidth() / 3.0, Math.hypot(dx, dy), 2);
		}
		assertEquals(new HashSet<Object>(Arrays.asList("riji", "shengri", "huiyi", "chuchai", "jinian", "daojishi", "beiwang")), types);
		menu.findViewById(R.id.btnMenuNote).performClick();
		editor = AppHost.follow(main);
		assertTrue(editor instanceof NoteEditorActivity);
		Calendar date = (Calendar) editor.getIntent().getSerializableExtra("date");
		// Only the day of the year is compared; the year of the passed date is not checked.
		assertEquals(day.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void eventsAndNotesPagesListTheirRecordsTwentyAPageNewestFirst() {
		Activity main = AppHost.launch();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 21; i++) {
			// Records a minute apart, so index 0 is newest and titles come back in index order.
			insert(CalendarColumn.Events.CONTENT_URI, "huiyi", "会议" + i, now - i * 60000L);
			insert(CalendarColumn.Notes.CONTENT_URI, "riji", "日记" + i, now - i * 60000L);
		}
		for (int page = 1; page <= 2; page++) {
			String title = page == 1 ? "会议" : "日记";
			ListView list = RecordsSteps.timeline(main, page);
			// 21 rows: the placeholder plus a first page of 20 records.
			assertEquals(21, list.getCount());
			for (int i = 1; i <= 20; i++) {
				assertEquals(title + (i - 1), ((BaseData) list.getItemAtPosition(i)).getTitle());
			}
			// Stopping at the last row asks for the next page.
			list.setSelection(20);
			AppHost.idle();
			assertEquals(20, list.getLastVisiblePosition());
			AbsListView.OnScrollListener pager = null;
			for (Fragment fragment : main.getFragmentManager().getFragments()) {
				if (fragment.getView() != null && fragment.getView().findViewById(R.id.timeLine) == list) {
					// The fragment owning the list is its scroll listener, so idle scroll states
					// can be sent to it directly.
					pager = (AbsListView.OnScrollListener) fragment;
				}
			}
			pager.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Stopping there again before that page arrives asks for no further page.
			pager.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Only the one remaining record arrives; a second request would have added it again
			// and made 23 rows.
			AppHost.idle();
			assertEquals(22, list.getCount());
			assertEquals(title + 20, ((BaseData) list.getItemAtPosition(21)).getTitle());
		}
	}

	/** A countdown and a birthday kept without a name or a stored time still get their rows. */
	@Test
	public void untitledCountdownAndBirthdayWithoutTimeGetTheirRows() {
		Activity main = AppHost.launch();
		ContentValues values = new ContentValues();
		// data2 is set to empty text for each type, so the rows have no stored time.
		values.put("data2", "");
		for (String type : new String[] { "daojishi", "shengri" }) {
			insert(CalendarColumn.Events.CONTENT_URI, type, null, System.currentTimeMillis());
			main.getContentResolver().update(CalendarColumn.Events.CONTENT_URI, values, "type = ?", new String[] { type });
		}
		ListView list = RecordsSteps.timeline(main, 1);
		// The untitled countdown shows the past label with an empty name.
		assertTrue(RecordsSteps.row(list, main.getString(R.string.countdown_past_label, "")) > 0);
		assertTrue(RecordsSteps.row(list, "是的生日") > 0);
	}

	@Test
	public void loadScrollsTheTimelineToTodaysFirstRecord() {
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		for (int i = 0; i < 20; i++) {
			// Inserted before launch so the first load sees them; all fall earlier on today,
			// newest at noon.
			insert(CalendarColumn.Events.CONTENT_URI, "huiyi", "会议" + i, noon.getTimeInMillis() - i * 60000L);
		}
		Activity main = AppHost.launch();
		settle();
		ListView timeline = timeline(main);
		assertEquals("会议0", ((BaseData) timeline.getItemAtPosition(1)).getTitle());
		// The list opens scrolled past the placeholder to today's first record.
		assertEquals(1, timeline.getFirstVisiblePosition());
	}

	@Test
	public void homeAnimationPlaysOnceOnTheFirstLoadWhenANextAlarmIsStored() {
		EventData next = new EventData();
		next.setTitle("周会");
		next.setType("huiyi");
		next.setAnimation(LorretorAnimations.Huiyi_Animation_Key);
		// The stored next alarm carries an animation key; saving it before launch is what the
		// first load picks up.
		DBUtils.saveEventData(AppHost.app(), next);
		Activity main = AppHost.launch();
		settle();
		PopupWindow shown = shadowOf(AppHost.app()).getLatestPopupWindow();
		assertTrue(shown.isShowing());
		assertTrue(shown.getContentView().findViewById(R.id.animation) instanceof AnimationView);

		insert(CalendarColumn.Events.CONTENT_URI, "huiyi", "周会", System.currentTimeMillis());
		settle();
		assertTrue(RecordsSteps.row(timeline(main), "周会") > 0);
		// A reload after the first load shows no new popup, so the latest popup is still the first
		// one.
		assertSame(shown, shadowOf(AppHost.app()).getLatestPopupWindow());
	}
}
