/*
 * Drives WheelView with synthetic touch events on a measured wheel 200 pixels wide and checks
 * which item it settles on. It then drives WheelMain over the time_picker layout and checks the
 * dates it builds. Every wheel reports to one listener that records each new value in mChanges, so
 * the last entry is the wheel's final item.
 */
package net.lorretor.calendar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lorretor.calendar.AppRunner;
import net.lorretor.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The date and time wheels: dragging and flinging a wheel, and the dates WheelMain makes of them.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WheelTest {

	/**
	 * Each test instance gets its own activity, which gives the context and the layout inflater.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> mChanges = new ArrayList<Integer>();

	/**
	 * Each item's text is its index, so item n shows n. The width is exact and the height is left
	 * open, so the wheel picks its own height, and layout then places it at that size.
	 */
	private WheelView wheel(final int count, boolean cyclic) {
		WheelView wheel = new WheelView(mActivity);
		wheel.setAdapter(new WheelAdapter() {
			public int getItemsCount() {
				return count;
			}

			public String getItem(int index) {
				return String.valueOf(index);
			}

			public int getMaximumLength() {
				return 2;
			}
		});
		wheel.setCyclic(cyclic);
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mChanges.add(newValue);
			}
		});
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		wheel.layout(0, 0, 200, wheel.getMeasuredHeight());
		return wheel;
	}

	/** Drags the wheel by dy pixels in steps, taking pause milliseconds between the steps. */
	private void drag(WheelView wheel, float dy, int pause) {
		// Every event shares the down time, as the events of one gesture must.
		long down = SystemClock.uptimeMillis();
		float y = wheel.getHeight() / 2f;
		wheel.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int step = 1; step <= 10; step++) {
			// Moving the main looper clock between moves sets the drag speed: steps of 100 ms are
			// slow, and steps of 5 ms make a fling.
			shadowOf(Looper.getMainLooper()).idleFor(pause, java.util.concurrent.TimeUnit.MILLISECONDS);
			wheel.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100,
					y + dy * step / 10, 0));
		}
		wheel.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y + dy, 0));
		// Five seconds lets any fling and the settling scroll that follows it finish.
		shadowOf(Looper.getMainLooper()).idleFor(5, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void dragAndFlingMoveTheWheelAndItSettlesOnAnItem() {
		WheelView wheel = wheel(30, false);
		// A fifth of the wheel's height is used as the height of one item.
		int item = wheel.getHeight() / 5;
		wheel.setCurrentItem(10);
		// Slowly up by two items and a third: the later items come to the middle.
		drag(wheel, -item * 2.3f, 100);
		// Up by 2.3 items from item 10 settles on the nearest item, 12.
		assertEquals(12, wheel.getCurrentItem());
		// Down by three and two thirds: it settles on the nearest item.
		drag(wheel, item * 3.7f, 100);
		// Down by 3.7 items from 12 rounds to 4 items, giving 8.
		assertEquals(8, wheel.getCurrentItem());
		// A quick swipe up keeps the wheel turning past the drag, but not past the last item.
		drag(wheel, -item * 3f, 5);
		assertTrue(String.valueOf(wheel.getCurrentItem()), wheel.getCurrentItem() > 11);
		// Sixty items overshoots a wheel of 30, and a non-cyclic wheel stops at index 29; the
		// listener's last value agrees.
		drag(wheel, -item * 60f, 10);
		assertEquals(29, wheel.getCurrentItem());
		assertEquals(Integer.valueOf(29), mChanges.get(mChanges.size() - 1));

		// A cyclic wheel goes round from the first item to the last.
		WheelView cyclic = wheel(12, true);
		// Down by 1.1 items from item 0 on a cyclic wheel of 12 wraps round to 11.
		drag(cyclic, item * 1.1f, 100);
		assertEquals(11, cyclic.getCurrentItem());
		cyclic.setCurrentItem(13);
		// Setting 13 on 12 items wraps to 13 mod 12 = 1.
		assertEquals(1, cyclic.getCurrentItem());
	}

	@Test
	public void wheelMainMakesSolarAndLunarDates() {
		View picker = mActivity.getLayoutInflater().inflate(R.layout.time_picker, null);
		WheelMain main = new WheelMain(mActivity, picker, true);
		final List<WheelView> told = new ArrayList<WheelView>();
		main.setChangedListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				told.add(wheel);
			}
		});

		// Hour 24 is 0:00 of the next day; setting the picker tells the listener once.
		main.initDateTimePicker(2024, Calendar.DECEMBER, 31, 24, 30, false);
		assertEquals(1, told.size());
		Calendar expected = Calendar.getInstance();
		expected.clear();
		expected.set(2025, Calendar.JANUARY, 1, 0, 30);
		assertEquals(expected.getTimeInMillis(), main.getTimeMillis());

		// Day 31 of January becomes the last day of February when the month turns.
		main.initDateTimePicker(2024, Calendar.JANUARY, 31, 8, 0, false);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(Calendar.FEBRUARY);
		WheelMain.WheelDate date = main.getDate();
		assertEquals(29, date.getSolar().solarDay);
		assertEquals(2, date.getSolar().solarMonth);
		assertFalse(date.isChina());

		// A lunar date keeps its fields in the Calendar fields; 腊月 of 2024 has 29 days.
		main.initDateTimePicker(2024, 11, 29, 9, 15, true);
		WheelView day = (WheelView) picker.findViewById(R.id.day);
		// One step past day 29 wraps the day wheel to 1 while the month stays 12.
		day.setCurrentItem(day.getCurrentItem() + 1);
		date = main.getDate();
		assertTrue(date.isChina());
		// A lunar pick builds no solar date.
		assertNull(date.getSolar());
		assertEquals(12, date.getLunar().lunarMonth);
		assertEquals(1, date.getLunar().lunarDay);
		assertEquals(9, date.getHourOfDay());
		expected.clear();
		// Expected value: lunar month 12 goes in as Calendar month 11, with day 1, at the chosen
		// 9:15.
		expected.set(2024, 11, 1, 9, 15);
		assertEquals(expected.getTimeInMillis(), main.getTimeMillis());

		// Hiding the year and time wheels changes only their visibility; the millis stay those of
		// the last pick.
		main.setIgnoredYear(true);
		main.setHasSelectTime(false);
		assertEquals(View.GONE, picker.findViewById(R.id.year).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.hour).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.min).getVisibility());
		assertEquals(expected.getTimeInMillis(), main.getTimeMillis());
	}
}
