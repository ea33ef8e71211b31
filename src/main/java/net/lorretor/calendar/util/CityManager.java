/*
 * Looks up cities in a bundled weather SQLite database in the app's databases directory and builds
 * a fixed list of popular city names from string resources. getCityNum and isSupportCity close any
 * open connection, open a new one, query and close it again, so a successful call leaves no
 * connection behind. searchCityName and getCitys reuse or open the connection and leave it open
 * for the Cursor they return, which the caller must close. The popular list lives in a static
 * field, built on first request and kept until initCitys runs again.
 */
package net.lorretor.calendar.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.CityData;

public class CityManager {
    public static final String AUTHORITY = "net.lorretor.calendar";

    public static final String DB_NAME = "weather.db";
	public static final String TABLE_NAME_CITYS = "citys";
	public static final String TABLE_NAME_PROVINCES = "provinces";
	
	/**
	 * Fixed at construction from the files directory of the context passed in.
	 */
	private String dbPath;
	private SQLiteDatabase database;
	
	private static CityManager instance = null;
	private static List<CityData> HOT_CITYS = null;
	
	public CityManager(Context ctx) {
		dbPath = ctx.getFilesDir().getParent()+"/databases/"+DB_NAME;
	}
	
	/**
	 * Only the first call's context is used.
	 */
	public static CityManager getInstance(Context ctx) {
		if (instance == null)
			instance = new CityManager(ctx);
		
		return instance;
	}
	
	private void openDatabase() {
		database = openDatabase(dbPath);
	}
	
	private SQLiteDatabase openDatabase(String databaseFilename) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
        return db;
    }
	
	public void closeDatabase() {
		try {
			if(database != null) {
				database.close();
				database = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCityNum(String cityname) {
		String city_num = null;
        // Closing first means every call starts without a connection, so the check below opens a
        // new one.
        closeDatabase();
		if (null == database || !database.isOpen())
			openDatabase();
		
		try {
			// Both name columns are matched against the same argument.
			String query = "SELECT city_num FROM citys WHERE cityname = ? OR twcityname = ?";
			String[] selectionArgs = new String[] {cityname, cityname};
			
			Cursor cur = database.rawQuery(query, selectionArgs);
            if (cur!= null && cur.moveToFirst()) {
                // Each row overwrites city_num, so with several matches the last row returned
                // wins. With no match, or if the query throws, the result stays null.
                do {
                    city_num = cur.getString(cur.getColumnIndex("city_num"));
                } while (cur.moveToNext());
            }
            
            if (cur != null) {
                cur.close();
            }
            // Reached only when the query succeeds; after an exception the connection stays open
            // until the next call closes it.
            closeDatabase();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return city_num;
	}
	
	public boolean isSupportCity(String cityname) {
	    int cityCount = 0;
		closeDatabase();
        if (null == database || !database.isOpen())
            openDatabase();
        
        try {
			String query = "SELECT cityid FROM citys WHERE cityname = ? OR twcityname = ?";
			String[] selectionArgs = new String[] {cityname, cityname};
			Cursor cur = database.rawQuery(query, selectionArgs);
			if(cur!=null){
				// getCount counts every matching row, but only whether the count is above zero
				// matters.
				cityCount = cur.getCount();
			}
			if (cur != null) {
                cur.close();
            }
			closeDatabase();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cityCount > 0;
	}
	
	public Cursor searchCityName(String keyword) {
	    if (null == database || !database.isOpen())
	    openDatabase();
	    
	    // Inner join: a city whose provinceid has no row in provinces is left out even when its
	    // name matches.
	    String query = "SELECT a.*, b.provincename FROM citys a, provinces b WHERE a.provinceid = b.provinceid and (cityname like ? or pycityname like ? or pyshort like ? or encityname like ?)";
	    // Wraps the keyword in % for a substring match. A % or _ inside the keyword acts as a LIKE
	    // wildcard, and an empty keyword matches every joined row. SQLite's LIKE ignores case only
	    // for ASCII letters by default.
	    String[] selectionArgs = new String[] {"%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%"};
	    return database.rawQuery(query, selectionArgs);
	}
	
	public Cursor getCitys() {
		if (null == database || !database.isOpen())
			openDatabase();
		
		String query = "SELECT * FROM citys";
		// Every column of every city, unfiltered; the cursor reads through the connection left
		// open here.
		return database.rawQuery(query, null);
	}
	

    /**
     * Builds the list on the first call and then returns the same list object each time. Its names
     * come from the resources of the context passed in when it was built, so later contexts or
     * locale changes do not alter it.
     */
    public static List<CityData> getHotCitys(Context ctx) {
        if (HOT_CITYS == null)
            initCitys(ctx);

        return HOT_CITYS;
    }
    
    public static void initCitys(Context ctx) {
        // Assigns a new list on each call, replacing any earlier one, then adds 32 names in a
        // fixed order.
        HOT_CITYS = new ArrayList<CityData>();
        
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_beijing)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_shanghai)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_guangzhou)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_shenzhen)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_tianjing)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_chongqing)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_hangzhou)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_nanjing)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_chengdu)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_wuhan)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_zhengzhou)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_changsha)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_shenyang)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_dalian)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_jinan)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_qingdao)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_xian)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_haerbin)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_suzhou)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_wuxi)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_fuzhou)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_xiamen)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_nanchang)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_kunming)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_ningbo)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_sanya)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_hongkong)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_taibei)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_niuyue)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_lundun)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_bali)));
        HOT_CITYS.add(new CityData(ctx.getResources().getString(R.string.c_dongjing)));
    }
}
