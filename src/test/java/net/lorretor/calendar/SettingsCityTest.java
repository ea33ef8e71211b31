/*
 * Tests the city picker reached from the weather plug. openWeatherPlug adds the plug in the
 * sliding menu and opens it, openCity follows its city button, and savedCity reads location_city
 * from the "config" preferences. offers types into the AutoCompleteTextView, idles so the filter
 * runs, and renders each suggestion row into a bracketed list. sorted makes lists whose order is
 * not fixed comparable.
 */
package net.lorretor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SettingsCityTest {

	/** Typing pinyin or Chinese offers the matching cities; choosing one saves it and returns to the weather plug. */
	@Test
	public void typedPinyinOrChineseOffersCitiesAndChoosingOneReturns() {
		Activity main = AppHost.launch();
		Activity weather = openWeatherPlug(main);
		Activity city = openCity(weather);
		AutoCompleteTextView edit = (AutoCompleteTextView) city.findViewById(R.id.editCity);

		assertEquals("[浙江-杭州]", offers(edit, "hangz"));
		// Keeps the cursor behind the 杭州 suggestions so the next edit can be checked to close it.
		Cursor earlier = ((CursorAdapter) edit.getAdapter()).getCursor();
		assertEquals("[江苏-苏州]", offers(edit, "suzh"));
		// Each edit's suggestions close the earlier ones.
		assertTrue(earlier.isClosed());
		// Initials match: "sz" offers both 深圳 and 苏州. Their order is not fixed, so both sides are
		// sorted.
		assertEquals(sorted("[广东-深圳, 江苏-苏州]"), sorted(offers(edit, "sz")));
		// A single Chinese character matches every city whose name contains it.
		assertEquals(sorted("[福建-福州, 甘肃-兰州, 广东-广州, 河南-郑州, 江苏-苏州, 浙江-杭州]"), sorted(offers(edit, "州")));
		assertEquals("[美国-纽约]", offers(edit, "New"));

		offers(edit, "杭");
		edit.showDropDown();
		ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Taps the first suggestion with its real row view and id, as a user tap would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertEquals("杭州", savedCity());
		assertTrue(city.isFinishing());
		// The picker finishes with result code 0 (RESULT_CANCELED). The weather plug must still
		// refresh its city label from that result.
		assertEquals(0, shadowOf(city).getResultCode());
		// Hands the result to the weather activity as its activity result, then checks the label
		// it shows.
		shadowOf(weather).receiveResult(city.getIntent(), shadowOf(city).getResultCode(), null);
		assertEquals(weather.getString(R.string.weather_city_format, "杭州"),
				((TextView) weather.findViewById(R.id.cityView)).getText().toString());
	}

	/** A hot city or a known typed name (trimmed, also in traditional script) is saved; an unknown or empty one is refused. */
	@Test
	public void hotOrKnownCityIsSavedAndUnknownRefused() {
		Activity main = AppHost.launch();
		Activity weather = openWeatherPlug(main);
		Activity city = openCity(weather);
		GridView hot = (GridView) city.findViewById(R.id.hotCitys);
		// There are 32 hot cities, and 上海 is at position 1.
		assertEquals(32, hot.getAdapter().getCount());
		assertEquals("上海", hot.getAdapter().getItem(1).toString());
		hot.performItemClick(null, 1, 1);
		assertEquals("上海", savedCity());
		assertTrue(city.isFinishing());

		// An unknown name, an empty one and the partial "北" each give the same toast. The picker
		// stays open and the saved city stays 上海.
		String[] refused = { "火星", "", "北" };
		city = openCity(weather);
		AutoCompleteTextView edit = (AutoCompleteTextView) city.findViewById(R.id.editCity);
		for (String name : refused) {
			edit.setText(name);
			city.findViewById(R.id.btnAddCity).performClick();
			assertEquals(city.getString(R.string.city_is_empty), ShadowToast.getTextOfLatestToast());
			assertFalse(city.isFinishing());
		}
		assertEquals("上海", savedCity());
		// Surrounding spaces are trimmed before the lookup and the save.
		edit.setText(" 南京 ");
		city.findViewById(R.id.btnAddCity).performClick();
		assertEquals("南京", savedCity());
		assertTrue(city.isFinishing());

		city = openCity(weather);
		((TextView) city.findViewById(R.id.editCity)).setText("廣州");
		city.findViewById(R.id.btnAddCity).performClick();
		assertEquals("廣州", savedCity());
		assertTrue(city.isFinishing());
	}

	/**
	 * Rows are built with a null parent and cast to TextView. A list with no rows gives "[]".
	 */
	private static String offers(AutoCompleteTextView edit, String typed) {
		edit.setText(typed);
		AppHost.idle();
		ListAdapter adapter = edit.getAdapter();
		StringBuilder all = new StringBuilder("[");
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView row = (TextView) adapter.getView(i, null, null);
			all.append(i > 0 ? ", " : "").append(row.getText());
		}
		return all.append("]").toString();
	}

	/**
	 * Strips the brackets, splits on ", ", sorts, and rebuilds with Arrays.toString, which uses
	 * the same "[a, b]" form. So "[b, a]" becomes "[a, b]".
	 */
	private static String sorted(String list) {
		String[] items = list.substring(1, list.length() - 1).split(", ");
		java.util.Arrays.sort(items);
		return java.util.Arrays.toString(items);
	}

	private static Activity openCity(Activity weather) {
		weather.findViewById(R.id.btnCity).performClick();
		return AppHost.follow(weather);
	}

	/** Adds the weather plug in the sliding menu and opens it. */
	private static Activity openWeatherPlug(Activity main) {
		// The menu must be opened and idled before the uninstalled group is filled.
		main.findViewById(R.id.btnSlide).performClick();
		AppHost.idle();
		LinearLayout plugs = (LinearLayout) main.findViewById(R.id.groupUnInstalledPlugs);
		String name = main.getString(R.string.weather_plug_label);
		for (int i = 0; i < plugs.getChildCount(); i++) {
			View row = plugs.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
				((Button) row.findViewById(R.id.button1)).performClick();
				row.performClick();
				return AppHost.follow(main);
			}
		}
		throw new AssertionError("no weather plug");
	}

	private static String savedCity() {
		return AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).getString("location_city", null);
	}
}
