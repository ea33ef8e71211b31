/*
 * Fetches constellation data for one index and one period from a web service and maps the JSON
 * reply into a ConstellationData. The four public methods differ only in the period key they pass.
 * getConstellation builds the request, takes the reply text from WeatherUtils.getJson and reads
 * the resulting array by position.
 */
package net.lorretor.calendar.util;

import android.text.TextUtils;

import net.lorretor.calendar.data.ConstellationData;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConstellationUtils {
	
	public static ConstellationData getTodayConstellation(int index) {
		String fun = "day";
		return getConstellation(fun, index);
	}
	
	public static ConstellationData getTomorrowConstellation(int index) {
		String fun = "tomorrow";
		return getConstellation(fun, index);
	}
	
	public static ConstellationData getWeekConstellation(int index) {
		String fun = "week";
		return getConstellation(fun, index);
	}
	
	public static ConstellationData getYearConstellation(int index) {
		String fun = "year";
		return getConstellation(fun, index);
	}
	
	private static ConstellationData getConstellation(String fun, int index) {
		// The period key and the index go straight into the query string.
		String url = "http://api.uihoo.com/astro/astro.http.php?fun="+fun+"&id="+index+"&format=json";
		String myResult = WeatherUtils.getJson(url);
		ConstellationData data = null;
		try {
			// An empty or null reply returns null. Once parsing starts, data is already set, so a
			// failure partway through returns it partly filled.
			if (!TextUtils.isEmpty(myResult)) {
				data = new ConstellationData();
				JSONArray jArray = new JSONArray(myResult);
				if(jArray != null) {
					int count = jArray.length();
					// Sized to the whole array, so with 12 elements slots 10 and 11 of mItems stay
					// null; positions beyond 11 are ignored.
					ConstellationData.ConstellationItem[] items = new ConstellationData.ConstellationItem[count];
					data.mItems = items;
					for (int i = 0 ;i < count; i++) {
						if (i < 10) {
							JSONObject item = jArray.getJSONObject(i);
							String title = "";
							if (item.has("title")) {
								title = item.getString("title");
							}
							int rank = 0;
							// rank is kept only when the JSON holds an integer; a string "3" or a
							// decimal such as 4.5 leaves it at 0.
							if (item.has("rank")) {
								Object rankObject = item.get("rank");
								if (rankObject instanceof Integer)
								rank = item.getInt("rank");
							}
							String value = "";
							if (item.has("value")) {
								value = item.getString("value");
							}
							ConstellationData.ConstellationItem constellationItem = new ConstellationData.ConstellationItem(title, rank, value);
							items[i] = constellationItem;
						} else if (i == 10) {
							// Position 10 must be an object with cn and en keys; a missing key
							// throws and ends parsing.
							JSONObject object = jArray.getJSONObject(i);
							String cn = object.getString("cn");
							String en = object.getString("en");
							data.mCnName = cn;
							data.mEnName = en;
						} else if (i == 11) {
							String date = jArray.getString(i);
							data.mDate = date;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
