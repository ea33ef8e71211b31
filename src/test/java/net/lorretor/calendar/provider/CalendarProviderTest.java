/*
 * Checks the calendar content provider as another app sees it: first its manifest entry, then
 * insert, update, a filtered query, the search view and delete, all through a ContentResolver. The
 * counts of 1 hold only while the inserted row is the only huiyi event, so the test depends on
 * starting from an empty table.
 */
package net.lorretor.calendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.lorretor.calendar.AppHost;
import net.lorretor.calendar.AppRunner;
import net.lorretor.calendar.Manifest;
import net.lorretor.calendar.provider.CalendarColumn.Events;

@RunWith(AppRunner.class)
public class CalendarProviderTest {

	/** Another app reads and writes events through the content URI, under the declared permissions. */
	@Test
	public void anotherAppReadsAndWritesEvents() throws Exception {
		AppHost.launch();
		// Resolving by authority reads the declared provider entry, so the name, the export flag
		// and both permissions are checked as the package manager reports them.
		ProviderInfo info = AppHost.app().getPackageManager().resolveContentProvider(CalendarColumn.AUTHORITY, 0);
		assertEquals(CalendarProvider.class.getName(), info.name);
		assertTrue(info.exported);
		assertEquals(Manifest.permission.READ_CALENDAR, info.readPermission);
		assertEquals(Manifest.permission.WRITE_CALENDAR, info.writePermission);

		ContentResolver resolver = AppHost.app().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", "项目评审");
		values.put("type", "huiyi");
		values.put("tagTime", 1700000000L);
		Uri uri = resolver.insert(Events.CONTENT_URI, values);
		// The new row's id is the last path segment of the returned URI.
		long id = ContentUris.parseId(uri);

		values.put("title", "项目终审");
		// An update through the item URI touches only that row, so exactly one row changes.
		assertEquals(1, resolver.update(uri, values, null, null));
		Cursor cursor = resolver.query(Events.CONTENT_URI, new String[] { "_id", "title" }, "type = ?", new String[] { "huiyi" }, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(id, cursor.getLong(0));
		assertEquals("项目终审", cursor.getString(1));
		assertEquals(1, cursor.getCount());
		cursor.close();

		// The search view joins events and notes; an unknown path is refused.
		cursor = resolver.query(CalendarColumn.SearchResult.CONTENT_URI, null, "title LIKE ?", new String[] { "%终审%" }, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		assertEquals(1, resolver.delete(uri, null, null));
		// After the delete, a query on the same item URI gives an empty cursor rather than null.
		cursor = resolver.query(uri, null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		try {
			// The provider throws IllegalArgumentException for a path it does not match, and any
			// answer at all fails the test.
			resolver.query(Uri.parse("content://" + CalendarColumn.AUTHORITY + "/unknown"), null, null, null, null);
			throw new AssertionError("unknown uri answered");
		} catch (IllegalArgumentException expected) {
		}
	}
}
