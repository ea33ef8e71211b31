/*
 * Drives the launched app through its own views under Robolectric and checks the Chinese calendar
 * text against the app's conversion helpers, not against fixed strings. The header checks format
 * CalendarUtils.getChinaDate through a string resource, first for today and then for the next day
 * in day view. The month test steps the month view to November and captures the last text each day
 * cell draws on a recording canvas. It repeats that capture for each festival region chosen
 * through the Settings popup. The birthday test sets the editor's wheels, flips the lunar box both
 * ways, saves, and reads the next scheduled alarm.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.RecordsSteps.lunarOf;
import static net.lorretor.calendar.RecordsSteps.newRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.view.DateWidgetDayCell;
import net.lorretor.calendar.view.WheelMain;
import net.lorretor.calendar.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The Chinese calendar in the app: the header's Chinese date, what the month cells show, and
 * a lunar birthday in the editor and the reminders.
 */
@RunWith(AppRunner.class)
public class ChineseCalendarTest {

	@Test
	public void headersShowTodaysChineseDate() {
		Activity main = AppHost.launch();
		Calendar day = Calendar.getInstance();
		// The expected text goes through the same formatter and converter the app uses, so only
		// the wiring to the header view is under test.
		assertEquals(chinaDate(main, day), text(main, R.id.chineseTodayDate));

		// The mode buttons sit in the sliding menu, so the menu is opened before day view is
		// picked.
		main.findViewById(R.id.btnSlide).performClick();
		main.findViewById(R.id.btnViewDay).performClick();
		AppHost.idle();
		assertEquals(chinaDate(main, day), text(main, R.id.dateChina));
		main.findViewById(R.id.imgNextDay).performClick();
		// Calendar.add rolls over month and year, so the expected date stays right on a month's
		// last day, for example 31 January becoming 1 February.
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(chinaDate(main, day), text(main, R.id.dateChina));
	}

	private static String chinaDate(Activity main, Calendar day) {
		// Calendar.MONTH is zero-based while getChinaDate takes 1 to 12, so March, held as 2, is
		// passed as 3.
		return main.getString(R.string.chinese_today_format, CalendarUtils.getInstance(main).getChinaDate(
				day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** November: 光棍节 (china), Thanksgiving (the_west, 4th Thursday), solar terms, lunar days. */
	@Test
	public void monthCellsShowFestivalTermOrLunarDayAndFollowTheRegion() {
		Activity main = AppHost.launch();
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// One tap per month from now up to November, for example ten taps from January; in
		// November or December the loop does not run.
		for (int i = month; i < Calendar.NOVEMBER; i++) {
			main.findViewById(R.id.imgNextMonth).performClick();
		}
		// From December a single tap back reaches November of the same year, so the year read
		// above stays valid.
		if (month == Calendar.DECEMBER) {
			main.findViewById(R.id.imgPreMonth).performClick();
		}
		AppHost.idle();
		Calendar thanksgiving = Calendar.getInstance();
		// clear() drops the current time so only year, month and weekday rules decide the date.
		thanksgiving.clear();
		thanksgiving.set(Calendar.YEAR, year);
		thanksgiving.set(Calendar.MONTH, Calendar.NOVEMBER);
		thanksgiving.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		// The fourth Thursday of November; if 1 November is a Thursday, the Thursdays fall on 1,
		// 8, 15 and 22, so thanksgivingDay is 22.
		thanksgiving.set(Calendar.DAY_OF_WEEK_IN_MONTH, 4);
		int thanksgivingDay = thanksgiving.get(Calendar.DAY_OF_MONTH);
		// on 11-11 a lunar festival of the tenth month may come first
		List<String> chinaNovember = Arrays.asList("光棍节", "寒衣节", "下元节");

		Map<Integer, String> cells = novemberCells(main);
		// November has 30 days, and collect skips cells of the months around it, so exactly 30
		// entries means every November cell was read.
		assertEquals(30, cells.size());
		assertTrue(chinaNovember.contains(cells.get(11)));

		// Option index 2 is the region under which day thanksgivingDay must read 感恩节.
		chooseRegion(main, 2);
		cells = novemberCells(main);
		String[] months = main.getResources().getStringArray(R.array.Month_Array);
		String[] lunarDays = main.getResources().getStringArray(R.array.China_Big_Month);
		List<String> terms = new ArrayList<String>();
		for (int d = 1; d <= 30; d++) {
			String shown = cells.get(d);
			if (d == thanksgivingDay) {
				assertEquals("感恩节", shown);
			} else if (shown.equals("立冬") || shown.equals("小雪")) {
				terms.add(d + shown);
			} else {
				// Expected lunar text: on lunar day 1 the cell shows the month name, prefixed 闰 in
				// a leap month; on other days it shows China_Big_Month at lunarDay - 1, so lunar
				// day 15 uses index 14.
				DateUtils.Solar solar = new DateUtils.Solar();
				solar.solarYear = year;
				solar.solarMonth = 11;
				solar.solarDay = d;
				DateUtils.Lunar lunar = DateUtils.SolarToLunar(solar);
				assertEquals(lunar.lunarDay != 1 ? lunarDays[lunar.lunarDay - 1]
						: (lunar.isLeap ? "闰" : "") + months[lunar.lunarMonth - 1], shown);
			}
		}
		// The day of 立冬 moves between years, so 6, 7 or 8 November is accepted; the collected
		// terms go into the failure message.
		assertTrue(terms.toString(), terms.contains("7立冬") || terms.contains("8立冬") || terms.contains("6立冬"));

		// Option index 3 brings day 11 back to the Chinese festivals and drops 感恩节 on Thanksgiving
		// day.
		chooseRegion(main, 3);
		cells = novemberCells(main);
		assertTrue(chinaNovember.contains(cells.get(11)));
		assertFalse("感恩节".equals(cells.get(thanksgivingDay)));
	}

	/** Chooses a festival region in Settings, as a user does, and comes back. */
	private static void chooseRegion(Activity main, int position) {
		// Settings opens from the sliding menu, so the menu is opened first and the new activity
		// is taken with AppHost.follow.
		main.findViewById(R.id.btnSlide).performClick();
		main.findViewById(R.id.groupSettings).performClick();
		Activity settings = AppHost.follow(main);
		settings.findViewById(R.id.groupCountryFeasts).performClick();
		// The feasts row has just opened a popup, and the shadow returns the most recent one the
		// application showed.
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		ViewGroup options = (ViewGroup) popup.getContentView().findViewById(R.id.groupOptions);
		options.getChildAt(position).findViewById(R.id.button).performClick();
		popup.getContentView().findViewById(R.id.btnOk).performClick();
		// Settings is finished and the looper drained so the main screen redraws with the new
		// region before its cells are read.
		settings.finish();
		AppHost.idle();
	}

	/** The lunar text each November cell draws, by day. */
	private static Map<Integer, String> novemberCells(Activity main) {
		Map<Integer, String> cells = new HashMap<Integer, String>();
		collect(main.findViewById(R.id.calendarView), cells);
		return cells;
	}

	private static void collect(View view, Map<Integer, String> cells) {
		if (view instanceof DateWidgetDayCell) {
			DateWidgetDayCell cell = (DateWidgetDayCell) view;
			if (cell.getMonth() == Calendar.NOVEMBER) {
				// The cell is drawn onto an off-screen bitmap of its own size, and the shadow
				// canvas records every text drawn.
				Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
				view.draw(canvas);
				// Only the last recorded text is kept, so any earlier draws such as the day number
				// are ignored.
				ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
				// the day number first, then the lunar text (shade copies and the text itself)
				cells.put(cell.getDay(), shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text);
			}
		} else if (view instanceof ViewGroup) {
			// Depth-first walk over the view tree; day cells themselves are not searched further.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), cells);
			}
		}
	}

	/** A lunar birthday goes lunar and back to the same solar date, and is reminded on that day. */
	@Test
	public void lunarBirthdayConvertsBothWaysAndIsRemindedOnItsSolarDay() {
		Activity main = AppHost.launch();
		// Opens the record editor for the kind labelled R.string.shengri_label.
		Activity editor = newRecord(main, main.getString(R.string.shengri_label));
		((TextView) editor.findViewById(R.id.editName)).setText("李华");
		// Some days ahead, outside a leap month (the wheels have none).
		Calendar birthday = Calendar.getInstance();
		// Starts 20 days ahead and steps one day at a time until lunarOf reports a non-leap month.
		birthday.add(Calendar.DAY_OF_MONTH, 20);
		while (lunarOf(birthday).isLeap) {
			birthday.add(Calendar.DAY_OF_MONTH, 1);
		}
		View picker = editor.findViewById(R.id.timePicker);
		WheelView year = (WheelView) picker.findViewById(R.id.year);
		WheelView month = (WheelView) picker.findViewById(R.id.month);
		WheelView day = (WheelView) picker.findViewById(R.id.day);
		// Wheel indexes are offsets: year minus WheelMain.START_YEAR, month zero-based like
		// Calendar.MONTH, day minus one. For 15 March of START_YEAR + 10 they are 10, 2 and 14.
		year.setCurrentItem(birthday.get(Calendar.YEAR) - WheelMain.START_YEAR);
		month.setCurrentItem(birthday.get(Calendar.MONTH));
		day.setCurrentItem(birthday.get(Calendar.DAY_OF_MONTH) - 1);

		CheckBox china = (CheckBox) editor.findViewById(R.id.chinaCalendar);
		// Checking the box must turn the wheels into the lunar date, read back as year, 1-based
		// month and 1-based day.
		china.setChecked(true);
		DateUtils.Lunar lunar = lunarOf(birthday);
		assertEquals(lunar.lunarYear, WheelMain.START_YEAR + year.getCurrentItem());
		assertEquals(lunar.lunarMonth, month.getCurrentItem() + 1);
		assertEquals(lunar.lunarDay, day.getCurrentItem() + 1);
		// Unchecking must give back the exact solar date, so the two conversions must undo each
		// other.
		china.setChecked(false);
		assertEquals(birthday.get(Calendar.YEAR), WheelMain.START_YEAR + year.getCurrentItem());
		assertEquals(birthday.get(Calendar.MONTH), month.getCurrentItem());
		assertEquals(birthday.get(Calendar.DAY_OF_MONTH), day.getCurrentItem() + 1);
		// Checked again so the record is saved as a lunar birthday.
		china.setChecked(true);

		// silent reminder, on time
		RecordsSteps.pickOption(editor, R.id.groupRemindRing, 0);
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());

		// Pending services run before the alarm manager is read.
		AppHost.runServices();
		AlarmManager alarmManager = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// The earliest pending alarm must fall on the birthday's solar day; only YEAR and
		// DAY_OF_YEAR are compared, so its time of day is free.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertNotNull(alarm);
		Calendar reminded = Calendar.getInstance();
		reminded.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(birthday.get(Calendar.YEAR), reminded.get(Calendar.YEAR));
		assertEquals(birthday.get(Calendar.DAY_OF_YEAR), reminded.get(Calendar.DAY_OF_YEAR));
	}
}
