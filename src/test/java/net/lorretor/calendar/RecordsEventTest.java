/*
 * Drives the event editors end to end through the UI, then checks the stored rows of
 * CalendarColumn.Events through the content resolver. Helpers from RecordsSteps open an editor by
 * its kind label, type text, pick popup options and find list rows by text. setWheels here sets a
 * picker's solar date wheels. The tests cover a contact's lunar birthday and its countdown label,
 * the travel end-after-start rule with the stored all-day bounds, and the remind options of other
 * kinds with a ticking countdown. They also cover the default ring mode, editors opened by a bare
 * insert URI, and editing and removing from the view screen and the long-press menu.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.RecordsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.util.ImageUtils;
import net.lorretor.calendar.view.WheelMain;
import net.lorretor.calendar.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Birthdays, travels and the other kinds of event: saved from their editors, listed, opened,
 * edited and removed.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsEventTest {

	/** The contacts: one person, without photo. */
	public static class Contacts extends AppHost.QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has _ID and DISPLAY_NAME columns. It stays empty for paths ending in
			// "photo", so no photo is found, and otherwise holds one row, id 5, which matches the
			// contact URI returned to the editor below.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME });
			if (!uri.getPath().endsWith("photo")) {
				cursor.addRow(new Object[] { 5L, "王小明" });
			}
			return cursor;
		}
	}

	/** Sets the solar date wheels of a picker as a user leaves them. */
	static void setWheels(Activity editor, int pickerId, Calendar date) {
		// Same offsets as the editor wheels: year minus WheelMain.START_YEAR, zero-based month,
		// and day minus one.
		View picker = editor.findViewById(pickerId);
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(date.get(Calendar.YEAR) - WheelMain.START_YEAR);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(date.get(Calendar.MONTH));
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(date.get(Calendar.DAY_OF_MONTH) - 1);
	}

	@Test
	public void lunarBirthdayOfAContactCountsDownAndShowsTheLunarDate() {
		Activity main = AppHost.launch();
		Activity editor = newRecord(main, main.getString(R.string.shengri_label));
		assertTrue(editor instanceof BirthdayEventEditorActivity);

		// The fake provider is registered under the contacts authority before the button is
		// clicked, so the editor's lookup of the returned URI finds 王小明.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		editor.findViewById(R.id.btnContacts).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		// The editor must ask to pick from Contacts.CONTENT_URI; the test answers with RESULT_OK
		// and the URI of contact 5.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
		AppHost.idle();
		assertEquals("王小明", ((TextView) editor.findViewById(R.id.editName)).getText().toString());

		// Some days ahead, on a lunar day every month has and outside a leap month.
		int days = 10;
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.DATE, days);
		DateUtils.Lunar lunar = lunarOf(birthday);
		// Steps forward past leap months and past lunar days 29 and 30, while days keeps the
		// offset the list label must show. If day 10 is lunar 29, days ends at 12, on the next
		// month's lunar day 1.
		while (lunar.isLeap || lunar.lunarDay > 28) {
			birthday.add(Calendar.DATE, 1);
			days++;
			lunar = lunarOf(birthday);
		}
		setWheels(editor, R.id.timePicker, birthday);
		((CheckBox) editor.findViewById(R.id.chinaCalendar)).setChecked(true);
		String[] months = editor.getResources().getStringArray(R.array.Month_Array);
		String[] lunarDays = editor.getResources().getStringArray(R.array.China_Big_Month);
		// Lunar month name plus lunar day name; lunar month 3 day 5 gives months[2] +
		// lunarDays[4].
		String lunarText = months[lunar.lunarMonth - 1] + lunarDays[lunar.lunarDay - 1];
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());

		ListView events = timeline(main, 1);
		// The row is found by its full label, built from after_day_label with days and the
		// contact's name.
		int row = row(events, editor.getString(R.string.who_when_birthday_label,
				editor.getString(R.string.after_day_label, days), "王小明"));
		assertTrue(row > 0);
		events.performItemClick(null, row, events.getAdapter().getItemId(row));
		Activity view = AppHost.follow(main);
		assertTrue(view instanceof ViewBirthdayActivity);
		String shown = texts(view.getWindow().getDecorView());
		assertTrue(shown, shown.contains(lunar.lunarYear + "年" + lunarText));

		// Edited from its screen, it opens in lunar mode and keeps its day.
		long tagTime = tagTime(view, "shengri");
		view.findViewById(R.id.imgEdit).performClick();
		editor = AppHost.follow(view);
		assertTrue(((CheckBox) editor.findViewById(R.id.chinaCalendar)).isChecked());
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(tagTime, tagTime(view, "shengri"));
	}

	@Test
	public void allDayTravelMustEndAfterItStarts() {
		Activity main = AppHost.launch();
		Activity editor = newRecord(main, main.getString(R.string.chuchai_label));
		assertTrue(editor instanceof TravelEventEditorActivity);
		type(editor, R.id.editName, "去上海出差");
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 3);
		setWheels(editor, R.id.startTimePicker, start);
		((CheckBox) editor.findViewById(R.id.startAllDay)).setChecked(true);
		editor.findViewById(R.id.groupEndTime).performClick();
		((CheckBox) editor.findViewById(R.id.endAllDay)).setChecked(true);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DATE, -1);
		setWheels(editor, R.id.endTimePicker, end);
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(ShadowToast.showedToast(editor.getString(R.string.travel_time_error)));
		assertFalse(editor.isFinishing());

		// The end is moved to two days after the start, which the save accepts.
		end.add(Calendar.DATE, 3);
		setWheels(editor, R.id.endTimePicker, end);
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());
		Cursor row = editor.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "type = ?",
				new String[] { "chuchai" }, null);
		assertTrue(row.moveToFirst());
		// Expected bounds are 00:00:00 of the start day and 23:59:00 of the end day. Leftover
		// milliseconds from getInstance are dropped by the division into seconds.
		start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), 0, 0, 0);
		end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE), 23, 59, 0);
		assertEquals(start.getTimeInMillis() / 1000, row.getLong(row.getColumnIndexOrThrow("alarmTime")));
		assertEquals(end.getTimeInMillis() / 1000, row.getLong(row.getColumnIndexOrThrow("data3")));
		// data1 and data2 both hold "1" after both all-day boxes were checked.
		assertEquals("1", row.getString(row.getColumnIndexOrThrow("data1")));
		assertEquals("1", row.getString(row.getColumnIndexOrThrow("data2")));
	}

	@Test
	public void otherKindsSaveTheirRemindOptionsAndACountdownTicks() {
		Activity main = AppHost.launch();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, 5);
		for (int label : new int[] { R.string.huiyi_label, R.string.jinian_label, R.string.beiwang_label,
				R.string.daojishi_label }) {
			String name = main.getString(label);
			Activity editor = newRecord(main, name);
			assertTrue(editor instanceof OtherEventEditorActivity);
			editor.findViewById(R.id.btnOK).performClick();
			// Saving with an empty name must set the empty_label error on the name field and keep
			// the editor open.
			assertEquals(editor.getString(R.string.empty_label),
					((TextView) editor.findViewById(R.id.editName)).getError().toString());
			assertFalse(editor.isFinishing());
			type(editor, R.id.editName, name + "的事");
			setWheels(editor, R.id.timePicker, when);
			// Option indexes 3, 2 and 3 must be stored as alarmPeriod 10, repeatPeriod every_week
			// and remindMode vibration.
			pickOption(editor, R.id.groupRemindTime, 3);
			pickOption(editor, R.id.groupRemindRepeat, 2);
			pickOption(editor, R.id.groupRemindRing, 3);
			editor.findViewById(R.id.btnOK).performClick();
			assertTrue(name, editor.isFinishing());
			Cursor row = editor.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "title = ?",
					new String[] { name + "的事" }, null);
			assertTrue(row.moveToFirst());
			assertEquals(10, row.getInt(row.getColumnIndexOrThrow("alarmPeriod")));
			assertEquals("every_week", row.getString(row.getColumnIndexOrThrow("repeatPeriod")));
			assertEquals("vibration", row.getString(row.getColumnIndexOrThrow("remindMode")));
			assertEquals(editor.getString(R.string.remind_time_10_minutes_ago),
					row.getString(row.getColumnIndexOrThrow("alarmPeriodLabel")));
		}

		ListView events = timeline(main, 1);
		int row = row(events, main.getString(R.string.daojishi_label) + "的事");
		events.performItemClick(null, row, events.getAdapter().getItemId(row));
		Activity countdown = AppHost.follow(main);
		assertTrue(countdown instanceof ViewCountDownActivity);
		// The days left show in digit pictures, redrawn every second.
		Cursor event = main.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "type = ?",
				new String[] { "daojishi" }, null);
		event.moveToFirst();
		// Whole days left, truncated: an alarm 4.9 days away gives 4.
		long days = (event.getLong(event.getColumnIndexOrThrow("alarmTime")) * 1000 - System.currentTimeMillis())
				/ (24 * 3600 * 1000L);
		ViewGroup daysLeft = (ViewGroup) countdown.findViewById(R.id.groupDay);
		// Exactly one digit picture is expected, NUMBER_ICONS at the day count, compared by
		// constant state.
		assertEquals(Arrays.asList(main.getResources().getDrawable(ImageUtils.NUMBER_ICONS[(int) days]).getConstantState()),
				digits(daysLeft));
		View shown = daysLeft.getChildAt(0);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// After one second of looper time the first child is a different view, showing the
		// countdown rebuilt its digits.
		assertNotSame(shown, daysLeft.getChildAt(0));
	}

	@Test
	public void timeAndRepeatPicksLeaveTheRingRowToItsDefault() {
		Activity main = AppHost.launch();
		String[] types = { "shengri", "chuchai", "huiyi" };
		int[] labels = { R.string.shengri_label, R.string.chuchai_label, R.string.huiyi_label };
		for (int i = 0; i < types.length; i++) {
			Activity editor = newRecord(main, main.getString(labels[i]));
			type(editor, R.id.editName, "提醒" + i);
			pickOption(editor, R.id.groupRemindTime, 3);
			pickOption(editor, R.id.groupRemindRepeat, 2);
			editor.findViewById(R.id.groupRemindRing).performClick();
			// The ring popup is cancelled, so the saved row must keep the ring mode and the
			// ring_label label.
			popup().findViewById(R.id.btnCancel).performClick();
			editor.findViewById(R.id.btnOK).performClick();
			assertTrue(types[i], editor.isFinishing());
			Cursor row = editor.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "type = ?",
					new String[] { types[i] }, null);
			assertTrue(row.moveToFirst());
			assertEquals(types[i], "ring", row.getString(row.getColumnIndexOrThrow("remindMode")));
			assertEquals(editor.getString(R.string.ring_label), row.getString(row.getColumnIndexOrThrow("remindModeLabel")));
		}
	}

	@Test
	public void editorsStartedWithoutATypeStillSave() {
		AppHost.launch();
		for (String type : new String[] { "huiyi", "chuchai", "shengri" }) {
			Activity editor = AppHost.start(new Intent(Intent.ACTION_INSERT, Uri.parse("lorretor://" + type)));
			type(editor, R.id.editName, "无类型的事");
			editor.findViewById(R.id.btnOK).performClick();
			assertTrue(type, editor.isFinishing());
			assertEquals(type, 1, editor.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "type = ?",
					new String[] { type }, null).getCount());
		}
	}

	@Test
	public void eventsAreEditedFromTheirScreenOrTheLongPressMenuAndRemoved() {
		Activity main = AppHost.launch();
		Activity editor = newRecord(main, main.getString(R.string.huiyi_label));
		type(editor, R.id.editName, "周会");
		editor.findViewById(R.id.btnOK).performClick();

		ListView events = timeline(main, 1);
		int row = row(events, "周会");
		events.performItemClick(null, row, events.getAdapter().getItemId(row));
		Activity view = AppHost.follow(main);
		view.findViewById(R.id.imgEdit).performClick();
		editor = AppHost.follow(view);
		assertEquals("周会", ((TextView) editor.findViewById(R.id.editName)).getText().toString());
		type(editor, R.id.editName, "例会");
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());
		AppHost.idle();
		// The view screen must show the new name after the edit without being reopened.
		assertTrue(texts(view.getWindow().getDecorView()).contains("例会"));

		row = row(events, "例会");
		// The long press is made by calling the list's listener with the child at the row's
		// position as the row view.
		events.getOnItemLongClickListener().onItemLongClick(events, events.getChildAt(row), row, 0);
		popup().findViewById(R.id.btnMenuEdit).performClick();
		AppHost.idle();
		editor = AppHost.follow(main);
		type(editor, R.id.editName, "月会");
		editor.findViewById(R.id.btnOK).performClick();
		AppHost.idle();
		row = row(events, "月会");
		assertTrue(row > 0);

		events.getOnItemLongClickListener().onItemLongClick(events, events.getChildAt(row), row, 0);
		popup().findViewById(R.id.btnMenuRemove).performClick();
		// Removal needs the confirming popup's OK. Afterwards row reports -1 for the name and the
		// events table is empty.
		popup().findViewById(R.id.btnOK).performClick();
		AppHost.idle();
		assertEquals(-1, row(events, "月会"));
		assertEquals(0, main.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, null, null, null).getCount());
	}

	/** The digit pictures shown in a group of the countdown. */
	private static List<Object> digits(ViewGroup group) {
		List<Object> digits = new ArrayList<Object>();
		for (int i = 0; i < group.getChildCount(); i++) {
			Drawable digit = ((ImageView) group.getChildAt(i)).getDrawable();
			// ImageViews without a picture are skipped; constant states are compared because each
			// getDrawable may give a new instance.
			if (digit != null) {
				digits.add(digit.getConstantState());
			}
		}
		return digits;
	}

	private static long tagTime(Activity activity, String type) {
		// Reads tagTime from the first row of the given type; the tests here store one record of
		// that type.
		Cursor row = activity.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "type = ?",
				new String[] { type }, null);
		row.moveToFirst();
		return row.getLong(row.getColumnIndexOrThrow("tagTime"));
	}
}
