/*
 * Drives search through the app that AppHost launches: the search bar popup on the main screen,
 * the SearchActivity results screen, and the search history table. SearchActivity is started by an
 * ACTION_SEARCH intent whose data host carries the keywords. Rows go straight into the content
 * provider through insert, which fills the same columns for notes and events. openSearchBar has to
 * be called again before each use of the bar, because a search click dismisses the popup.
 * nextSecond spaces searches apart, because history order rests on whole-second times.
 */
package net.lorretor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.provider.CalendarColumn;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SearchTest {

	/** Typing words in the search bar opens the results: notes and events holding them, ten at a time; a tap opens one. */
	@Test
	public void searchListsMatchesTenAtATimeAndOpensOne() {
		Activity main = AppHost.launch();
		ContentResolver resolver = main.getContentResolver();
		// Times are kept in whole seconds. The eleven 日记 notes are one minute apart, so 日记0 is the
		// newest and 日记10 is ten minutes old.
		long now = System.currentTimeMillis() / 1000L;
		// Notes store their text as the editor does (Html.toHtml turns Chinese into &#NNNNN;).
		for (int i = 0; i < 11; i++) {
			// Eleven matching notes plus the matching event give 12 hits: a first page of 10 and a
			// second page of 2.
			insert(resolver, CalendarColumn.Notes.CONTENT_URI, "riji", "日记" + i, "今天去公园散步", now - i * 60);
		}
		// At an hour old this event is older than every note, so it comes last.
		insert(resolver, CalendarColumn.Events.CONTENT_URI, "huiyi", "公园聚会", "带上相机", now - 3600);
		// This note holds no 公园 and must stay out of both counts.
		insert(resolver, CalendarColumn.Notes.CONTENT_URI, "riji", "读书", "在家看书", now);

		PopupWindow bar = openSearchBar(main);
		((EditText) bar.getContentView().findViewById(R.id.inputKeywords)).setText("公园");
		bar.getContentView().findViewById(R.id.btnSearch).performClick();
		// The search closes the bar itself; follow then picks up the activity that main started.
		assertFalse(bar.isShowing());
		SearchActivity search = (SearchActivity) AppHost.follow(main);

		ListView list = (ListView) search.findViewById(R.id.timeLine);
		TextView result = (TextView) search.findViewById(R.id.textSearchResult);
		// The label counts the rows loaded so far: "10" after the first page and "12" after the
		// second.
		assertEquals(search.getString(R.string.search_result_label, "10"), result.getText().toString());
		assertEquals(10, list.getAdapter().getCount());
		// Reaching the end of the list loads the next page.
		list.setSelection(9);
		AppHost.idle();
		// This asks for the second page. The looper is not idled again until both calls are made,
		// so the page is still pending.
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Stopping at the loading row before that page arrives asks for no further page.
		list.setSelection(10);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(10, list.getLastVisiblePosition());
		// Only one page request may result. Otherwise the count after idling would not be exactly
		// 12.
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppHost.idle();
		assertEquals(search.getString(R.string.search_result_label, "12"), result.getText().toString());
		assertEquals(12, list.getAdapter().getCount());

		// 日记0 has the newest time, so it heads the list.
		BaseData first = (BaseData) list.getAdapter().getItem(0);
		assertEquals("日记0", first.getTitle());
		// The null view and id 0 are enough: the click picks the item by its position.
		list.performItemClick(null, 0, 0);
		Activity view = AppHost.follow(search);
		assertTrue(view instanceof ViewNoteActivity);
	}

	/** Each search is kept as a keyword button (wrapping into rows); a tap searches again, clear empties, empty does nothing. */
	@Test
	public void historyKeepsKeywordsThatSearchAgainAndClears() {
		Activity main = AppHost.launch();
		// Five distinct words, one of them containing a space. Each becomes one history button.
		String[] words = { "公园", "会议纪要", "生日蛋糕", "出差", "周末 计划" };
		PopupWindow bar = null;
		for (String word : words) {
			// History is ordered by the real clock's whole seconds.
			nextSecond();
			bar = openSearchBar(main);
			((EditText) bar.getContentView().findViewById(R.id.inputKeywords)).setText(word);
			bar.getContentView().findViewById(R.id.btnSearch).performClick();
			// The keyword goes into the intent's data host exactly as typed.
			assertEquals(word, shadowOf(main).getNextStartedActivity().getData().getHost());
		}
		// The same words again (padded) only refresh their row.
		nextSecond();
		bar = openSearchBar(main);
		((EditText) bar.getContentView().findViewById(R.id.inputKeywords)).setText(" 公园 ");
		bar.getContentView().findViewById(R.id.btnSearch).performClick();
		// Consumes this start, so later getNextStartedActivity calls see only new starts.
		shadowOf(main).getNextStartedActivity();
		AppHost.idle();

		bar = openSearchBar(main);
		View content = bar.getContentView();
		ViewGroup keywords = (ViewGroup) content.findViewById(R.id.allKeywords);
		assertEquals(View.VISIBLE, content.findViewById(R.id.groupKeywords).getVisibility());
		assertEquals(words.length, keywords.getChildCount());
		// History is newest first, so the refreshed 公园 leads.
		assertEquals("公园", ((Button) keywords.getChildAt(0)).getText().toString());
		// In a narrow bar the buttons wrap: each next row starts at the left, below the last.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		keywords.measure(unspecified, unspecified);
		// A width of two first-button widths plus one pixel forces the five buttons to wrap into
		// several rows.
		int width = keywords.getChildAt(0).getMeasuredWidth() * 2 + 1;
		keywords.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), unspecified);
		keywords.layout(0, 0, width, keywords.getMeasuredHeight());
		int rows = 1;
		for (int i = 1; i < keywords.getChildCount(); i++) {
			View child = keywords.getChildAt(i);
			View before = keywords.getChildAt(i - 1);
			// Each button either ends inside the width or starts a new row at the left edge.
			assertTrue(child.getRight() <= width || child.getLeft() == 0);
			if (child.getLeft() == 0) {
				rows++;
				assertTrue(child.getTop() >= before.getBottom());
			} else {
				assertEquals(before.getRight(), child.getLeft());
				assertEquals(before.getTop(), child.getTop());
			}
		}
		assertTrue(rows >= 3);
		// The measured height must cover every row, taken at the first button's height.
		assertTrue(keywords.getMeasuredHeight() >= rows * keywords.getChildAt(0).getMeasuredHeight());

		// Tapping a keyword searches it again and moves it to the front.
		nextSecond();
		// The last button is the oldest entry, 会议纪要. The nextSecond call gives it a later second
		// than the padded search.
		keywords.getChildAt(keywords.getChildCount() - 1).performClick();
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, again.getAction());
		assertEquals("会议纪要", again.getData().getHost());
		AppHost.idle();
		// keywords is the view fetched before this click. After idling it already shows the new
		// order without the bar being reopened.
		assertEquals("会议纪要", ((Button) keywords.getChildAt(0)).getText().toString());
		assertEquals(words.length, keywords.getChildCount());

		// An empty search only closes the bar.
		bar = openSearchBar(main);
		Button search = (Button) bar.getContentView().findViewById(R.id.btnSearch);
		// With empty input the search button shows the cancel label.
		assertEquals(main.getString(R.string.search_cancel_label), search.getText().toString());
		search.performClick();
		assertFalse(bar.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		bar = openSearchBar(main);
		bar.getContentView().findViewById(R.id.btnClearKeywords).performClick();
		AppHost.idle();
		// Clearing removes the buttons, hides their group and deletes every row of the history
		// table.
		assertEquals(0, keywords.getChildCount());
		assertEquals(View.GONE, content.findViewById(R.id.groupKeywords).getVisibility());
		Cursor cursor = main.getContentResolver().query(CalendarColumn.SearchHistory.CONTENT_URI, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	/** The results screen searches again with new words (kept in history), closes on an empty search and refuses a search without words. */
	@Test
	public void resultsScreenSearchesAgainAndRefusesNoWords() {
		Activity main = AppHost.launch();
		ContentResolver resolver = main.getContentResolver();
		long now = System.currentTimeMillis() / 1000L;
		// Three rows match 公园: this note by its title, 例会 by its text, and the untitled event by
		// its text. 周会 matches neither way.
		insert(resolver, CalendarColumn.Notes.CONTENT_URI, "riji", "公园", "晴", now);
		insert(resolver, CalendarColumn.Events.CONTENT_URI, "huiyi", "例会", "讨论公园项目", now);
		insert(resolver, CalendarColumn.Events.CONTENT_URI, "huiyi", "周会", "无", now);
		// The null title makes a row without a title, which the getView loop below must still
		// bind.
		insert(resolver, CalendarColumn.Events.CONTENT_URI, "huiyi", null, "公园旁的空地", now);

		// Opens the results directly, with the keyword as the data host, without going through the
		// bar.
		Activity search = AppHost.start(new Intent(Intent.ACTION_SEARCH, android.net.Uri.parse("lorretorSearch://公园")));
		ListView list = (ListView) search.findViewById(R.id.timeLine);
		assertEquals(3, list.getAdapter().getCount());
		// Every row binds, the one without a title too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.getAdapter().getView(i, null, list);
		}
		EditText input = (EditText) search.findViewById(R.id.inputKeywords);
		input.setText("周会");
		// A search from the results screen replaces the list in place and records the word in
		// history.
		search.findViewById(R.id.btnSearch).performClick();
		AppHost.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("周会", ((BaseData) list.getAdapter().getItem(0)).getTitle());
		Cursor cursor = resolver.query(CalendarColumn.SearchHistory.CONTENT_URI, null, "keywords = ?", new String[] { "周会" }, null);
		assertEquals(1, cursor.getCount());
		cursor.close();

		// imgClear empties the input. A search with that empty input then finishes the screen.
		search.findViewById(R.id.imgClear).performClick();
		assertEquals("", input.getText().toString());
		search.findViewById(R.id.btnSearch).performClick();
		assertTrue(search.isFinishing());

		// A search intent with no host shows the error toast and finishes.
		search = AppHost.start(new Intent(Intent.ACTION_SEARCH, android.net.Uri.parse("lorretorSearch://")));
		assertEquals(search.getString(R.string.happen_error_label), ShadowToast.getTextOfLatestToast());
		assertTrue(search.isFinishing());
	}

	/**
	 * Sleeps to just past the next whole second. At 400 ms past a second it sleeps 1001 - 400 =
	 * 601 ms and wakes 1 ms into the next second. An interrupt becomes an AssertionError, so the
	 * test fails instead of going on with equal timestamps.
	 */
	private static void nextSecond() {
		try {
			Thread.sleep(1001 - System.currentTimeMillis() % 1000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Clicks main's search button and idles so the popup shows. It then returns the latest popup
	 * the application has shown, which is the one this click opened.
	 */
	private static PopupWindow openSearchBar(Activity main) {
		main.findViewById(R.id.btnSearch).performClick();
		AppHost.idle();
		return shadowOf(AppHost.app()).getLatestPopupWindow();
	}

	/**
	 * text is stored as Html.toHtml of the plain text, and description holds the plain text. The
	 * icon name is built from type, for example "riji" gives ic_riji_item. tagTime and addTime
	 * both get the given time.
	 */
	private static void insert(ContentResolver resolver, android.net.Uri uri, String type, String title, String text, long time) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("text", Html.toHtml(new SpannableString(text)));
		values.put("description", text);
		values.put("type", type);
		values.put("iconResName", "net.lorretor.calendar:drawable/ic_" + type + "_item");
		values.put("iconResType", "drawable");
		values.put("hasPhoto", false);
		values.put("tagTime", time);
		values.put("addTime", time);
		resolver.insert(uri, values);
	}
}
