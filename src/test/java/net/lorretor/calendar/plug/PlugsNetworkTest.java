/*
 * Drives the weather and constellation plugs end to end against a StandInServer and checks what
 * their screens show. The server answers from two properties files, and each test fills them with
 * write before it opens a plug. Every test gets a fresh temporary folder, two empty data files and
 * a new server, and the server is stopped afterwards, so no data carries over from one test to the
 * next. A test opens a plug through PlugsSteps.openPlug, taps through the views, and calls settle
 * until the flipper has left its loading text. The third test skips the views and writes
 * WeatherData and a ConstellationItem to one data stream, then reads them back.
 */
package net.lorretor.calendar.plug;

import static net.lorretor.calendar.plug.PlugsSteps.text;
import static net.lorretor.calendar.plug.PlugsSteps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lorretor.calendar.AppHost;
import net.lorretor.calendar.AppRunner;
import net.lorretor.calendar.CityActivity;
import net.lorretor.calendar.R;
import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.ConstellationData;
import net.lorretor.calendar.data.WeatherData;
import net.lorretor.calendar.util.WeatherUtils;
import net.lorretor.calendar.view.WeatherChartsView;
import net.lorretor.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * The weather and constellation plugs, fetching from the stand-in server (stubs/hosts points the
 * API hosts at it) the data each test gives it.
 */
@RunWith(AppRunner.class)
public class PlugsNetworkTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so the data files and
	 * the pages folder never outlive the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Properties file of weather answers; the tests key each answer by a city code.
	 */
	private File mWeather;
	/**
	 * Properties file of horoscope answers, keyed as in 4.day and 4.week by the constellation
	 * test.
	 */
	private File mAstro;
	private StandInServer mServer;

	@Before
	public void startServer() throws Exception {
		// Both files exist and are empty when the server starts; each test later overwrites them
		// with write.
		mWeather = write(mFolder.newFile("weather.properties"), "");
		mAstro = write(mFolder.newFile("astro.properties"), "");
		mServer = StandInServer.start(mWeather, mAstro, mFolder.newFolder("pages"));
	}

	@After
	public void stopServer() {
		// JUnit runs this even after a failed test, so each server is stopped before the next test
		// starts its own.
		mServer.stop();
	}

	@Test
	public void weatherShowsTheForecastOfTheChosenCityAndNothingForAnUnknownOne() throws Exception {
		// Five days from today for Beijing (101010100) only: sunny days, cloudy nights.
		Calendar day = Calendar.getInstance();
		// A fixed pattern with Locale.US gives ASCII dates, the same text the first day cell is
		// expected to begin with.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String today = format.format(day.getTime());
		// Builds one properties line: the city code, an equals sign, then a JSON object whose
		// weather array gets five entries.
		StringBuilder forecast = new StringBuilder("101010100={\"weather\":[");
		for (int i = 0; i < 5; i++) {
			// Day i gets a day temperature of 10+i and a night temperature of -2-i, so the days
			// run 10 to 14 and the nights -2 to -6. The first field of each half is 0 by day and 1
			// at night, and these match the icon indexes checked below.
			forecast.append(i > 0 ? "," : "").append("{\"date\":\"").append(format.format(day.getTime()))
					.append("\",\"info\":{\"day\":[\"0\",\"晴\",\"").append(10 + i).append("\",\"\",\"北风3级\"],")
					.append("\"night\":[\"1\",\"多云\",\"").append(-2 - i).append("\",\"\",\"微风\"]}}");
			// Moves the calendar on so that each entry carries the next date.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The trailing newline ends the property line.
		write(mWeather, forecast.append("]}\n").toString());

		// Before any city is chosen, the plug shows the default city label and the empty text.
		Activity weather = PlugsSteps.openPlug(AppHost.launch(), R.string.weather_plug_label);
		assertTrue(weather instanceof WeatherPlug);
		assertEquals(weather.getString(R.string.city_default_label), text(weather, R.id.cityView));
		assertEquals(weather.getString(R.string.weather_empty_label), text(weather, R.id.textEmpty));

		// Hot city 0 has a forecast on the server, so the flipper shows child 1; further down,
		// child 2 stands for no forecast.
		chooseHotCity(weather, 0);
		assertEquals(weather.getString(R.string.weather_city_format, "北京"), text(weather, R.id.cityView));
		ViewFlipper flipper = (ViewFlipper) weather.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		// Today's day or night half, as the hour decides.
		boolean night = "-2°C".equals(text(weather, R.id.textTemp));
		assertEquals(night ? "-2°C" : "10°C", text(weather, R.id.textTemp));
		assertEquals(night ? WeatherUtils.WEATHER_NIGHT_ICONS[1] : WeatherUtils.WEATHER_ICONS[0],
				shadowOf(((ImageView) weather.findViewById(R.id.imgWeatherIcon)).getDrawable()).getCreatedFromResId());
		// These are today's 10 and -2, not the five-day extremes of 14 and -6.
		assertEquals(weather.getString(R.string.weather_max_temp_detailed, "10"), text(weather, R.id.textMaxTemp));
		assertEquals(weather.getString(R.string.weather_min_temp_detailed, "-2"), text(weather, R.id.textMinTemp));
		WeatherChartsView chart = (WeatherChartsView) weather.findViewById(R.id.weatherChartsView);
		// One chart item per forecast day; item 4 holds the last day's 10+4 and -2-4.
		assertEquals(5, chart.mItems.length);
		assertEquals("14", chart.mItems[4].mDayTemp);
		assertEquals("-6", chart.mItems[4].mNightTemp);
		LinearLayout days = (LinearLayout) weather.findViewById(R.id.groupDayWeather);
		assertEquals(5, days.getChildCount());
		// The first day cell shows today's date, with the day's weather text on a second line.
		assertEquals(today + "\n晴", ((TextView) days.getChildAt(0)).getText().toString());
		// Drawing the whole window into a bitmap runs every view's draw code, the chart included,
		// so an exception while drawing fails the test.
		View screen = weather.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

		// Shanghai has a code but the stand-in holds no forecast for it.
		chooseHotCity(weather, 1);
		assertEquals(weather.getString(R.string.weather_city_format, "上海"), text(weather, R.id.cityView));
		// Child 2 with the empty label, because the weather file has no line for this code.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(weather.getString(R.string.weather_empty_label), text(weather, R.id.textEmpty));

		// A located city the weather database does not know; leaving CityActivity keeps it.
		Configuration.getInstance(AppHost.app()).setLocationCity("火星");
		// Position -1 presses Back in CityActivity instead of picking a city; the plug still gets
		// a result and shows the located city.
		chooseHotCity(weather, -1);
		assertEquals(weather.getString(R.string.weather_city_format, "火星"), text(weather, R.id.cityView));
		assertEquals(2, flipper.getDisplayedChild());
		// With a city that has no forecast, the plug stays open and shows its empty page.
		assertFalse(weather.isFinishing());
	}

	@Test
	public void constellationShowsTheRatingsOfTheChosenSignAndPeriod() throws Exception {
		// Ten items: the first four carry ranks 1 to 4 and the rest rank 0, with values 值0 to 值9.
		// Each item ends in a comma so that the names object can follow it.
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			items.append("{\"title\":\"项").append(i).append("\",\"rank\":").append(i < 4 ? i + 1 : 0)
					.append(",\"value\":\"值").append(i).append("\"},");
		}
		// Closes the array with the sign's names and its date range; the same array serves as both
		// the day answer and the week answer.
		String names = "{\"cn\":\"狮子座\",\"en\":\"leo\"},\"07-23~08-22\"]";
		// Two property lines, 4.day and 4.week; there is no year line, and the year tab below
		// relies on that.
		write(mAstro, "4.day=[" + items + names + "\n4.week=[" + items + names + "\n");

		Activity plug = PlugsSteps.openPlug(AppHost.launch(), R.string.xingzuo_label);
		assertTrue(plug instanceof ConstellationPlug);
		// Waits out the first fetch, which is made for the first sign in the array.
		settle(plug);
		// Aries comes first, and the stand-in holds nothing for it.
		assertEquals(plug.getResources().getStringArray(R.array.Constellation_Array)[0], text(plug, R.id.textConstellation));
		assertEquals(plug.getString(R.string.constellation_empty_label), text(plug, R.id.textEmpty));

		// The sign menu opens as a popup window, and text5 is its fifth entry.
		plug.findViewById(R.id.groupConstellation).performClick();
		View menu = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.text5).performClick();
		settle(plug);
		assertEquals("狮子座", text(plug, R.id.textConstellation));
		assertEquals("07-23~08-22", text(plug, R.id.textDate));
		View today = plug.findViewById(R.id.groupToday);
		// Child 0 is the page for today.
		assertEquals(0, ((ViewFlipper) plug.findViewById(R.id.viewFlipper)).getDisplayedChild());
		// The fourth rating row shows item 3, whose rank of 4 becomes a rating of 4.
		assertEquals("项3", text(today, R.id.text4));
		assertEquals(4f, ((RatingBar) today.findViewById(R.id.rating4)).getRating(), 0f);
		LinearLayout detailed = (LinearLayout) today.findViewById(R.id.groupDetailed);
		// Six detailed rows: ten items minus the four ranked ones, so items 4 to 9, and the last
		// row is 值9.
		assertEquals(6, detailed.getChildCount());
		assertEquals("值9", text(detailed.getChildAt(5), R.id.textDetailed));

		plug.findViewById(R.id.btnWeek).performClick();
		settle(plug);
		LinearLayout week = (LinearLayout) plug.findViewById(R.id.groupWeek);
		// The week page, child 2, lists all ten items, one row each.
		assertEquals(2, ((ViewFlipper) plug.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals(10, week.getChildCount());
		// Row 1 is item 1 with rank 2. Row 4 is item 4 with rank 0: its rating bar is gone, but
		// its value still shows.
		assertEquals(2f, ((RatingBar) week.getChildAt(1).findViewById(R.id.ratingDetailed)).getRating(), 0f);
		assertEquals(View.GONE, week.getChildAt(4).findViewById(R.id.ratingDetailed).getVisibility());
		assertEquals("值4", text(week.getChildAt(4), R.id.textDetailed));

		// No year stored for the sign: the stand-in answers 404 and the plug says it has nothing.
		plug.findViewById(R.id.btnYear).performClick();
		settle(plug);
		// The year button stays selected even though the answer was empty, and child 4 is the
		// empty page.
		assertTrue(plug.findViewById(R.id.btnYear).isSelected());
		assertEquals(4, ((ViewFlipper) plug.findViewById(R.id.viewFlipper)).getDisplayedChild());
		assertEquals(plug.getString(R.string.constellation_empty_label), text(plug, R.id.textEmpty));
	}

	@Test
	public void aForecastOfFewerDaysAndAnEmptyHoroscopeItemSaveAndReadBack() throws Exception {
		// Two days, the day halves without wind.
		write(mWeather, "101020100={\"weather\":[{\"date\":\"2026-12-16\",\"info\":{\"day\":[\"7\",\"小雨\",\"8\"],"
				+ "\"night\":[\"1\",\"多云\",\"2\",\"\",\"微风\"]}},{\"date\":\"2026-12-17\",\"info\":{\"day\":[],\"night\":[]}}]}\n");
		// The first day's day half has only three fields and the second day has empty halves, and
		// parsing still yields both days.
		WeatherData weather = WeatherUtils.getWeather("上海", "101020100");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The forecast, then an empty ConstellationItem, then a marker string go into one stream.
		// Each load below must therefore read exactly the bytes its save wrote, or the marker is
		// not found.
		weather.saveData(out);
		new ConstellationData.ConstellationItem().saveData(out);
		out.writeUTF("end");

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		WeatherData back = new WeatherData();
		back.loadData(in);
		// mCity is the name passed to getWeather; the JSON holds no city name.
		assertEquals("上海", back.mCity);
		assertEquals("8", back.mItems[0].mDayTemp);
		// The night wind is the fifth field of the night half; the missing wind of the day half
		// does not shift it.
		assertEquals("微风", back.mItems[0].mNightWind);
		assertEquals("2026-12-17", back.mItems[1].mDate);
		// The marker read next is only found if this load consumed exactly the bytes of the empty
		// item.
		new ConstellationData.ConstellationItem().loadData(in);
		assertEquals("end", in.readUTF());
	}

	/** Lets the plug work while its flipper shows the loading text (the first fetch is slow). */
	private static void settle(Activity plug) {
		ViewFlipper flipper = (ViewFlipper) plug.findViewById(R.id.viewFlipper);
		String loading = plug.getString(R.string.loading_data_label);
		// Idles at most 50 times and stops once the flipper shows anything but the loading text,
		// an empty page included. A plug still loading after 50 rounds is left for the later
		// assertions to catch.
		for (int i = 0; i < 50 && flipper.getCurrentView() instanceof TextView
				&& loading.equals(((TextView) flipper.getCurrentView()).getText().toString()); i++) {
			AppHost.idle();
		}
	}

	/** Opens CityActivity from the city button, taps a hot city (-1: back) and hands the result back. */
	private static void chooseHotCity(Activity weather, int position) {
		weather.findViewById(R.id.btnCity).performClick();
		// The request intent is kept so that receiveResult can deliver the result as the answer to
		// this very request.
		Intent request = shadowOf(weather).peekNextStartedActivityForResult().intent;
		Activity city = AppHost.follow(weather);
		assertTrue(city instanceof CityActivity);
		AdapterView<?> hotCitys = (AdapterView<?>) city.findViewById(R.id.hotCitys);
		if (position < 0) {
			city.findViewById(R.id.btnBack).performClick();
		} else {
			// Clicks the row at this position without a view, passing the position as its id as
			// well.
			hotCitys.performItemClick(null, position, position);
		}
		// Either choice must finish CityActivity, or no result code would be handed back.
		assertTrue(city.isFinishing());
		// Only the result code goes back, with null data, so the city the plug shows afterwards
		// cannot come from a result intent.
		shadowOf(weather).receiveResult(request, shadowOf(city).getResultCode(), null);
		settle(weather);
	}
}
