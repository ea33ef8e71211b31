/*
 * Gives access to an SQLite database shipped as a raw resource. importInitDatabase copies it into
 * the app's databases directory; the query methods open that file on first use and reuse the
 * connection until closeDatabase. Callers should copy before querying: opening creates the file
 * when none exists, and the copy skips any file that already exists. Each query returns a live
 * Cursor over the huangli table, which the caller must close.
 */
package net.lorretor.calendar.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lorretor.calendar.R;

public class AlmanacUtils {
	/**
	 * 512 KiB is read per pass while copying.
	 */
	private static final int BUFFER_SIZE = 0x80000;
	
	public static final String DB_NAME = "huangli_db.db";
	
	private String mDBPath;
	private Context mContext;
	private SQLiteDatabase mDatabase;
	
	private static AlmanacUtils instance = null;
	public AlmanacUtils(Context ctx) {
		mContext = ctx;
		// This is the same path importInitDatabase writes to, the databases folder beside the
		// app's files directory.
		mDBPath = ctx.getFilesDir().getParent()+"/databases/"+DB_NAME;
	}
	
	/**
	 * Lazily creates one shared instance and keeps the context of the first caller; contexts
	 * passed in later are ignored.
	 */
	public static AlmanacUtils getInstance(Context ctx) {
		if (null == instance) {
			instance = new AlmanacUtils(ctx);
		}
		return instance;
	}
	
	/**
	 * Copies only when the file is absent. An existing file, of any size, is never replaced; a copy
	 * that fails removes its file, so the next start copies again.
	 */
	public void importInitDatabase() {
		String path = mContext.getFilesDir().getParent()+"/databases/";
		File f = new File(path);
		if(!f.exists()){
			f.mkdir();
		}
		
		File destFile = new File(f, DB_NAME);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			if(!destFile.exists()){
				destFile.createNewFile();
				is = mContext.getApplicationContext().getResources().openRawResource(R.raw.huangli_db);
				fos = new FileOutputStream(destFile);
				
				int count = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				// read returns -1 at the end of the stream, which ends the loop; the > 0 test also
				// stops on a zero-length read.
				while((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			// A part-copied file would pass for the database and never be copied again.
			destFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
			destFile.delete();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True exactly when the file is absent, the same condition importInitDatabase copies on.
	 */
	public boolean needImportDatabase() {
		String path = mContext.getFilesDir().getParent()+"/databases/";
		File f = new File(path);

		File destFile = new File(f, DB_NAME);
		return !destFile.exists();
	}
	
	private void openDatabase() {
		mDatabase = openDatabase(mDBPath);
	}

	private SQLiteDatabase openDatabase(String databaseFilename) {
		// Opens read-write and creates the file if it is absent; the null factory gives default
		// cursors.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		return db;
	}
	
	public void closeDatabase() {
		try {
			if (mDatabase != null) {
				mDatabase.close();
				// Nulling the field makes the next query reopen the file.
				mDatabase = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Cursor getAllAlmanacs() {
		if (null == mDatabase || !mDatabase.isOpen()) {
			openDatabase();
		}
		
		String query = "SELECT * FROM huangli";
		return mDatabase.rawQuery(query, null);
	}
	
	public Cursor getAlmanacs(int start, int end) {
		if (null == mDatabase || !mDatabase.isOpen()) {
			openDatabase();
		}
		
		// Inclusive on both ends: start 5 and end 7 return ids 5, 6 and 7, and a start above the
		// end returns no rows.
		String query = "SELECT * FROM huangli WHERE _id >= ? AND _id <= ?";
		String[] selectionArgs = {String.valueOf(start), String.valueOf(end)};
		return mDatabase.rawQuery(query, selectionArgs);
	}
	
	public Cursor getAlmanacs(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
		if (null == mDatabase || !mDatabase.isOpen()) {
			openDatabase();
		}
		
		// Compares (year, month, day) in order and is inclusive at both ends. Take a start of year
		// Y, month 3, day 15 and an end of year Y, month 4, day 2. A row Y/3/20 passes the first
		// group because month 3 matches and day 20 >= 15, and it passes the second because month 3
		// < 4. A row Y/4/5 fails the second group because day 5 > 2.
		String query = "SELECT * FROM huangli WHERE (year > ? OR (year = ? AND month > ?) OR (year = ? AND month = ? AND day >= ? "
			+ ")) AND (year < ? OR (year = ? AND month < ?) OR (year = ? AND month = ? AND day <=?))";
		// Twelve arguments, filled in the order the ? marks appear in the query.
		String[] selectionArgs = {String.valueOf(startYear), String.valueOf(startYear), String.valueOf(startMonth),
				String.valueOf(startYear), String.valueOf(startMonth), String.valueOf(startDay),
				String.valueOf(endYear), String.valueOf(endYear), String.valueOf(endMonth),
				String.valueOf(endYear), String.valueOf(endMonth), String.valueOf(endDay)};
		return mDatabase.rawQuery(query, selectionArgs);
	}
	
	public Cursor getAlmanacs(int year, int month, int day) {
		if (null == mDatabase || !mDatabase.isOpen()) {
			openDatabase();
		}
		
		// Returns every row stored for that exact day, possibly none.
		String query = "SELECT * FROM huangli WHERE year = ? AND month = ? AND day = ?";
		String[] selectionArgs = {String.valueOf(year), String.valueOf(month), String.valueOf(day)};
		return mDatabase.rawQuery(query, selectionArgs);
	}
}
