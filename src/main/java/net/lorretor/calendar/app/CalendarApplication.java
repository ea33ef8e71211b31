/*
 * Prepares app-wide data each time the process starts. When the configuration reports no seeded
 * data, it seeds the default calendar types on a background thread, then imports the almanac and
 * weather databases if their helpers ask for it, and starts RemindService. The class is its own
 * Runnable: run() builds seven insert operations, applies them as one batch to the calendar
 * provider, and then marks the configuration as initialised. It also keeps an in-memory list of
 * calendar types that callers set through setAllCalendarType and search by MIME type.
 */
package net.lorretor.calendar.app;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import net.lorretor.calendar.R;
import net.lorretor.calendar.RemindService;
import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.AlmanacUtils;
import net.lorretor.calendar.util.WeatherUtils;

public class CalendarApplication extends Application implements Runnable {
	
	public static final int MAX_FILE_COUNT = 50;
	
	/**
	 * Follows Android's package:type/ form for fully qualified resource names.
	 */
	public static final String RES_PREFIX = "net.lorretor.calendar:drawable/";
	public static final String RES_TYPE_STRING = "string";
	public static final String RES_TYPE_DRAWABLE = "drawable";
	public static final String RES_ADDITION_ICON = "_icon"; //图标
	public static final String RES_ADDITION_STYLE = "_style"; //样式
	public static final String RES_ADDITION_CELL = "_cell"; //日历单元格图标
	public static final String RES_ADDITION_CELL_TODAY = "_cell_today"; //日历今日单元格图标
	public static final String RES_ADDITION_ITEM = "_item"; //列表中图标
	
	private Configuration mConfiguration;
	private ContentResolver mContentResolver;
	private Resources mResources;
	private List<CalendarTypeData> mAllData;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// These fields are filled before the seeding thread starts, because run() reads
		// mResources, mContentResolver and mConfiguration.
		mConfiguration = Configuration.getInstance(this);
		mContentResolver = getContentResolver();
		mResources = getResources();
		
		boolean initData = mConfiguration.hasInitData();
		// Seeding runs off the main thread, while the imports below run synchronously here, so the
		// two can overlap.
		if(!initData) {
			Thread thread = new Thread(this);
			thread.start();
		}
		
		//老皇历初始化
		AlmanacUtils almanacUtils = AlmanacUtils.getInstance(this);
		if(almanacUtils.needImportDatabase()) {
			almanacUtils.importInitDatabase();
		}
		
		//天气初始化
		if(WeatherUtils.needImportDatabase(this)) {
			WeatherUtils.importInitDatabase(this);
		}
		
		//start service
		Intent intent = new Intent(this, RemindService.class);
		// Started on every launch, whatever the outcome of the steps above; the seeding thread may
		// still be running at this point.
		startService(intent);
	}
	
	public void setAllCalendarType(List<CalendarTypeData> data) {
		mAllData = data;
	}
	
	/**
	 * Linear scan that returns the first type whose getMimeType equals mimeType. Returns null when
	 * the list hasn't been set, when mimeType is null, or when nothing matches. A type with a null
	 * MIME type never matches, because equals is called on the argument.
	 */
	public CalendarTypeData getTypeData(String mimeType) {
		if(mAllData == null || mimeType == null) {
			return null;
		}
		for(CalendarTypeData typeData : mAllData) {
			if(mimeType.equals(typeData.getMimeType())) {
				return typeData;
			}
		}
		return null;
	}

	@Override
	public void run() {
		System.out.println("--------------------------");
		System.out.println("start init data");
		// Each block below builds one row for the calendar type table; all seven have the same
		// shape and differ only in label resource, icon name and type key.
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation opt;
		ContentValues values;
		
		values = new ContentValues();
		values.put("name", mResources.getString(R.string.riji_label));
		values.put("baseResName", "ic_riji");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "riji");
		values.put("description", mResources.getString(R.string.riji_label));
		// Built-in types are stored as non-editable and visible, and the label string doubles as
		// the description.
		values.put("editable", false);
		values.put("visible", true);
		// Seconds since the epoch, e.g. 12345678 ms / 1000 = 12345; each row reads the clock
		// separately, so the rows can differ by a second.
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);
		
		values = new ContentValues();
		values.put("name", mResources.getString(R.string.shengri_label));
		values.put("baseResName", "ic_shengri");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "shengri");
		values.put("description", mResources.getString(R.string.shengri_label));
		values.put("editable", false);
		values.put("visible", true);
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);

		values = new ContentValues();
		values.put("name", mResources.getString(R.string.huiyi_label));
		values.put("baseResName", "ic_huiyi");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "huiyi");
		values.put("description", mResources.getString(R.string.huiyi_label));
		values.put("editable", false);
		values.put("visible", true);
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);

		values = new ContentValues();
		values.put("name", mResources.getString(R.string.chuchai_label));
		values.put("baseResName", "ic_chuchai");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "chuchai");
		values.put("description", mResources.getString(R.string.chuchai_label));
		values.put("editable", false);
		values.put("visible", true);
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);

		values = new ContentValues();
		values.put("name", mResources.getString(R.string.jinian_label));
		values.put("baseResName", "ic_jinian");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "jinian");
		values.put("description", mResources.getString(R.string.jinian_label));
		values.put("editable", false);
		values.put("visible", true);
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);

		values = new ContentValues();
		values.put("name", mResources.getString(R.string.daojishi_label));
		values.put("baseResName", "ic_daojishi");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "daojishi");
		values.put("description", mResources.getString(R.string.daojishi_label));
		values.put("editable", false);
		values.put("visible", true);
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);

		values = new ContentValues();
		values.put("name", mResources.getString(R.string.beiwang_label));
		values.put("baseResName", "ic_beiwang");
		values.put("baseResType", RES_TYPE_DRAWABLE);
		values.put("type", "beiwang");
		values.put("description", mResources.getString(R.string.beiwang_label));
		values.put("editable", false);
		values.put("visible", true);
		values.put("addTime", System.currentTimeMillis() / 1000);
		opt = ContentProviderOperation.newInsert(CalendarColumn.CalendarType.CONTENT_URI).withValues(values).build();
		opts.add(opt);
		
		try {
			// All seven inserts go through a single applyBatch call on the provider's authority
			// string, and any exception is only printed.
			mContentResolver.applyBatch("net.lorretor.calendar.provider.CalendarProvider", opts); 
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Reached whether or not the batch succeeded, so the flag is set even after a failed
		// insert.
		mConfiguration.setInitData(true);
		System.out.println("end init data");
		System.out.println("--------------------------");
	}

}
