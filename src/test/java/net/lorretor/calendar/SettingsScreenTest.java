/*
 * Tests the settings screen opened from the sliding menu: its three switches, the festival region
 * popup and the snooze popup. Each choice is checked on screen, through the Configuration
 * singleton and, for the region, through the CalendarUtils festivals. choose clicks a settings
 * row, checks an option in the popup by position, and confirms with btnOk.
 */
package net.lorretor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.util.CalendarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SettingsScreenTest {

	/**
	 * All three boxes start checked. The first test switches them off and then on again.
	 */
	private static final int[] CHECKS = { R.id.checkRemind, R.id.checkHomeAnimation, R.id.checkAutomaticLocate };

	/** The three switches are kept: a new settings screen and the stored configuration show what was chosen. */
	@Test
	public void switchesAreKept() {
		Activity main = AppHost.launch();
		Activity settings = openSettings(main);
		for (int id : CHECKS) {
			// Each click stores its value at once: the configuration is read after finish, with no
			// save step.
			assertTrue(((CheckBox) settings.findViewById(id)).isChecked());
			((CheckBox) settings.findViewById(id)).performClick();
		}
		// With all three off, the textCity row is gone. Once they are back on it is visible.
		assertEquals(View.GONE, settings.findViewById(R.id.textCity).getVisibility());
		settings.finish();

		Configuration config = Configuration.getInstance(main);
		assertFalse(config.canRemind());
		assertFalse(config.showHomeAnimation());
		assertFalse(config.isAutoLocation());
		settings = openSettings(main);
		for (int id : CHECKS) {
			assertFalse(((CheckBox) settings.findViewById(id)).isChecked());
			((CheckBox) settings.findViewById(id)).performClick();
		}
		// The same Configuration instance reflects the later clicks without being fetched again.
		assertTrue(config.canRemind());
		assertTrue(config.showHomeAnimation());
		assertTrue(config.isAutoLocation());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.textCity).getVisibility());
	}

	/** The festival region and the snooze minutes are chosen in popups, kept and shown; the calendar's festivals follow the region. */
	@Test
	public void regionAndSnoozeAreKeptAndShown() {
		Activity main = AppHost.launch();
		Activity settings = openSettings(main);
		TextView country = (TextView) settings.findViewById(R.id.textCountry);
		TextView wait = (TextView) settings.findViewById(R.id.textWaitTime);
		assertEquals("全部节日", country.getText().toString());
		assertEquals("5分钟", wait.getText().toString());
		// Uses the current year, the year whose festivals the calendar computes here.
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		CalendarUtils calendar = CalendarUtils.getInstance(main);
		// With the default "全部节日" region, 圣诞节 is the first all-day entry on December 25.
		assertEquals("圣诞节", calendar.getCalendarData(year, 12, 25).getAllDayData().get(0).mName);

		// Option 3 of the region popup is 中国节日, stored as "china". The change is broadcast as
		// ACTION_FEAST_CHANGED and the festivals follow.
		choose(settings, R.id.groupCountryFeasts, 3);
		assertEquals("中国节日", country.getText().toString());
		Configuration config = Configuration.getInstance(main);
		assertEquals("china", config.getFeastsCountryValue());
		List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
		// Only the newest broadcast is checked.
		assertEquals(SettingsActivity.ACTION_FEAST_CHANGED, sent.get(sent.size() - 1).getAction());
		assertEquals("国庆节", calendar.getCalendarData(year, 10, 1).getAllDayData().get(0).mName);
		assertFalse("圣诞节".equals(calendar.getCalendarData(year, 12, 25).getAllDayData().get(0).mName));

		// Option 2 of the snooze popup is 15 minutes.
		choose(settings, R.id.groupWaitTime, 2);
		assertEquals("15分钟", wait.getText().toString());
		assertEquals(15, config.getWaitMomentValue());

		settings.finish();
		// A fresh screen reads back the stored region and snooze time.
		settings = openSettings(main);
		assertEquals("中国节日", ((TextView) settings.findViewById(R.id.textCountry)).getText().toString());
		assertEquals("15分钟", ((TextView) settings.findViewById(R.id.textWaitTime)).getText().toString());
		// Option 2 of the region popup stores "the_west". Christmas leads December 25 again, and
		// 国庆节 no longer leads October 1.
		choose(settings, R.id.groupCountryFeasts, 2);
		assertEquals("the_west", config.getFeastsCountryValue());
		assertEquals("圣诞节", calendar.getCalendarData(year, 12, 25).getAllDayData().get(0).mName);
		assertFalse("国庆节".equals(calendar.getCalendarData(year, 10, 1).getAllDayData().get(0).mName));
	}

	private static Activity openSettings(Activity main) {
		main.findViewById(R.id.btnSlide).performClick();
		main.findViewById(R.id.groupSettings).performClick();
		return AppHost.follow(main);
	}

	/** Opens the popup of a settings row, checks the option at the position and confirms. */
	private static void choose(Activity settings, int group, int position) {
		// The popup must be showing after the row click and closed after OK. The final idle lets
		// the change reach the calendar before the caller checks it.
		settings.findViewById(group).performClick();
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup options = (ViewGroup) popup.getContentView().findViewById(R.id.groupOptions);
		options.getChildAt(position).findViewById(R.id.button).performClick();
		popup.getContentView().findViewById(R.id.btnOk).performClick();
		assertFalse(popup.isShowing());
		AppHost.idle();
	}
}
