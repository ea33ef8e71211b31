/*
 * Checks locating the city against the platform LocationManager and Geocoder, both replaced under
 * Robolectric. @Config installs BeijingGeocoder for the whole class, so every point resolves to
 * one address with locality 北京市, and setFix plants each provider's last known fix. The settings
 * test expects the city shown and saved as 北京, and a toast when there is neither a fix nor a
 * network. The city-screen test expects a GPS fix to give an error toast and a newer network fix
 * to be saved and to close the screen. The saved city is read from the "config" preferences under
 * "location_city".
 */
package net.lorretor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Locating the city: Settings with auto-location on, and CityActivity's locate button. The fixes
 * come from the platform's LocationManager, the city and address from its Geocoder.
 */
@RunWith(AppRunner.class)
@Config(shadows = LocationTest.BeijingGeocoder.class)
public class LocationTest {

	/**
	 * Returned by the geocoder and expected verbatim in the address view.
	 */
	private static final String ADDRESS = "北京市东城区东长安街";

	/** The platform's geocoder, answering every point with one address in 北京市. */
	@Implements(Geocoder.class)
	public static class BeijingGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reporting the geocoder as present lets callers that check isPresent go on to
			// geocode.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Coordinates and maxResults are ignored, so every call returns the same one-element
			// list.
			Address address = new Address(Locale.CHINA);
			address.setLocality("北京市");
			address.setAddressLine(0, ADDRESS);
			List<Address> addresses = new ArrayList<Address>();
			addresses.add(address);
			return addresses;
		}
	}

	@Test
	public void settingsShowAndSaveTheNetworkCityAndSayWhenThereIsNoFix() {
		// The network fix must be in place before launch, because Settings locates as it opens.
		setFix(LocationManager.NETWORK_PROVIDER, 0);
		Activity main = AppHost.launch();
		Activity settings = openFromMenu(main, R.id.groupSettings);

		// Auto-location is on from the start, so the screen locates as it opens.
		assertTrue(((CheckBox) settings.findViewById(R.id.checkAutomaticLocate)).isChecked());
		// The geocoder gives 北京市 as locality, yet 北京 is expected both on screen and in the
		// preferences.
		assertEquals("北京", text(settings, R.id.textCity));
		assertEquals(ADDRESS, text(settings, R.id.textAddr));
		assertEquals("北京", savedCity());

		// With no fix and no network, locating again says so and hides the city.
		setFix(LocationManager.NETWORK_PROVIDER, -1);
		// With no active network as well as no fix, the not_network_not_location toast is
		// expected.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Two clicks turn auto-location off and on again, and turning it on locates once more.
		settings.findViewById(R.id.checkAutomaticLocate).performClick();
		settings.findViewById(R.id.checkAutomaticLocate).performClick();
		AppHost.idle();
		assertEquals(settings.getString(R.string.not_network_not_location), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, settings.findViewById(R.id.textCity).getVisibility());
		// A failed locate leaves the previously saved city in place.
		assertEquals("北京", savedCity());
	}

	@Test
	public void cityLocateButtonTakesTheNewestFixAndSavesOnlyANetworkCity() {
		Activity main = AppHost.launch();
		// Id 0 makes openFromMenu add the weather plug and open it.
		Activity weather = openFromMenu(main, 0);
		weather.findViewById(R.id.btnCity).performClick();
		Activity city = AppHost.follow(weather);
		assertTrue(city instanceof CityActivity);

		// A GPS fix gives no city here.
		setFix(LocationManager.GPS_PROVIDER, 0);
		city.findViewById(R.id.btnLocation).performClick();
		AppHost.idle();
		assertEquals(city.getString(R.string.location_error_label), ShadowToast.getTextOfLatestToast());
		assertFalse(city.isFinishing());

		// A newer network fix does.
		setFix(LocationManager.NETWORK_PROVIDER, 1);
		city.findViewById(R.id.btnLocation).performClick();
		AppHost.idle();
		assertEquals(city.getString(R.string.location_city_label, "北京"), ShadowToast.getTextOfLatestToast());
		assertEquals("北京", savedCity());
		// Only the successful locate closes the city screen; the GPS attempt above left it open.
		assertTrue(city.isFinishing());
	}

	/** Sets the provider's last fix, made the given seconds from now; -1 leaves it with none. */
	private static void setFix(String provider, int seconds) {
		// A null location clears the provider's last fix.
		Location location = null;
		if (seconds >= 0) {
			location = new Location(provider);
			location.setLatitude(39.9);
			location.setLongitude(116.4);
			// The offset is in seconds, turned into milliseconds; 1 dates the fix 1000 ms after
			// now.
			location.setTime(System.currentTimeMillis() + seconds * 1000L);
		}
		LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(provider, location);
	}

	/** Opens the menu's settings, or with id 0 adds and opens the weather plug. */
	private static Activity openFromMenu(Activity main, int id) {
		main.findViewById(R.id.btnSlide).performClick();
		AppHost.idle();
		// Any non-zero id is clicked as a menu row, and the activity it starts is returned.
		if (id != 0) {
			main.findViewById(id).performClick();
			return AppHost.follow(main);
		}
		LinearLayout plugs = (LinearLayout) main.findViewById(R.id.groupUnInstalledPlugs);
		String name = main.getString(R.string.weather_plug_label);
		// The weather plug is found in the not-yet-added group by its text1 label. Its button1
		// adds it, and a click on the row then opens it.
		for (int i = 0; i < plugs.getChildCount(); i++) {
			View row = plugs.getChildAt(i);
			if (name.equals(text(row, R.id.text1))) {
				((Button) row.findViewById(R.id.button1)).performClick();
				row.performClick();
				return AppHost.follow(main);
			}
		}
		// Fails the test when no row carries the weather plug label.
		throw new AssertionError("no weather plug");
	}

	private static String text(Activity activity, int id) {
		// Searches from the decor view so one View overload serves both activities and plug rows.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String savedCity() {
		return AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).getString("location_city", null);
	}
}
