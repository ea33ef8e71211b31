/*
 * Provides weather helpers. It copies a bundled raw database into the app's databases folder,
 * fetches a callback-wrapped JSON response over HTTP and parses it into a WeatherData, and maps an
 * integer weather code to drawable resource ids. needImportDatabase and importInitDatabase share a
 * SharedPreferences version key, so the copy keeps being requested until it has succeeded once for
 * CURRENT_VERSION_DB. getWeather gets its text from getJson and returns null when the fetch or the
 * unwrapping fails. The drawable tables are parallel arrays indexed by the same code; the getters
 * pick a day or night variant through isNight and fall back to a separate drawable for codes
 * outside the table.
 */
package net.lorretor.calendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.WeatherData;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {

	/**
	 * Chunk size for the raw-resource copy, 524288 bytes, allocated once per import call.
	 */
	private static final int BUFFER_SIZE = 512 * 1024;
	
	/**
	 * Same name as the "weather.db" literal that importInitDatabase and needImportDatabase build
	 * their File from.
	 */
	public static final String DB_NAME = "weather.db";
	
	/**
	 * Written by importInitDatabase and read by needImportDatabase, in the preferences file named
	 * by CONFIG_DB.
	 */
	private static final String KEY_VERSION_DB = "key_version_db";
    private static final String CONFIG_DB = "config_db";

	/**
	 * Raising this makes needImportDatabase return true on devices that stored an older value (for
	 * example 1 stored, 2 here), so the bundled file is copied again.
	 */
	private static final int CURRENT_VERSION_DB = 1;
	
	/**
	 * Indexed by weather code, 33 entries for codes 0 to 32; positions 21 to 28 reuse the
	 * drawables already at 7 to 11 and 14 to 16, so those codes share icons.
	 */
	public static int[] WEATHER_ICONS = {
		R.drawable.ic_weather_qing, 
		R.drawable.ic_weather_duoyun, 
		R.drawable.ic_weather_yintian, 	
		R.drawable.ic_weather_zhenyu, 
		R.drawable.ic_weather_leizhenyu, 
		R.drawable.ic_weather_leizhenyubanbingbao, 
		R.drawable.ic_weather_yujiaxue, 
		R.drawable.ic_weather_xiaoyu, 
		R.drawable.ic_weather_zhongyu,
		R.drawable.ic_weather_dayu, 
		R.drawable.ic_weather_baoyu,
		R.drawable.ic_weather_dabaoyu,
		R.drawable.ic_weather_tedabaoyu,
		R.drawable.ic_weather_zhenxue, 
		R.drawable.ic_weather_xiaoxue,
		R.drawable.ic_weather_zhongxue,
		R.drawable.ic_weather_daxue,
		R.drawable.ic_weather_baoxue,
		R.drawable.ic_weather_wu,
		R.drawable.ic_weather_dongyu, 
		R.drawable.ic_weather_shachengbao,
		R.drawable.ic_weather_xiaoyu,
		R.drawable.ic_weather_zhongyu,
		R.drawable.ic_weather_dayu,
		R.drawable.ic_weather_baoyu,
		R.drawable.ic_weather_dabaoyu,
		R.drawable.ic_weather_xiaoxue,
		R.drawable.ic_weather_zhongxue,
		R.drawable.ic_weather_daxue,
		R.drawable.ic_weather_foucheng,
		R.drawable.ic_weather_yangsha,
		R.drawable.ic_weather_qiangshabao,
		R.drawable.ic_weather_mai
	};
	
	/**
	 * Must keep the same order and length as WEATHER_ICONS, because getWeatherIcon accepts a code
	 * only when it is in range for both arrays and then indexes whichever one isNight selects.
	 */
	public static int[] WEATHER_NIGHT_ICONS = {
		R.drawable.ic_weather_night_qing, 
		R.drawable.ic_weather_night_duoyun, 
		R.drawable.ic_weather_night_yintian, 	
		R.drawable.ic_weather_night_zhenyu, 
		R.drawable.ic_weather_night_leizhenyu, 
		R.drawable.ic_weather_night_leizhenyubanbingbao, 
		R.drawable.ic_weather_night_yujiaxue, 
		R.drawable.ic_weather_night_xiaoyu, 
		R.drawable.ic_weather_night_zhongyu,
		R.drawable.ic_weather_night_dayu, 
		R.drawable.ic_weather_night_baoyu,
		R.drawable.ic_weather_night_dabaoyu,
		R.drawable.ic_weather_night_tedabaoyu,
		R.drawable.ic_weather_night_zhenxue, 
		R.drawable.ic_weather_night_xiaoxue,
		R.drawable.ic_weather_night_zhongxue,
		R.drawable.ic_weather_night_daxue,
		R.drawable.ic_weather_night_baoxue,
		R.drawable.ic_weather_night_wu,
		R.drawable.ic_weather_night_dongyu, 
		R.drawable.ic_weather_night_shachengbao,
		R.drawable.ic_weather_night_xiaoyu,
		R.drawable.ic_weather_night_zhongyu,
		R.drawable.ic_weather_night_dayu,
		R.drawable.ic_weather_night_baoyu,
		R.drawable.ic_weather_night_dabaoyu,
		R.drawable.ic_weather_night_xiaoxue,
		R.drawable.ic_weather_night_zhongxue,
		R.drawable.ic_weather_night_daxue,
		R.drawable.ic_weather_night_foucheng,
		R.drawable.ic_weather_night_yangsha,
		R.drawable.ic_weather_night_qiangshabao,
		R.drawable.ic_weather_night_mai
	};
	
	/**
	 * Same code order as WEATHER_ICONS; getOrangeSmallWeatherIcon reads it with no day or night
	 * switch and checks only this array's length.
	 */
	public static int[] WEATHER_ORANGE_SMALL_ICONS = {
		R.drawable.ic_orange_small_weather_qing, 
		R.drawable.ic_orange_small_weather_duoyun, 
		R.drawable.ic_orange_small_weather_yintian, 	
		R.drawable.ic_orange_small_weather_zhenyu, 
		R.drawable.ic_orange_small_weather_leizhenyu, 
		R.drawable.ic_orange_small_weather_leizhenyubanbingbao, 
		R.drawable.ic_orange_small_weather_yujiaxue, 
		R.drawable.ic_orange_small_weather_xiaoyu, 
		R.drawable.ic_orange_small_weather_zhongyu,
		R.drawable.ic_orange_small_weather_dayu, 
		R.drawable.ic_orange_small_weather_baoyu,
		R.drawable.ic_orange_small_weather_dabaoyu,
		R.drawable.ic_orange_small_weather_tedabaoyu,
		R.drawable.ic_orange_small_weather_zhenxue, 
		R.drawable.ic_orange_small_weather_xiaoxue,
		R.drawable.ic_orange_small_weather_zhongxue,
		R.drawable.ic_orange_small_weather_daxue,
		R.drawable.ic_orange_small_weather_baoxue,
		R.drawable.ic_orange_small_weather_wu,
		R.drawable.ic_orange_small_weather_dongyu, 
		R.drawable.ic_orange_small_weather_shachengbao,
		R.drawable.ic_orange_small_weather_xiaoyu,
		R.drawable.ic_orange_small_weather_zhongyu,
		R.drawable.ic_orange_small_weather_dayu,
		R.drawable.ic_orange_small_weather_baoyu,
		R.drawable.ic_orange_small_weather_dabaoyu,
		R.drawable.ic_orange_small_weather_xiaoxue,
		R.drawable.ic_orange_small_weather_zhongxue,
		R.drawable.ic_orange_small_weather_daxue,
		R.drawable.ic_orange_small_weather_foucheng,
		R.drawable.ic_orange_small_weather_yangsha,
		R.drawable.ic_orange_small_weather_qiangshabao,
		R.drawable.ic_orange_small_weather_mai
	};

	/**
	 * Same code order as WEATHER_ICONS; read only by getDaySmallWeatherIcon, which ignores the
	 * time of day.
	 */
	public static int[] WEATHER_DAY_SMALL_ICONS = {
		R.drawable.ic_day_small_weather_qing, 
		R.drawable.ic_day_small_weather_duoyun, 
		R.drawable.ic_day_small_weather_yintian, 	
		R.drawable.ic_day_small_weather_zhenyu, 
		R.drawable.ic_day_small_weather_leizhenyu, 
		R.drawable.ic_day_small_weather_leizhenyubanbingbao, 
		R.drawable.ic_day_small_weather_yujiaxue, 
		R.drawable.ic_day_small_weather_xiaoyu, 
		R.drawable.ic_day_small_weather_zhongyu,
		R.drawable.ic_day_small_weather_dayu, 
		R.drawable.ic_day_small_weather_baoyu,
		R.drawable.ic_day_small_weather_dabaoyu,
		R.drawable.ic_day_small_weather_tedabaoyu,
		R.drawable.ic_day_small_weather_zhenxue, 
		R.drawable.ic_day_small_weather_xiaoxue,
		R.drawable.ic_day_small_weather_zhongxue,
		R.drawable.ic_day_small_weather_daxue,
		R.drawable.ic_day_small_weather_baoxue,
		R.drawable.ic_day_small_weather_wu,
		R.drawable.ic_day_small_weather_dongyu, 
		R.drawable.ic_day_small_weather_shachengbao,
		R.drawable.ic_day_small_weather_xiaoyu,
		R.drawable.ic_day_small_weather_zhongyu,
		R.drawable.ic_day_small_weather_dayu,
		R.drawable.ic_day_small_weather_baoyu,
		R.drawable.ic_day_small_weather_dabaoyu,
		R.drawable.ic_day_small_weather_xiaoxue,
		R.drawable.ic_day_small_weather_zhongxue,
		R.drawable.ic_day_small_weather_daxue,
		R.drawable.ic_day_small_weather_foucheng,
		R.drawable.ic_day_small_weather_yangsha,
		R.drawable.ic_day_small_weather_qiangshabao,
		R.drawable.ic_day_small_weather_mai
	};
	
	/**
	 * Same code order as WEATHER_ICONS; read only by getNightSmallWeatherIcon, which ignores the
	 * time of day.
	 */
	public static int[] WEATHER_NIGHT_SMALL_ICONS = {
		R.drawable.ic_night_small_weather_qing, 
		R.drawable.ic_night_small_weather_duoyun, 
		R.drawable.ic_night_small_weather_yintian, 	
		R.drawable.ic_night_small_weather_zhenyu, 
		R.drawable.ic_night_small_weather_leizhenyu, 
		R.drawable.ic_night_small_weather_leizhenyubanbingbao, 
		R.drawable.ic_night_small_weather_yujiaxue, 
		R.drawable.ic_night_small_weather_xiaoyu, 
		R.drawable.ic_night_small_weather_zhongyu,
		R.drawable.ic_night_small_weather_dayu, 
		R.drawable.ic_night_small_weather_baoyu,
		R.drawable.ic_night_small_weather_dabaoyu,
		R.drawable.ic_night_small_weather_tedabaoyu,
		R.drawable.ic_night_small_weather_zhenxue, 
		R.drawable.ic_night_small_weather_xiaoxue,
		R.drawable.ic_night_small_weather_zhongxue,
		R.drawable.ic_night_small_weather_daxue,
		R.drawable.ic_night_small_weather_baoxue,
		R.drawable.ic_night_small_weather_wu,
		R.drawable.ic_night_small_weather_dongyu, 
		R.drawable.ic_night_small_weather_shachengbao,
		R.drawable.ic_night_small_weather_xiaoyu,
		R.drawable.ic_night_small_weather_zhongyu,
		R.drawable.ic_night_small_weather_dayu,
		R.drawable.ic_night_small_weather_baoyu,
		R.drawable.ic_night_small_weather_dabaoyu,
		R.drawable.ic_night_small_weather_xiaoxue,
		R.drawable.ic_night_small_weather_zhongxue,
		R.drawable.ic_night_small_weather_daxue,
		R.drawable.ic_night_small_weather_foucheng,
		R.drawable.ic_night_small_weather_yangsha,
		R.drawable.ic_night_small_weather_qiangshabao,
		R.drawable.ic_night_small_weather_mai
	};
	
	/**
	 * Many codes share a background here, for example codes 7 and 8 both map to
	 * weather_background_xiaoyu and codes 9 to 12 all map to weather_background_dayu.
	 */
	public static int[] WEATHER_BACKGROUNDS = {
		R.drawable.weather_background_qing,
		R.drawable.weather_background_duoyun,
		R.drawable.weather_background_yintian,
		R.drawable.weather_background_zhenyu,
		R.drawable.weather_background_leizhenyu,
		R.drawable.weather_background_leizhenyu,
		R.drawable.weather_background_xiaoxue,
		R.drawable.weather_background_xiaoyu,
		R.drawable.weather_background_xiaoyu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_xiaoxue,
		R.drawable.weather_background_xiaoxue,
		R.drawable.weather_background_xiaoxue,
		R.drawable.weather_background_daxue,
		R.drawable.weather_background_daxue,
		R.drawable.weather_background_wu,
		R.drawable.weather_background_dongyu,
		R.drawable.weather_background_shachengbao,
		R.drawable.weather_background_xiaoyu,
		R.drawable.weather_background_xiaoyu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_dayu,
		R.drawable.weather_background_xiaoxue,
		R.drawable.weather_background_xiaoxue,
		R.drawable.weather_background_daxue,
		R.drawable.weather_background_shachengbao,
		R.drawable.weather_background_shachengbao,
		R.drawable.weather_background_qiangshachengbao,
		R.drawable.weather_background_mai
	};
	
	/**
	 * Every entry is the same drawable, but the length must still match WEATHER_BACKGROUNDS.
	 * getWeatherBackground checks both lengths, so a shorter array would send the higher codes to
	 * the fallback even in daytime.
	 */
	public static int[] WEATHER_BACKGROUNDS_NIGHT = {
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian,
		R.drawable.weather_background_yejian
	};
	
	/**
	 * Copies the raw resource R.raw.weather byte for byte into the databases folder under the
	 * app's data directory, then records CURRENT_VERSION_DB. Errors are only printed, so callers
	 * get no signal of failure apart from needImportDatabase still returning true.
	 */
	public static void importInitDatabase(Context context) {
        // The parent of getFilesDir is the app's private data directory, so the target is its
        // databases subfolder.
        String path = context.getFilesDir().getParent() + "/databases/";
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only this last level, which is enough because getFilesDir has already
            // produced the parent directory.
            file.mkdir();
        }
        File dbfile = new File(file, "weather.db");
        InputStream in = null;
        FileOutputStream fos = null;
        
        try {
			if (!dbfile.exists()) {
				dbfile.createNewFile();
			}
			in = context.getApplicationContext().getResources().openRawResource(R.raw.weather);
			// Opening without append truncates an existing file, so a repeated import replaces the
			// old database instead of appending to it.
			fos = new FileOutputStream(dbfile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// count bytes actually read.
			while ((count = in.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			
        	// This is reached only if the copy succeeded; the streams are closed below either way.
        	// After a failed copy the stored version is not updated, so needImportDatabase keeps
        	// returning true and the import is retried.
        	SharedPreferences sp = context.getSharedPreferences(CONFIG_DB, Context.MODE_PRIVATE);
        	sp.edit().putInt(KEY_VERSION_DB, CURRENT_VERSION_DB).commit();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean needImportDatabase(Context context) {
		// A missing key reads as 0, which never equals CURRENT_VERSION_DB, so a fresh install
		// always needs the import.
		int versionDB = context.getSharedPreferences(CONFIG_DB, Context.MODE_PRIVATE).getInt(KEY_VERSION_DB, 0);
		String path = context.getFilesDir().getParent() + "/databases/";
        File file = new File(path);
        File dbfile = new File(file, "weather.db");
        // True if the file is absent or the stored version differs; for example, with the file
        // present and 1 stored, the result is false and no copy runs.
        return !dbfile.exists() || CURRENT_VERSION_DB != versionDB;
    }
	
	/**
	 * Returns null when the body is empty, has no callback parentheses, or is not valid JSON. The
	 * city argument is only copied into mCity, and cityid selects the forecast.
	 */
	public static WeatherData getWeather(String city, String cityid) {
		// cityid is appended without URL encoding, so it has to be already safe for a query
		// string.
		String url = "http://cdn.weather.hao.360.cn/api_weather_info.php?app=hao360&code=" + cityid;
		String json = getJson(url);
		WeatherData data = null;
		try {
			if (!TextUtils.isEmpty(json)) {
				// the response is wrapped in a callback; keep only the JSON between the parentheses
				int dindex = json.indexOf("(");
				int lastindex = json.lastIndexOf(")");
				// lastIndexOf keeps parentheses inside the JSON intact; for example
				// "cb({\"a\":\"(x)\"})" becomes {"a":"(x)"}. A body missing either parenthesis
				// returns null.
				if (dindex != -1 && lastindex != -1 && lastindex > dindex) {
					json = json.substring(dindex + 1, lastindex);
				} else {
					return data;
				}
				
				JSONObject jso = new JSONObject(json);
				if (jso != null) {
					// getJSONArray throws JSONException when "weather" is absent, which ends
					// parsing through the catch below.
					JSONArray weatheras = jso.getJSONArray("weather");
					if (weatheras != null) {
						// data is created before the loop, so if a JSONException is thrown part
						// way through, the partly filled object is returned and later mItems slots
						// stay null.
						data = new WeatherData();
						data.mCity = city;
						int weatherSize = weatheras.length();
						data.mItems = new WeatherData.WeatherItem[weatherSize];
						for (int i = 0; i < weatherSize; i ++) {
							WeatherData.WeatherItem item = new WeatherData.WeatherItem();
							// The item goes into the array before its fields are read, so a
							// failure on this entry leaves it in mItems with some fields unset.
							data.mItems[i] = item;
							JSONObject weatheri = weatheras.getJSONObject(i);
							String date = weatheri.getString("date");
							JSONObject info = weatheri.getJSONObject("info");
							JSONArray day = info.getJSONArray("day");
							JSONArray night = info.getJSONArray("night");
							
							item.mDate = date;
							
							// Positions 0, 1, 2 and 4 of the day array fill icon, weather text,
							// temperature and wind; position 3 and anything after 4 are ignored,
							// and a shorter array leaves the remaining fields unset.
							if (day != null) {
								for (int j = 0; j < day.length(); j ++) {
									String tmp = day.getString(j);
									if (j == 0) {
										item.mDayIcon = tmp;
									} else if (j == 1) {
										item.mDayWeather = tmp;
									} else if (j == 2) {
										item.mDayTemp = tmp;
									} else if (j == 4) {
										item.mDayWind = tmp;
									}
								}
							}
							
							if (night != null) {
								// Uses the same positions as the day array for the night fields.
								for (int j = 0; j < night.length(); j ++) {
									String tmp = night.getString(j);
									if (j == 0) {
										item.mNightIcon = tmp;
									} else if (j == 1) {
										item.mNightWeather = tmp;
									} else if (j == 2) {
										item.mNightTemp = tmp;
									} else if (j == 4) {
										item.mNightWind = tmp;
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Performs a GET and returns the body as one string, or null on any exception, a status other
	 * than 200, or a response with no entity.
	 */
	public static String getJson(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet method = new HttpGet(url);
			method.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8"); 

			HttpResponse res = client.execute(method);

			StatusLine status = res.getStatusLine();

			if (status.getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity entity = res.getEntity();

				if (entity != null) {

					BufferedReader buffReader = new BufferedReader(new InputStreamReader(entity.getContent()));
					
					String result;
					StringBuffer strBuff = new StringBuffer();
					// readLine strips line terminators, so lines are concatenated with no
					// separators; this does not change a JSON payload.
					while((result = buffReader.readLine()) != null)
					{
						strBuff.append(result);
					}
					
					return strBuff.toString();

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Uses the device's default time zone: hours 0 to 5 and 18 to 23 count as night, and 06:00 to
	 * 17:59 count as day.
	 */
	public static boolean isNight() {
		Calendar calendar = Calendar.getInstance();
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	return hour < 6 || hour >= 18;
	}
	
	/**
	 * The code is checked against both arrays, so it stays in range whichever one isNight picks;
	 * for example -1 or 33 returns the ic_weather_weizhi fallback.
	 */
	public static int getWeatherIcon(int img) {
		if (img >= 0 && img < WEATHER_ICONS.length && img < WEATHER_NIGHT_ICONS.length) {
			return isNight() ? WEATHER_NIGHT_ICONS[img] : WEATHER_ICONS[img];
		}
		return R.drawable.ic_weather_weizhi;
	}
	
	/**
	 * Codes outside 0 to 32 return the orange-small fallback drawable.
	 */
	public static int getOrangeSmallWeatherIcon(int img) {
		if (img >= 0 && img < WEATHER_ORANGE_SMALL_ICONS.length) {
			return WEATHER_ORANGE_SMALL_ICONS[img];
		}
		return R.drawable.ic_orange_small_weather_weizhi;
	}
	
	public static int getDaySmallWeatherIcon(int img) {
		if (img >= 0 && img < WEATHER_DAY_SMALL_ICONS.length) {
			return WEATHER_DAY_SMALL_ICONS[img];
		}
		return R.drawable.ic_day_small_weather_weizhi;
	}
	
	public static int getNightSmallWeatherIcon(int img) {
		if (img >= 0 && img < WEATHER_NIGHT_SMALL_ICONS.length) {
			return WEATHER_NIGHT_SMALL_ICONS[img];
		}
		return R.drawable.ic_night_small_weather_weizhi;
	}
	
	/**
	 * The result changes with the clock, so the same code can give a different background before
	 * and after 18:00.
	 */
	public static int getWeatherBackground(int img) {
		if (img >= 0 && img < WEATHER_BACKGROUNDS.length && img < WEATHER_BACKGROUNDS_NIGHT.length) {
			return isNight() ? WEATHER_BACKGROUNDS_NIGHT[img] : WEATHER_BACKGROUNDS[img];
		}
		return R.drawable.weather_background_weizhi;
	}
	
}
