/*
 * Tests reminders end to end, as the host would run them. start() launches the main screen and
 * runs its services, keeping the service in mService; meeting() creates an event through the real
 * editor. awaitAlarm polls the shadow AlarmManager, because the service sets alarms from a reload
 * thread. fire() removes the next scheduled alarm and passes its saved intent to
 * mService.onStartCommand, and overlay() finds the reminder view that the service added to the
 * window manager. The @Before hook reports every media source as 3000 ms long and records each
 * MediaPlayer created, so tests can check the sound state and let a ring run out.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.CalendarSteps.cell;
import static net.lorretor.calendar.CalendarSteps.drawn;
import static net.lorretor.calendar.RecordsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.view.WheelMain;
import net.lorretor.calendar.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Reminders as the host runs them: the service the app starts sets the alarms, and an alarm's
 * intent goes back to the running service when it goes off.
 */
@RunWith(AppRunner.class)
public class RemindAlarmTest {

	/**
	 * One minute in milliseconds, matching AlarmManager trigger times.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * Players are kept in creation order: index 0 is the first ring and index 1 the second.
	 */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Set by start() or by runServices directly; fire and overlay use it, so the service must be
	 * running before either is called.
	 */
	private Service mService;

	@Before
	public void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// A 3000 ms duration with no preparation delay, so idling the looper for 3 seconds
				// lets a ring finish.
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				mPlayers.add(shadow);
			}
		});
	}

	/** A one-off meeting reminded 10 minutes before: rings, shows the overlay and its animation, then is completed. */
	@Test
	public void meetingRingsShowsOverlayAndIsCompleted() {
		Activity main = start();
		// Passing -1 and -1 keeps the editor's default repeat and ring options.
		long id = meeting(main, "项目评审", "带上季度报告", -1, -1);
		ScheduledAlarm alarm = awaitAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// alarmTime is stored in seconds and the trigger is in milliseconds, 10 minutes earlier:
		// an alarmTime of 3600 gives 3,600,000 − 600,000 = 3,000,000.
		assertEquals(column(id, "alarmTime") * 1000 - 10 * MINUTE, alarm.triggerAtTime);

		fire();
		View overlay = overlay();
		String shown = texts(overlay);
		// texts() joins with newlines, so this checks the order too: title, body, then the two
		// button labels.
		assertTrue(shown, shown.contains("项目评审\n带上季度报告\n我知道了\n稍后提醒"));
		assertEquals(1, mPlayers.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, mPlayers.get(0).getState());
		// The default ring mode plays the default ringtone URI.
		assertEquals(DataSource.toDataSource(main, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				mPlayers.get(0).getDataSource());
		// A wake lock is held while the reminder rings.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The meeting animation plays, one frame a draw: people first, the lamp from frame 7.
		View animation = overlay.findViewById(R.id.animation);
		// Each drawn call draws one frame and moves the animation on. Counting the first draw as
		// frame 0, the six draws in the loop make the check after it the eighth draw, frame 7.
		String frame = drawn(animation);
		assertTrue(frame, frame.contains("drawable/huiyi_background") && frame.contains("drawable/huiyi_ren_5")
				&& !frame.contains("drawable/huiyi_deng_"));
		for (int i = 1; i < 7; i++) {
			drawn(animation);
		}
		assertTrue(drawn(animation).contains("drawable/huiyi_deng_1"));

		// A one-off reminder is marked completed once it has rung, and it leaves no alarm behind.
		assertEquals(1, column(id, "completed"));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	/** "Wait a moment" closes the overlay and rings again after Settings' snooze minutes; "I know" closes it. */
	@Test
	public void waitMomentSnoozesAndIKnowCloses() {
		Activity main = start();
		Activity settings = settings(main);
		settings.findViewById(R.id.groupWaitTime).performClick();
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.groupOptions)).getChildAt(2).findViewById(R.id.button)
				.performClick();
		popup.getContentView().findViewById(R.id.btnOk).performClick();
		settings.finish();
		long id = meeting(main, "晨会", "汇报进度", -1, -1);
		awaitAlarm();

		fire();
		// The before and after times bracket the click, so the snooze is checked within that
		// window and does not depend on exact clock reads.
		long before = System.currentTimeMillis();
		overlay().findViewById(R.id.btnCancel).performClick();
		long after = System.currentTimeMillis();
		assertNull(overlay());
		// Closing stops and releases the player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
		ScheduledAlarm snooze = alarms().peekNextScheduledAlarm();
		assertTrue(snooze.triggerAtTime >= before + 15 * MINUTE && snooze.triggerAtTime <= after + 15 * MINUTE);
		// The snooze alarm's intent is another ACTION_REMIND carrying the same event, serialized
		// under "data".
		Intent again = shadowOf(snooze.operation).getSavedIntent();
		assertEquals(RemindService.ACTION_REMIND, again.getAction());
		assertEquals(id, ((EventData) again.getSerializableExtra("data")).getId());

		// The snooze rings with a second player; OK closes it, and a one-off leaves no alarm
		// behind.
		fire();
		assertTrue(texts(overlay()).contains("晨会"));
		overlay().findViewById(R.id.btnOK).performClick();
		assertNull(overlay());
		assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(1).getState());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	/** An every-week meeting in vibration mode vibrates without a sound and moves on a week. */
	@Test
	public void weeklyMeetingVibratesAndMovesOnAWeek() {
		Activity main = start();
		// Repeat option 2 with ring option 3; the assertions expect weekly repetition and
		// vibration.
		long id = meeting(main, "周例会", "", 2, 3);
		long first = awaitAlarm().triggerAtTime;

		fire();
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The vibrator runs for 1000 ms, and no player is created.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertTrue(mPlayers.isEmpty());
		assertTrue(texts(overlay()).contains("周例会"));
		// The next alarm is exactly 7 × 24 × 60 minutes after the first, and the event stays
		// uncompleted.
		assertEquals(first + 7 * 24 * 60 * MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(0, column(id, "completed"));
		// "I know" gives back the wake lock the reminder took.
		overlay().findViewById(R.id.btnOK).performClick();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** An every-day ring whose sound has ended rings again when snoozed, and the snooze keeps the next day's alarm. */
	@Test
	public void dailyRingRingsAgainAfterItsSoundEndedAndSnoozeKeepsTheNextDay() {
		Activity main = start();
		meeting(main, "晨跑", "", 1, -1);
		// The every-day alarm's next time is one day after the first trigger.
		long next = awaitAlarm().triggerAtTime + 24 * 60 * MINUTE;
		fire();
		// Advancing 3 seconds lets the 3000 ms ring complete; the player ends and the wake lock is
		// released without any button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		overlay().findViewById(R.id.btnCancel).performClick();
		// The snooze alarm comes before the next day's alarm.
		assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime < next);
		fire();
		assertEquals(2, mPlayers.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, mPlayers.get(1).getState());
		// Once the snooze has rung with a new player, the next day's alarm is still scheduled.
		assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	/** Edited, a meeting's alarm moves and carries the edited event. */
	@Test
	public void editedMeetingsAlarmCarriesTheEdit() {
		Activity main = start();
		long id = meeting(main, "周会", "", -1, -1);
		long later = awaitAlarm().triggerAtTime + 60 * MINUTE;
		ContentValues values = new ContentValues();
		values.put("title", "改到下午的周会");
		// alarmTime is in seconds, so +3600 is one hour. The edit goes straight through the
		// provider, with no editor, and the service still reschedules.
		values.put("alarmTime", column(id, "alarmTime") + 3600);
		main.getContentResolver().update(ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, id), values, null, null);
		// Waits for an alarm at exactly the new time, then reads the event that its intent
		// carries.
		EventData data = (EventData) shadowOf(awaitAlarm(later).operation).getSavedIntent().getSerializableExtra("data");
		assertEquals("改到下午的周会", data.getTitle());
		assertEquals(later, data.getRealAlarmTime());
	}

	/** A lunar birthday in this lunar year is reminded on that date's solar day. */
	@Test
	public void lunarBirthdayOnItsSolarDay() {
		Activity main = start();
		Activity editor = newRecord(main, main.getString(R.string.shengri_label));
		type(editor, R.id.editName, "奶奶");
		// Switches the date wheels to the lunar calendar, so year, month and day below are lunar
		// items.
		editor.findViewById(R.id.chinaCalendar).performClick();
		WheelView year = (WheelView) editor.findViewById(R.id.year);
		WheelView month = (WheelView) editor.findViewById(R.id.month);
		// The 15th of next lunar month, or of the first month of the next lunar year.
		if (month.getCurrentItem() == 11) {
			year.setCurrentItem(year.getCurrentItem() + 1);
		}
		month.setCurrentItem((month.getCurrentItem() + 1) % 12);
		((WheelView) editor.findViewById(R.id.day)).setCurrentItem(14);
		DateUtils.Lunar lunar = new DateUtils.Lunar();
		// The wheel's year item counts from START_YEAR and its month item from 0, hence + 1.
		lunar.lunarYear = WheelMain.START_YEAR + year.getCurrentItem();
		lunar.lunarMonth = month.getCurrentItem() + 1;
		lunar.lunarDay = 15;
		DateUtils.Solar solar = DateUtils.LunarToSolar(lunar);
		Calendar day = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the expected trigger is the solar day at
		// the wheel's hour and minute in the default time zone.
		day.clear();
		day.set(solar.solarYear, solar.solarMonth - 1, solar.solarDay,
				((WheelView) editor.findViewById(R.id.hour)).getCurrentItem(),
				((WheelView) editor.findViewById(R.id.min)).getCurrentItem());
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());

		assertEquals(day.getTimeInMillis(), awaitAlarm().triggerAtTime);
	}

	/** With reminders off in Settings an every-day meeting still moves on, but nothing rings, wakes or shows. */
	@Test
	public void remindersOffStayQuietButMoveOn() {
		Activity main = start();
		Activity settings = settings(main);
		// Clicking the check box turns reminders off.
		settings.findViewById(R.id.checkRemind).performClick();
		settings.finish();
		// Every-day repeat, with ring option 4.
		meeting(main, "站会", "", 1, 4);
		long first = awaitAlarm().triggerAtTime;

		fire();
		assertNull(overlay());
		assertTrue(mPlayers.isEmpty());
		assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// No wake lock was ever taken.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// The alarm still moves on by one day.
		assertEquals(first + 24 * 60 * MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	/** An event's animation key gives its day's month cell the animation's icon. */
	@Test
	public void meetingIconOnItsMonthCell() {
		Activity main = start();
		Calendar today = Calendar.getInstance();
		// Before the event exists, today's month cell is not drawn with the meeting icon.
		assertFalse(drawn(cell(main, today)).contains("drawable/calendar_cell_huiyi"));
		Activity editor = newRecord(main, main.getString(R.string.huiyi_label));
		type(editor, R.id.editName, "今天的会");
		// The meeting is saved with the editor's default date, and the idle lets the month view
		// redraw.
		editor.findViewById(R.id.btnOK).performClick();
		AppHost.idle();
		assertTrue(drawn(cell(main, today)).contains("drawable/calendar_cell_huiyi"));
	}

	/**
	 * At load, past repeating reminders step on to their next time and a year-less one comes to this
	 * year, all here an hour from now; a past one-off and one without reminder get no alarm.
	 */
	@Test
	public void loadBringsPastRemindersToTheirNextTime() {
		// Only the activity starts here. The rows are inserted before the services run, so the
		// service's first load sees them.
		AppHost.launch();
		Calendar next = Calendar.getInstance();
		next.add(Calendar.HOUR_OF_DAY, 1);
		// The target is an hour from now on a whole minute, with no leftover milliseconds to lose
		// when it is stored in seconds.
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// Each row's time is the target shifted back or forward by amount of field. The repeating
		// rows must step forward by their period to land on the target again: daily three days
		// back, weekly two weeks back, monthly and yearly four years back.
		row("daily", next, Calendar.DAY_OF_YEAR, -3, "every_day", 0, false);
		row("weekly", next, Calendar.DAY_OF_YEAR, -14, "every_week", 0, false);
		row("monthly", next, Calendar.YEAR, -4, "every_month", 0, false);
		row("yearly", next, Calendar.YEAR, -4, "every_year", 0, false);
		// A year-less row four years back must come to this year.
		row("yearless", next, Calendar.YEAR, -4, "none", 0, true);
		// A past one-off, and a future row with alarmPeriod -1, must get no alarm.
		row("past", next, Calendar.DAY_OF_YEAR, -1, "none", 0, false);
		row("silent", next, Calendar.YEAR, 1, "none", -1, false);
		mService = AppHost.runServices();
		awaitAlarm();
		// Idles so that the alarms from the whole load are in place before they are read.
		AppHost.idle();

		List<String> titles = new ArrayList<String>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			EventData data = (EventData) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("data");
			titles.add(data.getTitle());
			// Every alarm must fire exactly at the target; the title names the failing row.
			assertEquals(data.getTitle(), next.getTimeInMillis(), alarm.triggerAtTime);
		}
		// Five alarms: the four repeating rows and the year-less one.
		assertEquals(5, titles.size());
		assertFalse(titles.contains("past") || titles.contains("silent"));
	}

	private static void row(String title, Calendar next, int field, int amount, String repeat, int period,
			boolean yearless) {
		// Cloned so that the shared target is not shifted.
		Calendar time = (Calendar) next.clone();
		time.add(field, amount);
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("type", "huiyi");
		values.put("iconResName", "net.lorretor.calendar:drawable/ic_huiyi_item");
		values.put("iconResType", "drawable");
		// Stored in seconds, as the editor stores it.
		values.put("alarmTime", time.getTimeInMillis() / 1000);
		values.put("tagTime", time.getTimeInMillis() / 1000);
		values.put("isChinaTime", false);
		values.put("ignoredYear", yearless);
		values.put("completed", 0);
		values.put("alarmPeriod", period);
		values.put("repeatPeriod", repeat);
		values.put("remindMode", "mute");
		values.put("animation", "huiyi_animation_key");
		AppHost.app().getContentResolver().insert(CalendarColumn.Events.CONTENT_URI, values);
	}

	private Activity start() {
		// Launches the main screen, then takes the service that the app started, for fire and
		// overlay.
		Activity main = AppHost.launch();
		mService = AppHost.runServices();
		return main;
	}

	private static Activity settings(Activity main) {
		// The settings entry is in the slide menu, which has to be opened first.
		main.findViewById(R.id.btnSlide).performClick();
		main.findViewById(R.id.groupSettings).performClick();
		return AppHost.follow(main);
	}

	/** Makes a meeting a year from now in the editor, reminded 10 minutes before; -1 keeps a default option. */
	private static long meeting(Activity main, String title, String text, int repeat, int mode) {
		Activity editor = newRecord(main, main.getString(R.string.huiyi_label));
		type(editor, R.id.editName, title);
		type(editor, R.id.editText, text);
		WheelView year = (WheelView) editor.findViewById(R.id.year);
		// One year on from the wheel's current year.
		year.setCurrentItem(year.getCurrentItem() + 1);
		// Remind time option 3 is the one reminding 10 minutes before.
		pickOption(editor, R.id.groupRemindTime, 3);
		if (repeat >= 0) {
			pickOption(editor, R.id.groupRemindRepeat, repeat);
		}
		if (mode >= 0) {
			pickOption(editor, R.id.groupRemindRing, mode);
		}
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());
		Cursor cursor = editor.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "title = ?",
				new String[] { title }, null);
		assertTrue(cursor.moveToFirst());
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		cursor.close();
		return id;
	}

	/**
	 * Reads one column of the event row as a long, which also covers the int flags such as
	 * completed.
	 */
	private static long column(long id, String name) {
		Cursor cursor = AppHost.app().getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null,
				"_id = ?", new String[] { String.valueOf(id) }, null);
		assertTrue(cursor.moveToFirst());
		long value = cursor.getLong(cursor.getColumnIndexOrThrow(name));
		cursor.close();
		return value;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ScheduledAlarm awaitAlarm() {
		return awaitAlarm(0);
	}

	/** The next alarm, once the service's reload thread has set it (at the given time, unless 0). */
	private static ScheduledAlarm awaitAlarm(long at) {
		// Up to 250 tries 20 ms apart, about 5 seconds. The main looper is idled each time so
		// posted work runs, and if no alarm appears the test fails.
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper();
			ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
			// An at of 0 accepts any alarm; otherwise only an alarm at exactly that time counts.
			if (alarm != null && (at == 0 || alarm.triggerAtTime == at)) {
				return alarm;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and goes on polling.
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("no alarm was set");
	}

	/** The next alarm goes off: the host hands its intent to the running service. */
	private void fire() {
		// getNextScheduledAlarm removes the alarm it returns, so later peeks see only the alarms
		// set after this one went off.
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		// The saved intent is delivered by calling onStartCommand directly on the kept service,
		// then the looper is idled so its work runs.
		mService.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
		AppHost.idle();
	}

	/** The reminder the service shows over everything, or null. */
	private View overlay() {
		WindowManager wm = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// The reminder view is the window-manager view that contains R.id.animation; if no
			// view has it, the result is null.
			if (view.findViewById(R.id.animation) != null) {
				return view;
			}
		}
		return null;
	}
}
