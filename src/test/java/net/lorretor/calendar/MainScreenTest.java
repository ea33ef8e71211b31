/*
 * Covers the main activity's sliding menu and its tab pager. click performs a click, drains queued
 * main-thread work, then moves the main looper clock on by a second so the menu's slide has ended
 * before any assertion. The menu test checks the menu's visibility and the content's offset, mode
 * buttons disabled while current, a plug moving into the added group and opening, and a
 * three-press BACK sequence. The tab test checks the pager index, the enabled tab buttons and a
 * text found on each page.
 */
package net.lorretor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.lorretor.calendar.plug.AlmanacPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: the sliding menu with the view modes, settings and plugs, BACK, and the tabs.
 */
@RunWith(AppRunner.class)
public class MainScreenTest {

	/**
	 * One ACTION_DOWN event is reused for every press and handed straight to onKeyDown.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void slideButtonOpensMenuOfModesSettingsAndPlugsAndBackClosesIt() {
		Activity main = AppHost.launch();
		SlidingMenu slidingMenu = ((SlidingFragmentActivity) main).getSlidingMenu();
		// The menu lies behind the content.
		View menu = slidingMenu.getChildAt(0);
		View content = slidingMenu.getChildAt(1);
		assertFalse(slidingMenu.isMenuShowing());
		assertNotNull(main.findViewById(R.id.calendarView));

		click(main, R.id.btnSlide);
		assertTrue(slidingMenu.isMenuShowing());
		assertEquals(View.VISIBLE, menu.getVisibility());
		// While the menu is open the content is shifted right; after a mode is picked it returns
		// to 0.
		assertTrue(content.getTranslationX() > 0);
		// Month view is the starting mode, so its button is disabled.
		assertFalse(main.findViewById(R.id.btnViewMonth).isEnabled());

		// A mode closes the menu and shows the calendar page in that mode.
		click(main, R.id.btnViewWeek);
		assertFalse(slidingMenu.isMenuShowing());
		assertNotNull(main.findViewById(R.id.weekCalendarView));
		// Picking week view replaces the month view, so calendarView is no longer found.
		assertNull(main.findViewById(R.id.calendarView));
		assertFalse(main.findViewById(R.id.btnViewWeek).isEnabled());
		assertTrue(main.findViewById(R.id.btnViewMonth).isEnabled());
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(0f, content.getTranslationX(), 0f);
		click(main, R.id.btnSlide);
		click(main, R.id.btnViewDay);
		// Day view is recognised by its timeZone view.
		assertNotNull(main.findViewById(R.id.timeZone));

		// A plug not yet added moves to the added ones and then opens from its row.
		click(main, R.id.btnSlide);
		LinearLayout installed = (LinearLayout) main.findViewById(R.id.groupInstalledPlugs);
		LinearLayout uninstalled = (LinearLayout) main.findViewById(R.id.groupUnInstalledPlugs);
		View row = plugRow(uninstalled, main.getString(R.string.almanac_plug_label));
		// Adding the plug must grow the added group by exactly one row and relabel the row's
		// button uninstall_label.
		int before = installed.getChildCount();
		((Button) row.findViewById(R.id.button1)).performClick();
		assertEquals(before + 1, installed.getChildCount());
		assertEquals(main.getString(R.string.uninstall_label), ((Button) row.findViewById(R.id.button1)).getText().toString());
		// The same row, now added, opens AlmanacPlug when clicked.
		row.performClick();
		assertTrue(AppHost.follow(main) instanceof AlmanacPlug);

		click(main, R.id.groupSettings);
		assertTrue(AppHost.follow(main) instanceof SettingsActivity);

		// BACK first closes the menu, then asks for a second press, which leaves.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertFalse(slidingMenu.isMenuShowing());
		assertFalse(main.isFinishing());
		// The second press shows a toast with R.string.action_settings and keeps the activity;
		// only the third finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(main.getString(R.string.action_settings), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void tabsPageBetweenCalendarEventsAndNotes() {
		Activity main = AppHost.launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// The calendar page is index 0, and its tab button is disabled while it is shown.
		assertEquals(0, pager.getCurrentItem());
		assertFalse(main.findViewById(R.id.btnCalendar).isEnabled());

		click(main, R.id.btnEvents);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(main.findViewById(R.id.btnEvents).isEnabled());
		assertTrue(main.findViewById(R.id.btnCalendar).isEnabled());
		// Each page is identified by its add label, found in the view of that page's fragment.
		assertTrue(shown(main, main.getString(R.string.add_event_label)));

		click(main, R.id.btnNotes);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(shown(main, main.getString(R.string.add_note_label)));

		click(main, R.id.btnCalendar);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(main.findViewById(R.id.btnCalendar).isEnabled());
	}

	private static void click(Activity activity, int id) {
		// The click may post work, so the queue is drained before the clock is moved.
		activity.findViewById(id).performClick();
		AppHost.idle();
		// Lets the menu's slide finish.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private static View plugRow(LinearLayout group, String name) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			// Matches the row's text1 exactly; a missing row fails the test.
			if (name.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no plug row " + name);
	}

	/** Whether a text is on the pager's current page. */
	private static boolean shown(Activity activity, String text) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		// The page is the view of the fragment the adapter gives for the current index.
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT collects views whose text contains the string, so any match counts.
		page.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}
}
