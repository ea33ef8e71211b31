/*
 * Gives the whole process one access point to the calendar's content provider and to a small
 * private data file. Instance methods use the resolver from the first context passed to
 * getInstance. They look up a calendar type with its icon resource, return pages of keyword search
 * results, and add, remove and list plugs in the order they were added. Static helpers write, read
 * and delete one serialized EventData file under the app's files directory, check for an active
 * network, and compare string arrays element by element. Several methods catch errors, print them,
 * and return null, false or a partial list instead of throwing.
 */
package net.lorretor.calendar.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.view.PlugView;

public class DBUtils {

	/* the context */
	private Context mContext;
	
	//event data file name
	private final static String EVENT_DATA_FILE_NAME = "event.data";
	
	/**
	 * The single shared instance, created on the first getInstance call and kept for the life of
	 * the process.
	 */
	private static DBUtils mInstance;
	
	/**
	 * resolver accessor
	 */
	private ContentResolver mContentResolver;
	
	/**
	 * Lazily creates the instance from the first context given; every later call returns that same
	 * object whatever context it is passed.
	 */
	public static DBUtils getInstance(Context context){
		if(mInstance == null){
			mInstance = new DBUtils(context);
		}
		return mInstance;
	}
	
	
	private DBUtils(Context context){
		mContext = context;
		// The resolver is fetched once and reused by all instance queries.
		mContentResolver = mContext.getContentResolver();
	}
	
	/**
	 * Returns null when no row has the given type or the query fails; only the first matching row
	 * is read.
	 */
	public CalendarTypeData getCalendarTypeData(String type){
		CalendarTypeData typeData = null;
		
		String selection = "type = ?";
		String[] selectionArgs = new String[]{type};
		Cursor cursor = null;
		try{
			cursor = mContentResolver.query(CalendarColumn.CalendarType.CONTENT_URI, null, selection, selectionArgs, null);
			if(cursor.moveToFirst()){
				typeData = new CalendarTypeData();
				long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				
				String baseResName = cursor.getString(cursor.getColumnIndexOrThrow("baseResName"));
				String baseResType = cursor.getString(cursor.getColumnIndexOrThrow("baseResType"));
				// The icon is resolved by name: a baseResName of "work" looks up
				// "net.lorretor.calendar:drawable/work_style" using baseResType as the resource
				// type, and getIdentifier yields 0 if no such resource exists.
				String strIconStyle = "net.lorretor.calendar:drawable/"+baseResName+"_style";
				int resIcon = mContext.getResources().getIdentifier(strIconStyle,baseResType, null);
				// editable is stored as an integer, and any nonzero value counts as true.
				boolean editable = cursor.getInt(cursor.getColumnIndexOrThrow("editable"))!= 0;
				String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
				typeData.setId(id);
				typeData.setName(name);
				typeData.setIconRes(resIcon);
				typeData.setEditable(editable);
				typeData.setMimeType(mimeType);
				typeData.setBaseResName(baseResName);
				typeData.setBaseResType(baseResType);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return typeData;
	}
	
	/**
	 * page is zero based, so page 2 with num 10 gives start 20 and the sort clause "tagTime DESC
	 * LIMIT 20,10", which skips 20 rows and returns the next 10, newest first. The caller owns the
	 * returned cursor and must close it.
	 */
	public Cursor search(String keywords, int page, int num){
		// keywords are bound as arguments so they cannot alter the query
		String selection = "title LIKE ? OR text LIKE ?";
		// Wrapping the keywords in % matches them anywhere in title or text; any % or _ inside the
		// keywords still acts as a LIKE wildcard.
		String pattern = "%" + keywords + "%";
		String[] selectionArgs = new String[]{pattern, pattern};
		int start = page * num;
		Cursor cursor = mContentResolver.query(CalendarColumn.SearchResult.CONTENT_URI, null, selection, selectionArgs, "tagTime DESC LIMIT "+start+","+num);
		return cursor;
	}
	
	
	/**
	 * Reverses the icon naming used in getCalendarTypeData:
	 * "net.lorretor.calendar:drawable/work_style" gives "work", the text between the first '/' and
	 * the last '_'. Returns null if either character is missing.
	 */
	public static String getBaseName(Resources res, int rid){
		String baseName = null;
		String iconName = res.getResourceName(rid);
		int start = iconName.indexOf("/");
		int end = iconName.lastIndexOf("_");
		if(start != -1 && end != -1){
			baseName = iconName.substring(start+1, end);
		}
		return baseName;
	}

	/*
	 * save event data
	 */
	public static void saveEventData(Context context, EventData eventData){
		// The parent of the files directory plus "/files" names the files directory itself; it is
		// created if missing.
		String strApplicationPath = context.getFilesDir().getParent()+"/files";
		String strEventFilePath = strApplicationPath+"/"+EVENT_DATA_FILE_NAME;
		File dirFile = new File(strApplicationPath);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		File file = new File(strEventFilePath);
		try {
			// Deleting and recreating the file means it only ever holds the latest save.
			// EventData.saveData sets the byte layout, which loadData in getEventData must read
			// back in the same order.
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			FileOutputStream os = new FileOutputStream(file);
			DataOutputStream dos = new DataOutputStream(os);
			eventData.saveData(dos);
			dos.flush();
			dos.close();
			os.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
	}
	/*
	 * get event data
	 */
	public static EventData getEventData(Context context){
		String strApplicationPath = context.getFilesDir().getParent()+"/files";
		String strEventFilePath = strApplicationPath+"/"+EVENT_DATA_FILE_NAME;
		File file = new File(strEventFilePath);
		// Returns null when nothing has been saved yet or reading fails.
		if(file.exists()){
			try {
				FileInputStream fis = new FileInputStream(file);
				DataInputStream dis = new DataInputStream(fis);
				EventData eventData = new EventData();
				eventData.loadData(dis);
				dis.close();
				fis.close();
				return eventData;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/*
	 * delete event data
	 */
	public static boolean deleteEventData(Context context){
		String strApplicationPath = context.getFilesDir().getParent()+"/files";
		String strEventFilePath = strApplicationPath+"/"+EVENT_DATA_FILE_NAME;
		File file = new File(strEventFilePath);
		if(file.exists()){
			// True only if a file existed and was deleted; false when nothing had been saved.
			if(file.delete()){
				return true;
			}
		}		
		return false;
	}
	
	/*
	 * check network available
	 */
	public static boolean hasNetwork(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable here.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null ? info.isAvailable() : false;
	}
	
	/**
	 * Two null arrays are equal, and a null array never equals a non-null one. Elements are
	 * compared with equals, and null matches only null: {"a", null} equals {"a", null} but not
	 * {"a", ""}.
	 */
	public static boolean arrayIsEqual(String[] array1, String[] array2){
		boolean isEqual = false;
		if(array1 != null && array2 != null && array1.length == array2.length){
			for (int i = 0;i < array1.length;i++){
				if(array1[i] == null){
					if(array2[i] != null){
						return isEqual;
					}				
				}
				else if(!array1[i].equals(array2[i])){
					return isEqual;
				}				
			}
			isEqual = true;	
		}
		else if (array1 == null && array2 == null){
			isEqual = true;
		}
		return isEqual;		
	}
	
	//Add a plug
	public boolean addPlug(String name, String packageName, String className){
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("packageName", packageName);
		values.put("className", className);
		// addTime holds seconds since the epoch, and getPlugs sorts on this key.
		values.put("installed", true);
		values.put("addTime", System.currentTimeMillis()/1000);
		
		Uri uri = mContentResolver.insert(CalendarColumn.Plugs.CONTENT_URI, values);
		// Succeeds when the provider returns a URI ending in a positive row id.
		if(ContentUris.parseId(uri)>0){
			return true;
		}
		return false;
	}
	
	//Remove a plug
	public boolean removePlug(String packageName, String className){
		// A row must match both package and class name; returns true if at least one row was
		// deleted.
		String where = "packageName = ? AND className = ?";
		String[] whereArg = {packageName, className};
		int row = mContentResolver.delete(CalendarColumn.Plugs.CONTENT_URI, where, whereArg);
		if(row > 0){
			return true;
		}
		return false;
	}
	
	//get all plugs
	public ArrayList<PlugView.PlugItem> getPlugs(){
		// Returns an empty list when there are no plugs or the query gives no cursor; if building
		// an item throws, the items already added are kept.
		ArrayList<PlugView.PlugItem> plugList = null;
		Cursor cursor = null;
		try{
			plugList = new ArrayList<PlugView.PlugItem>();
			cursor = mContentResolver.query(CalendarColumn.Plugs.CONTENT_URI, null, null, null, "addTime ASC");
			if(cursor != null){
				while(cursor.moveToNext()){
					PlugView.PlugItem item = new PlugView.PlugItem(cursor);
					plugList.add(item);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return plugList;
	}
	
}
