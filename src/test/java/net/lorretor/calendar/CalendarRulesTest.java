/*
 * Robolectric tests of the rules under the calendar page: holiday and work-day badges in the month
 * grid, which records the shown month loads and marks, how timeline rows count down and name
 * birthdays, and the switch that keeps the home animation off. They reuse CalendarSteps for acting
 * and reading what views draw. The row checks build a TimeLineAdapter directly from hand-made
 * EventData rows.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.CalendarSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.view.CalendarView;
import net.lorretor.calendar.view.DateWidgetDayCell;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the calendar page rests on: badges, the shown month's records, timeline rows and the
 * home animation switch.
 */
@RunWith(AppRunner.class)
public class CalendarRulesTest {

	@Test
	public void statutoryHolidaysAndWorkDaysOfTheListedYearsGetTheirBadges() {
		Activity main = AppHost.launch();
		CalendarView month = (CalendarView) main.findViewById(R.id.calendarView);
		Calendar shown = Calendar.getInstance();
		// Pages the month view back directly, without idling per step, until September 2015 is
		// shown; settle then runs what the pages posted.
		while (shown.get(Calendar.YEAR) != 2015 || shown.get(Calendar.MONTH) != Calendar.SEPTEMBER) {
			month.preMonth();
			shown.add(Calendar.MONTH, -1);
		}
		settle();
		Calendar day = Calendar.getInstance();
		// clear() drops the time fields, so each set below only places a date for the cell lookup.
		day.clear();
		day.set(2015, Calendar.SEPTEMBER, 3);
		// Days inside the shown month take the present badge variant; the adjacent month's days
		// take the unpresent one.
		assertTrue(drawn(cell(main, day)).contains("drawable/ic_holiday_present"));
		day.set(2015, Calendar.SEPTEMBER, 6);
		assertTrue(drawn(cell(main, day)).contains("drawable/ic_work_present"));
		// 1 October, a holiday, lies in the next month's part of the grid.
		day.set(2015, Calendar.OCTOBER, 1);
		assertTrue(drawn(cell(main, day)).contains("drawable/ic_holiday_unpresent"));
		day.set(2015, Calendar.SEPTEMBER, 8);
		// (?s) lets .* run across the newlines drawn puts between entries, so any badge drawable
		// anywhere fails the check.
		assertFalse(drawn(cell(main, day)).matches("(?s).*drawable/ic_(holiday|work)_.*"));
	}

	@Test
	public void theShownMonthLoadsItsRecordsMarksTheirDaysAndDrawsTravels() {
		Activity main = AppHost.launch();
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 15);
		next.set(Calendar.HOUR_OF_DAY, 12);
		// The 15th at noon next month stays in next month in any time zone offset of a few hours.
		next.add(Calendar.MONTH, 1);
		insert(CalendarColumn.Events.CONTENT_URI, "huiyi", "下月的会", next.getTimeInMillis());
		insert(CalendarColumn.Events.CONTENT_URI, "huiyi", "今天的会", System.currentTimeMillis());
		// A trip from the 10th to the 12th: data3 holds its end in seconds.
		Calendar trip = (Calendar) next.clone();
		trip.set(Calendar.DAY_OF_MONTH, 12);
		ContentValues values = new ContentValues();
		// Taken while trip is on the 12th, so the end time is the 12th at noon, in seconds.
		values.put("data3", String.valueOf(trip.getTimeInMillis() / 1000));
		trip.set(Calendar.DAY_OF_MONTH, 10);
		insert(CalendarColumn.Events.CONTENT_URI, "chuchai", "出差", trip.getTimeInMillis());
		AppHost.app().getContentResolver().update(CalendarColumn.Events.CONTENT_URI, values, "type = ?",
				new String[] { "chuchai" });
		settle();
		ListView timeline = CalendarPageTest.timeline(main);
		assertTrue(RecordsSteps.row(timeline, "今天的会") > 0);
		// -1 means no such row: the timeline holds only the shown month's records.
		assertEquals(-1, RecordsSteps.row(timeline, "下月的会"));

		click(main, R.id.imgNextMonth);
		settle();
		assertEquals(-1, RecordsSteps.row(timeline, "今天的会"));
		assertTrue(RecordsSteps.row(timeline, "下月的会") > 0);
		// The trailing newline matches the plain dot, not the today variant.
		assertTrue(drawn(cell(main, next)).contains("drawable/ic_point_has_records\n"));
		// Same "line #" plus hex colour format that drawn writes for each drawn line.
		String travel = "line #" + Integer.toHexString(main.getResources().getColor(R.color.Travel_Line_Color));
		for (int day = 9; day <= 13; day++) {
			trip.set(Calendar.DAY_OF_MONTH, day);
			// Only the 10th to the 12th carry the travel line; the 9th and 13th check its ends.
			assertEquals("day " + day, day >= 10 && day <= 12, drawn(cell(main, trip)).contains(travel));
		}

		// A day of the following month, at the grid's end, moves the grid there.
		List<DateWidgetDayCell> cells = all(main.findViewById(R.id.calendarView), DateWidgetDayCell.class);
		// The grid's last cell is a day of the following month, so next moves one month further.
		tap(cells.get(cells.size() - 1));
		next.add(Calendar.MONTH, 1);
		assertEquals(DateFormat.format(main.getString(R.string.calendar_date_format), next).toString(),
				text(main, R.id.calendarDate));
	}

	@Test
	public void timelineRowsCountDownToTheirTimeAndNameTheBirthdayDay() {
		Activity main = AppHost.launch();
		long now = System.currentTimeMillis();
		// 2 days and 1 hour; 3 hours 5 minutes; 10.5 minutes; 5 hours ago.
		long[] offsets = { 2 * 86400000L + 3600000L, 3 * 3600000L + 300000L, 630000L, -5 * 3600000L };
		List<BaseData> rows = new ArrayList<BaseData>();
		for (int i = 0; i < offsets.length; i++) {
			// Only the first row is marked first of its day, which decides date versus time below.
			rows.add(row(i + 1, "daojishi", "考试", now + offsets[i], i == 0));
		}
		rows.add(row(9, "shengri", "王小明", now + 86400000L, false));
		TimeLineAdapter adapter = new TimeLineAdapter(main, "");
		adapter.setAllData(rows);

		// Only the largest non-zero unit's group shows, truncated (10.5 minutes shows 10); a past
		// time shows none.
		String[] shown = { "textDay:2", "textHour:3", "textMinute:10", "" };
		for (int i = 0; i < offsets.length; i++) {
			View view = adapter.getView(i, null, null);
			String groups = "";
			for (int id : new int[] { R.id.textDay, R.id.textHour, R.id.textMinute }) {
				if (((View) view.findViewById(id).getParent()).getVisibility() == View.VISIBLE) {
					groups += main.getResources().getResourceEntryName(id) + ":" + ((TextView) view.findViewById(id)).getText();
				}
			}
			assertEquals(shown[i], groups);
			// The first three rows lie ahead and take the interval label; the past row takes the
			// past label.
			assertEquals(main.getString(i < 3 ? R.string.countdown_interval_label : R.string.countdown_past_label, "考试"),
					((TextView) view.findViewById(R.id.title)).getText().toString());
		}
		// The first row of a day shows the date, the others the time.
		assertEquals(DateFormat.format(main.getString(R.string.today_date_format), now + offsets[0]).toString(),
				((TextView) adapter.getView(0, null, null).findViewById(R.id.time)).getText().toString());
		assertEquals(DateFormat.format("HH:mm", now + offsets[1]).toString(),
				((TextView) adapter.getView(1, null, null).findViewById(R.id.time)).getText().toString());
		// The birthday title takes DateUtils' interval text for the birthday time and the name.
		assertEquals(main.getString(R.string.who_when_birthday_label, DateUtils.getTimeInterval(main, now + 86400000L), "王小明"),
				((TextView) adapter.getView(4, null, null).findViewById(R.id.title)).getText().toString());
	}

	private static BaseData row(long id, String type, String title, long alarm, boolean first) {
		EventData data = new EventData();
		data.setId(id);
		data.setType(type);
		data.setTitle(title);
		data.setTagTime(alarm);
		// tagTime is held in milliseconds, data2 as the same moment in seconds, in text.
		data.setData2(String.valueOf(alarm / 1000));
		data.setIconRes(R.drawable.ic_add);
		data.setFirst(first);
		return data;
	}

	@Test
	public void homeAnimationStaysOffWhenSwitchedOff() {
		EventData next = new EventData();
		next.setAnimation("huiyi_animation_key");
		DBUtils.saveEventData(AppHost.app(), next);
		// The switch is set off before launch, so the first load already sees it.
		Configuration.getInstance(AppHost.app()).setHomeAnimation(false);
		AppHost.launch();
		settle();
		// No popup window was shown at all.
		assertNull(shadowOf(AppHost.app()).getLatestPopupWindow());
	}
}
