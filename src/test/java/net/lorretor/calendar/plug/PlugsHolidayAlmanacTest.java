/*
 * Tests the sliding-menu plugs that need no network. The first test moves the holiday plug between
 * the installed and uninstalled groups (found with PlugsSteps.row), then opens it. It checks the
 * order and day counts of the festival list, then adds a festival as an event through
 * OtherEventEditorActivity and reads the row back from the provider. The second test opens the
 * almanac with PlugsSteps.openPlug and queries dates through query.
 */
package net.lorretor.calendar.plug;

import static net.lorretor.calendar.plug.PlugsSteps.row;
import static net.lorretor.calendar.plug.PlugsSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lorretor.calendar.AppHost;
import net.lorretor.calendar.AppRunner;
import net.lorretor.calendar.OtherEventEditorActivity;
import net.lorretor.calendar.R;
import net.lorretor.calendar.provider.CalendarColumn;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The plugs of the sliding menu that need no network: adding and removing them, the holiday plug
 * and the almanac.
 */
@RunWith(AppRunner.class)
public class PlugsHolidayAlmanacTest {

	/**
	 * One day in milliseconds, used for the date range and the days-left bounds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void menuMovesTheHolidayPlugAndItsFestivalBecomesAnEvent() throws Exception {
		Activity main = AppHost.launch();
		main.findViewById(R.id.btnSlide).performClick();
		AppHost.idle();
		LinearLayout installed = (LinearLayout) main.findViewById(R.id.groupInstalledPlugs);
		LinearLayout uninstalled = (LinearLayout) main.findViewById(R.id.groupUnInstalledPlugs);
		// Every plug is listed, none added yet.
		for (int label : new int[] { R.string.almanac_plug_label, R.string.holiday_plug_label,
				R.string.weather_plug_label, R.string.xingzuo_label }) {
			row(uninstalled, main.getString(label));
		}
		View row = row(uninstalled, main.getString(R.string.holiday_plug_label));
		Button button = (Button) row.findViewById(R.id.button1);
		// Add moves the row to the installed group. A second click moves it back and restores the
		// add label.
		button.performClick();
		assertSame(installed, row.getParent());
		button.performClick();
		assertSame(uninstalled, row.getParent());
		assertEquals(main.getString(R.string.add_label), button.getText().toString());
		// While the plug is not added, a row click starts nothing.
		row.performClick();
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		button.performClick();
		// before and after bracket the moment the plug reads the clock, to bound the days-left
		// numbers below.
		long before = System.currentTimeMillis();
		row.performClick();
		Activity plug = AppHost.follow(main);
		long after = System.currentTimeMillis();
		assertTrue(plug instanceof HolidayPlug);

		// Each festival once, nearest first, from today to a (lunar) year on, with the days left.
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(before);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
		LinearLayout days = (LinearLayout) plug.findViewById(R.id.groupDays);
		assertTrue(days.getChildCount() > 30);
		long last = 0;
		for (int i = 0; i < days.getChildCount(); i++) {
			View item = days.getChildAt(i);
			long time = format.parse(text(item, R.id.textDate)).getTime();
			// Dates ascend, none is before today's midnight, and all fall within 386 days. That
			// leaves room for a lunar year of up to 385 days.
			assertTrue(time >= last && time >= today.getTimeInMillis() && time < today.getTimeInMillis() + 386 * DAY);
			int left = Integer.parseInt(text(item, R.id.textDay));
			// Example: a festival at midnight ten days ahead, opened at 09:00 today, gives (time -
			// before) / DAY = 9 whole days. The shown count may not exceed that, nor fall below
			// the same figure taken at after.
			assertTrue(left <= (time - before) / DAY && left >= (time - after) / DAY);
			last = time;
		}
		// January 1 of this year unless it is already past, then next year's. On January 1 itself
		// it is today.
		Calendar newYear = (Calendar) today.clone();
		newYear.set(Calendar.DAY_OF_YEAR, 1);
		if (newYear.before(today)) {
			newYear.add(Calendar.YEAR, 1);
		}
		assertEquals(format.format(newYear.getTime()), text(row(days, plug.getString(R.string.feast_the_new_years_day)), R.id.textDate));

		// Expanding shows the description; "add event" opens the editor filled with the festival.
		View festival = row(days, plug.getString(R.string.feast_the_mid_autumn_festival));
		View description = festival.findViewById(R.id.groupDescription);
		assertEquals(View.GONE, description.getVisibility());
		// Clicking the festival row expands its description.
		festival.findViewById(R.id.groupHoliday).performClick();
		assertEquals(View.VISIBLE, description.getVisibility());
		assertEquals(plug.getString(R.string.feast_the_mid_autumn_festival_description), text(festival, R.id.textDescription));
		festival.findViewById(R.id.btnAddEvent).performClick();
		// The festival goes to the editor as a Serializable extra, written out as Android would.
		Parcel parcel = Parcel.obtain();
		// peek leaves the intent queued, so follow still opens the editor afterwards.
		shadowOf(plug).peekNextStartedActivity().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		HolidayPlug.HolidayData sent = (HolidayPlug.HolidayData) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("data");
		assertEquals("zhongqiu_animation_key", sent.getAnimation());
		Activity editor = AppHost.follow(plug);
		assertTrue(editor instanceof OtherEventEditorActivity);
		assertEquals(plug.getString(R.string.feast_the_mid_autumn_festival), text(editor, R.id.editName));
		// Confirming saves the event and closes the editor.
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());

		Cursor events = AppHost.app().getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null,
				"title = ?", new String[] { plug.getString(R.string.feast_the_mid_autumn_festival) }, null);
		assertTrue(events.moveToFirst());
		// alarmTime is stored in seconds, at midnight of the festival date shown in the list.
		assertEquals(format.parse(text(festival, R.id.textDate)).getTime() / 1000, events.getLong(events.getColumnIndexOrThrow("alarmTime")));
		assertEquals("zhongqiu_animation_key", events.getString(events.getColumnIndexOrThrow("animation")));
		// A festival is saved with type jinian and keeps its zhongqiu animation key.
		assertEquals("jinian", events.getString(events.getColumnIndexOrThrow("type")));
		events.close();
	}

	@Test
	public void almanacShowsTheDayOfTheDatabaseAndNotAvailableElsewhere() {
		Activity almanac = PlugsSteps.openPlug(AppHost.launch(), R.string.almanac_plug_label);
		assertTrue(almanac instanceof AlmanacPlug);
		// 2027-2-6 is a day the almanac database holds.
		query(almanac, "2027", "2", "6");
		assertEquals(almanac.getString(R.string.almanac_yi_label, "祈福 祭祀 结亲 开市 交易"), text(almanac, R.id.textYi));
		assertEquals(almanac.getString(R.string.almanac_ji_label, "服药 求医 栽种 动土 移徙"), text(almanac, R.id.textJi));
		assertEquals("2027-2-6\n农历正月初一\n丁未年 壬寅月 丙辰日\n丙不修灶必见灾殃 辰不哭泣必主重丧", text(almanac, R.id.textMore));

		// A date the database does not hold, and a field left empty, show N/A.
		for (String[] date : new String[][] { { "2000", "1", "1" }, { "2027", "", "6" } }) {
			// Both a year outside the database and an empty month give N/A, and the plug stays
			// open.
			query(almanac, date[0], date[1], date[2]);
			assertEquals(almanac.getString(R.string.almanac_yi_label, "N/A"), text(almanac, R.id.textYi));
			assertEquals("N/A", text(almanac, R.id.textMore));
		}
		assertFalse(almanac.isFinishing());
	}

	private static void query(Activity almanac, String year, String month, String day) {
		((TextView) almanac.findViewById(R.id.editYear)).setText(year);
		((TextView) almanac.findViewById(R.id.editMonth)).setText(month);
		((TextView) almanac.findViewById(R.id.editDay)).setText(day);
		// The result comes from an asynchronous lookup, so the helper idles before the caller
		// reads the texts.
		almanac.findViewById(R.id.btnQuery).performClick();
		AppHost.idle();
	}
}
