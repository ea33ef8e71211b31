/*
 * Backs a calendar app's local data with one SQLite database and exposes it through content URIs
 * under a single authority. Each request URI is matched to an integer code, and the code picks the
 * table or view plus its default sort order, and for single-row URIs an `_id` filter taken from
 * the last path segment. Queries go through `SQLiteQueryBuilder` with a per-table column map.
 * Inserts, updates and deletes go straight to the tables, and writes aimed at `viewNotes` are
 * redirected to the `notes` table. Every successful call notifies observers so cursors returned
 * earlier can reload. The nested helper creates the six tables and two read-only views on first
 * open, and drops and rebuilds them all on a version change.
 */
package net.lorretor.calendar.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import net.lorretor.calendar.R;

/**
 * Holds no per-request state beyond the lazily opened helper, so every method works out its table,
 * filter and order from the URI alone.
 */
public class CalendarProvider extends ContentProvider {
    private static final String TAG = "CalendarProvider";

    /**
     * Name of the file the helper opens. Changing it starts an empty database instead of migrating
     * the old one.
     */
    private static final String DATABASE_NAME = "lorretor_calendar.db";
    /**
     * Raising this number makes the helper call `onUpgrade`, which drops every table and view and
     * recreates them, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Column maps handed to `SQLiteQueryBuilder.setProjectionMap`. Each maps a requested column
     * name to itself, so a caller can only ask for the columns listed. A null projection expands
     * to every value in the map.
     */
    private static HashMap<String, String> CalendarTypeMap;
    private static HashMap<String, String> EventsMap;
    private static HashMap<String, String> NotesMap;
    private static HashMap<String, String> PhotosMap;
    private static HashMap<String, String> SearchHistoryMap;
    private static HashMap<String, String> ViewNotesMap;
    private static HashMap<String, String> PlugsMap;
    private static HashMap<String, String> SearchResultMap;

    /**
     * Matches incoming URIs to the codes below. It is filled once in the static block, before any
     * provider method can run.
     */
    private static final UriMatcher sUriMatcher;

    // Resource ids are reused as UriMatcher codes
    private static final int CALENDAR_TYPE = R.string.action_settings;
    private static final int CALENDAR_TYPE_ID = R.string.image_error;

    /**
     * The case labels in query, insert, delete and update switch on these values, so each pair
     * must stay distinct compile-time constants. A clash would make two URIs share a code.
     */
    private static final int EVENTS = R.string.home_label;
    private static final int EVENTS_ID = R.string.events_label;

    private static final int NOTES = R.string.notes_label;
    private static final int NOTES_ID = R.string.search_label;

    private static final int PHOTOS = R.string.week_view_lable;
    private static final int PHOTOS_ID = R.string.month_view_lable;

    private static final int SEARCH_HISTORY = R.string.calendar_settings_lable;
    private static final int SEARCH_HISTORY_ID = R.string.installed_plug_label;

    private static final int SEARCH_RESULT = R.string.manage_label;
    private static final int SEARCH_RESULT_ID = R.string.almanac_plug_label;

    private static final int VIEW_NOTES = R.string.calendar_view_lable;
    private static final int VIEW_NOTES_ID = R.string.day_view_lable;

    private static final int PLUGS = R.string.uninstall_label;
    private static final int PLUGS_ID = R.string.weather_plug_label;

    /**
     * Created in `onCreate` and shared by all calls. The database itself is opened on the first
     * query or write, not here.
     */
    private DatabaseHelper mOpenHelper;
    static {
        // `NO_MATCH` makes `match` return -1 for any URI not registered below. No case uses -1, so
        // such URIs reach the default branches, or the final throw in insert.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each table gets a collection path and a `/#` path. `#` matches only a run of digits, so
        // `calendarType/5` matches `CALENDAR_TYPE_ID` but `calendarType/abc` matches nothing.
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "calendarType",
                CALENDAR_TYPE);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "calendarType/#",
                CALENDAR_TYPE_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "events", EVENTS);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "events/#", EVENTS_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "notes", NOTES);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "notes/#", NOTES_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "photos", PHOTOS);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "photos/#", PHOTOS_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "searchHistory",
                SEARCH_HISTORY);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "searchHistory/#",
                SEARCH_HISTORY_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "searchResult",
                SEARCH_RESULT);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "searchResult/#",
                SEARCH_RESULT_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "viewNotes",
                VIEW_NOTES);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "viewNotes/#",
                VIEW_NOTES_ID);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "plugs", PLUGS);
        sUriMatcher.addURI("net.lorretor.calendar.provider.CalendarProvider", "plugs/#", PLUGS_ID);

        // Keys here must match the `calendar_type` columns created in `DatabaseHelper.onCreate`,
        // or queries naming a missing key fail inside the query builder.
        CalendarTypeMap = new HashMap<String, String>();
        CalendarTypeMap.put("_id", "_id");
        CalendarTypeMap.put("name", "name");
        CalendarTypeMap.put("description", "description");
        CalendarTypeMap.put("baseResName", "baseResName");
        CalendarTypeMap.put("baseResType", "baseResType");
        CalendarTypeMap.put("type", "type");
        CalendarTypeMap.put("editable", "editable");
        CalendarTypeMap.put("visible", "visible");
        CalendarTypeMap.put("addTime", "addTime");

        // Lists every column of the `events` table, so callers can read all of them by name.
        EventsMap = new HashMap<String, String>();
        EventsMap.put("_id", "_id");
        EventsMap.put("title", "title");
        EventsMap.put("description", "description");
        EventsMap.put("text", "text");
        EventsMap.put("type", "type");
        EventsMap.put("calendarTypeId", "calendarTypeId");
        EventsMap.put("iconResName", "iconResName");
        EventsMap.put("iconResType", "iconResType");
        EventsMap.put("alarmTime", "alarmTime");
        EventsMap.put("isChinaTime", "isChinaTime");
        EventsMap.put("ignoredYear", "ignoredYear");
        EventsMap.put("alarmPeriodLabel", "alarmPeriodLabel");
        EventsMap.put("repeatPeriodLabel", "repeatPeriodLabel");
        EventsMap.put("remindModeLabel", "remindModeLabel");
        EventsMap.put("alarmPeriod", "alarmPeriod");
        EventsMap.put("repeatPeriod", "repeatPeriod");
        EventsMap.put("remindMode", "remindMode");
        EventsMap.put("remindModeData", "remindModeData");
        EventsMap.put("data1", "data1");
        EventsMap.put("data2", "data2");
        EventsMap.put("data3", "data3");
        EventsMap.put("data4", "data4");
        EventsMap.put("animation", "animation");
        EventsMap.put("important", "important");
        EventsMap.put("completed", "completed");
        EventsMap.put("tagTime", "tagTime");
        EventsMap.put("addTime", "addTime");
        EventsMap.put("hasPhoto", "hasPhoto");

        NotesMap = new HashMap<String, String>();
        NotesMap.put("_id", "_id");
        NotesMap.put("title", "title");
        NotesMap.put("description", "description");
        NotesMap.put("text", "text");
        NotesMap.put("type", "type");
        NotesMap.put("calendarTypeId", "calendarTypeId");
        NotesMap.put("addTime", "addTime");
        NotesMap.put("tagTime", "tagTime");
        NotesMap.put("iconResName", "iconResName");
        NotesMap.put("iconResType", "iconResType");
        NotesMap.put("hasPhoto", "hasPhoto");
        NotesMap.put("animation", "animation");
        NotesMap.put("data1", "data1");
        NotesMap.put("data2", "data2");
        NotesMap.put("data3", "data3");
        NotesMap.put("data4", "data4");
        
        // `noteId` is the join key that both views use to attach a photo path to a note or an
        // event.
        PhotosMap = new HashMap<String, String>();
        PhotosMap.put("_id", "_id");
        PhotosMap.put("description", "description");
        PhotosMap.put("noteId", "noteId");
        PhotosMap.put("path", "path");
        PhotosMap.put("addTime", "addTime");

        SearchHistoryMap = new HashMap<String, String>();
        SearchHistoryMap.put("_id", "_id");
        SearchHistoryMap.put("keywords",
                "keywords");
        SearchHistoryMap.put("addTime",
                "addTime");

        // Used for `view_notes`, so it can include `path`, which comes from the joined photos
        // table and not from `notes` itself.
        ViewNotesMap = new HashMap<String, String>();
        ViewNotesMap.put("_id", "_id");
        ViewNotesMap.put("title", "title");
        ViewNotesMap.put("description", "description");
        ViewNotesMap.put("text", "text");
        ViewNotesMap.put("tagTime", "tagTime");
        ViewNotesMap.put("addTime", "addTime");
        ViewNotesMap.put("iconResName", "iconResName");
        ViewNotesMap.put("iconResType", "iconResType");
        ViewNotesMap.put("path", "path");
        ViewNotesMap.put("type", "type");
        ViewNotesMap.put("hasPhoto", "hasPhoto");
        ViewNotesMap.put("animation", "animation");
        ViewNotesMap.put("data1", "data1");
        ViewNotesMap.put("data2", "data2");
        ViewNotesMap.put("data3", "data3");
        ViewNotesMap.put("data4", "data4");

        // Serves the `view_events_notes` view, whose rows come from both notes and events. Only
        // columns present in both halves of that view's union are listed.
        SearchResultMap = new HashMap<String, String>();
        SearchResultMap.put("_id", "_id");
        SearchResultMap.put("title", "title");
        SearchResultMap.put("description", "description");
        SearchResultMap.put("text", "text");
        SearchResultMap.put("tagTime", "tagTime");
        SearchResultMap.put("addTime", "addTime");
        SearchResultMap.put("iconResName", "iconResName");
        SearchResultMap.put("iconResType", "iconResType");
        SearchResultMap.put("path", "path");
        SearchResultMap.put("type", "type");
        SearchResultMap.put("hasPhoto", "hasPhoto");
        SearchResultMap.put("animation", "animation");
        SearchResultMap.put("data1", "data1");
        SearchResultMap.put("data2", "data2");
        SearchResultMap.put("data3", "data3");
        SearchResultMap.put("data4", "data4");

        
        // Describes the `plugs` table, where rows record a package and class name plus an
        // installed flag.
        PlugsMap = new HashMap<String, String>();
        PlugsMap.put("_id", "_id");
        PlugsMap.put("name", "name");
        PlugsMap.put("packageName", "packageName");
        PlugsMap.put("className", "className");
        PlugsMap.put("installed", "installed");
        PlugsMap.put("addTime", "addTime");
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider is ready. The database file is not
        // touched until a helper open call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A fresh builder per call keeps table, map and appended where clause from leaking between
        // requests.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;
        // Every branch sets the table, the column map and `orderBy` before the query runs below. A
        // branch that skipped `orderBy` would not compile, because the variable must be definitely
        // assigned.
        switch (sUriMatcher.match(uri)) {
        case CALENDAR_TYPE:
            qb.setTables("calendar_type");
            qb.setProjectionMap(CalendarTypeMap);

            // An empty or null `sortOrder` falls back to this table's default. For example, a
            // query on `calendarType` with no order returns the oldest `addTime` first.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime asc";
            } else {
                orderBy = sortOrder;
            }

            break;

        case CALENDAR_TYPE_ID:
            qb.setTables("calendar_type");
            qb.setProjectionMap(CalendarTypeMap);
            // For `.../calendarType/5`, segment 0 is `calendarType` and segment 1 is `5`, giving
            // `_id=5`. The builder ANDs this with any caller selection, so the selection can
            // narrow the row but not widen it.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime asc";
            } else {
                orderBy = sortOrder;
            }

            break;

        // Events and notes default to newest `tagTime` first, while calendar types and plugs
        // default to oldest `addTime` first.
        case EVENTS:
            qb.setTables("events");
            qb.setProjectionMap(EventsMap);

            if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "tagTime desc";
			} else {
				orderBy = sortOrder;
			}

            break;

        case EVENTS_ID:
            qb.setTables("events");
            qb.setProjectionMap(EventsMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "tagTime desc";
            } else {
                orderBy = sortOrder;
            }

            break;

        case NOTES:
        	qb.setTables("notes");
            qb.setProjectionMap(NotesMap);

            if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "tagTime desc";
			} else {
				orderBy = sortOrder;
			}

            break;
            
        case NOTES_ID:
        	qb.setTables("notes");
            qb.setProjectionMap(NotesMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "tagTime desc";
            } else {
                orderBy = sortOrder;
            }

            break;
            
        // Reads the joined view, so each note row can carry a `path` from one of its photos.
        case VIEW_NOTES:
        	qb.setTables("view_notes");
            qb.setProjectionMap(ViewNotesMap);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "tagTime DESC";
            } else {
                orderBy = sortOrder;
            }

            break;
            
        case VIEW_NOTES_ID:
        	qb.setTables("view_notes");
            qb.setProjectionMap(ViewNotesMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "tagTime DESC";
            } else {
                orderBy = sortOrder;
            }

            break;
            
        case SEARCH_RESULT:
        	// Search results read the union view, which combines notes and events into one list
        	// sorted by `tagTime`.
        	qb.setTables("view_events_notes");
            qb.setProjectionMap(SearchResultMap);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "tagTime DESC";
            } else {
                orderBy = sortOrder;
            }

            break;
            
        case SEARCH_RESULT_ID:
        	qb.setTables("view_events_notes");
            qb.setProjectionMap(SearchResultMap);
            // In the union view, `_id` values come from two separate tables. A note and an event
            // with the same number can both match `_id=N`, so this URI may return two rows.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "tagTime DESC";
            } else {
                orderBy = sortOrder;
            }

            break;
        
        case PHOTOS:
        	qb.setTables("photos");
            qb.setProjectionMap(PhotosMap);

            // Photos and search history default to newest `addTime` first.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime desc";
            } else {
                orderBy = sortOrder;
            }

            break;

        case PHOTOS_ID:
        	qb.setTables("photos");
            qb.setProjectionMap(PhotosMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime desc";
            } else {
                orderBy = sortOrder;
            }
            break;

        case SEARCH_HISTORY:
        	qb.setTables("search_history");
            qb.setProjectionMap(SearchHistoryMap);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime desc";
            } else {
                orderBy = sortOrder;
            }

            break;

        case SEARCH_HISTORY_ID:
        	qb.setTables("search_history");
            qb.setProjectionMap(SearchHistoryMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime desc";
            } else {
                orderBy = sortOrder;
            }
            break;
            
        case PLUGS:
        	qb.setTables("plugs");
            qb.setProjectionMap(PlugsMap);

            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime ASC";
            } else {
                orderBy = sortOrder;
            }

            break;

        case PLUGS_ID:
        	qb.setTables("plugs");
            qb.setProjectionMap(PlugsMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "addTime ASC";
            } else {
                orderBy = sortOrder;
            }
            break;
            
        // Unregistered URIs are rejected before any database is opened.
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The readable handle opens or creates the database on first use. That is the point at
        // which `DatabaseHelper.onCreate` or `onUpgrade` runs.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Caller selection and selection args pass through unchanged. Only the appended `_id`
        // filter and the default order come from this provider.
        Cursor c = qb.query(
            db,            // The database to query
            projection,    // The columns to return from the query
            selection,     // The columns for the where clause
            selectionArgs, // The values for the where clause
            null,          // don't group the rows
            null,          // don't filter by row groups
            orderBy        // The sort order
        );

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported to callers.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
    	ContentValues values;
    	if (initialValues != null) {
    		// Copies the caller's values so the provider works on its own instance. A null
    		// argument becomes an empty set.
    		values = new ContentValues(initialValues);

        }
    	else {
    		values = new ContentValues();
    	}

    	// The writable handle is opened before matching, so even a URI that then fails to match
    	// opens or creates the database.
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId;

    	// Only collection URIs have cases here. Single-row URIs, `searchResult` and unknown URIs
    	// skip the switch and reach the final throw.
    	switch (sUriMatcher.match(uri)) {
    	case CALENDAR_TYPE:
    		// `SQLiteDatabase.insert` returns the new row id, or -1 on error. The check below
    		// treats any non-positive id as failure.
    		rowId = db.insert("calendar_type", "", values);
            // On success, the new row's URI is built from the table's content URI plus the id,
            // observers of that URI are notified, and the URI is returned. For row id 42 the
            // result ends in `/42`.
            if (rowId > 0) {
                Uri calendarTypeUri = ContentUris.withAppendedId(CalendarColumn.CalendarType.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(calendarTypeUri, null);
                return calendarTypeUri;
            }
    		break;

    	case EVENTS:
            rowId = db.insert("events", "", values);
            if (rowId > 0) {
                Uri eventsUri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(eventsUri, null);
                return eventsUri;
            }

            break;

    	case NOTES:
            rowId = db.insert("notes", "", values);
            if (rowId > 0) {
                Uri notesUri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(notesUri, null);
                return notesUri;
            }

            break;
            
        case VIEW_NOTES:
            // view_notes is a view and cannot be written, so writes through it go to notes.
            rowId = db.insert("notes", "", values);
            // The returned URI uses the `viewNotes` content URI even though the row is stored in
            // `notes`, so later reads through it go through the view.
            if (rowId > 0) {
                Uri viewNotesUri = ContentUris.withAppendedId(CalendarColumn.ViewNotes.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(viewNotesUri, null);
                return viewNotesUri;
            }

            break;
            
    	case PHOTOS:
            rowId = db.insert("photos", "", values);
            if (rowId > 0) {
                Uri photoUri = ContentUris.withAppendedId(CalendarColumn.Photos.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(photoUri, null);
                return photoUri;
            }

            break;

        case SEARCH_HISTORY:
            rowId = db.insert("search_history", "", values);
            if (rowId > 0) {
                Uri searchHistoryUri = ContentUris.withAppendedId(CalendarColumn.SearchHistory.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(searchHistoryUri, null);
                return searchHistoryUri;
            }
    		break;
    		
        case PLUGS:
            rowId = db.insert("plugs", "", values);
            if (rowId > 0) {
                Uri plugsUri = ContentUris.withAppendedId(CalendarColumn.Plugs.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(plugsUri, null);
                return plugsUri;
            }
    		break;
    	}

        // Reached both when a matched insert returned no row and when the URI had no insert case.
        // Callers cannot tell the two apart from the exception type.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Opens the database for writing before matching, so an unknown URI still opens it before
        // the exception.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String finalWhere;

        // Holds the number of rows the matched delete removed. Every branch assigns it before the
        // notification below.
        int count;

        switch (sUriMatcher.match(uri)) {
        // Collection deletes pass the caller's where clause through unchanged. A null where
        // deletes every row of the table.
        case CALENDAR_TYPE:
            count = db.delete("calendar_type", where, whereArgs);
            break;

        case CALENDAR_TYPE_ID:
            String calendarTypeId = uri.getPathSegments().get(1);
            // Builds a where clause that always pins the row id. For `.../calendarType/3` with
            // where `visible=0`, the result is `_id=3 AND (visible=0)`.
            finalWhere = "_id=" + calendarTypeId;
            if (!TextUtils.isEmpty(where)) {
                // The caller's clause is wrapped in parentheses so that an OR inside it cannot
                // escape the `_id` restriction.
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("calendar_type", finalWhere, whereArgs);
            break;

        case EVENTS:
            count = db.delete("events", where, whereArgs);
            break;

        case EVENTS_ID:
            String eventId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + eventId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("events", finalWhere, whereArgs);
            break;
            
        case NOTES:
            count = db.delete("notes", where, whereArgs);
            break;

        case NOTES_ID:
            String noteId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + noteId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("notes", finalWhere, whereArgs);
            break;
            
        // `view_notes` cannot be deleted from, so both `viewNotes` URIs delete from `notes`. That
        // removes the note but not its rows in `photos`.
        case VIEW_NOTES:
            count = db.delete("notes", where, whereArgs);
            break;

        case VIEW_NOTES_ID:
            String viewNotesId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + viewNotesId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("notes", finalWhere, whereArgs);
            break;
            
        // Deleting photos changes the `path` the views report for the affected note or event.
        case PHOTOS:
        	count = db.delete("photos", where, whereArgs);
        	break;

        case PHOTOS_ID:
            String photoId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + photoId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("photos", finalWhere, whereArgs);
            break;

        case SEARCH_HISTORY:
            count = db.delete("search_history", where, whereArgs);
            break;

        case SEARCH_HISTORY_ID:
            String searchHistoryId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + searchHistoryId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("search_history", finalWhere, whereArgs);
            break;
            
        case PLUGS:
            count = db.delete("plugs", where, whereArgs);
            break;

        case PLUGS_ID:
            String plugId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + plugId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.delete("plugs", finalWhere, whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies observers of the URI exactly as given, even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	@Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Update mirrors delete: the same URI codes, the same id-pinning where clause and the same
        // notification rule.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String finalWhere;

        // `SEARCH_RESULT` has no case here or in delete, so the union view is read-only through
        // this provider.
        switch (sUriMatcher.match(uri)) {
        // Collection updates apply the values to every row the caller's where selects. A null
        // where updates the whole table.
        case CALENDAR_TYPE:
        	count = db.update("calendar_type", values, where, whereArgs);
        	break;

        case CALENDAR_TYPE_ID:
        	String calendarTypeId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + calendarTypeId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("calendar_type", values, finalWhere, whereArgs);
        	break;
        	
        case EVENTS:
        	count = db.update("events", values, where, whereArgs);
            break;

        // For `.../events/7` with where `completed=0`, the clause becomes `_id=7 AND
        // (completed=0)`, so at most that one event changes.
        case EVENTS_ID:
            String eventId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + eventId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("events", values, finalWhere, whereArgs);
            break;
            
        case NOTES:
        	count = db.update("notes", values, where, whereArgs);
            break;

        case NOTES_ID:
            String noteId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + noteId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("notes", values, finalWhere, whereArgs);
            break;
            
        case VIEW_NOTES:
        	// Updates through `viewNotes` are applied to `notes`, since the view cannot be
        	// written.
        	count = db.update("notes", values, where, whereArgs);
            break;

        case VIEW_NOTES_ID:
            String viewNoteId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + viewNoteId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("notes", values, finalWhere, whereArgs);
            break;
            
        case PHOTOS:
        	count = db.update("photos", values, where, whereArgs);
            break;

        case PHOTOS_ID:
            String photoId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + photoId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("photos", values, finalWhere, whereArgs);
            break;

        case SEARCH_HISTORY:
        	count = db.update("search_history", values, where, whereArgs);
            break;

        case SEARCH_HISTORY_ID:
            String searchHistoryId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + searchHistoryId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("search_history", values, finalWhere, whereArgs);
            break;
            
        case PLUGS:
        	count = db.update("plugs", values, where, whereArgs);
            break;

        case PLUGS_ID:
            String plugId = uri.getPathSegments().get(1);
            finalWhere = "_id=" + plugId;
            if (!TextUtils.isEmpty(where)) {
                finalWhere = finalWhere + " AND " + "(" + where + ")";
            }

            count = db.update("plugs", values, finalWhere, whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI, so a single-row update notifies the row URI, not the
        // collection URI.
        getContext().getContentResolver().notifyChange(uri, null);
        // `count` is the number of rows SQLite reports as changed. Zero means no row matched.
        return count;
    }

    /**
     * Opens the database file named above and decides, from the stored version, whether to create
     * or rebuild the schema before the first handle is returned.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
            // A null cursor factory means the default cursor type is used.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Runs only when the database file has no schema yet. `_id INTEGER PRIMARY KEY` makes
        	// each `_id` the rowid, which is the value `insert` returns.
        	db.execSQL("CREATE TABLE calendar_type ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "name TEXT,"
                    + "description TEXT,"
                    + "baseResName TEXT,"
                    + "baseResType TEXT,"
                    + "type TEXT,"
                    + "editable BOOLEAN,"
                    + "visible BOOLEAN,"
                    + "addTime INTEGER"
                    + ");");

        	// Column order here need not match `EventsMap`, because reads go by name. Adding a
        	// column here also needs a map entry before callers can read it.
        	db.execSQL("CREATE TABLE events ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "title TEXT,"
                    + "description TEXT,"
                    + "text TEXT,"
                    + "type TEXT,"
                    + "calendarTypeId INTEGER,"
                    + "iconResName TEXT,"
                    + "iconResType TEXT,"
                    + "alarmTime INTEGER,"
                    + "isChinaTime BOOLEAN,"
                    + "ignoredYear BOOLEAN,"
                    + "completed INTEGER,"
                    + "alarmPeriodLabel TEXT,"
                    + "repeatPeriodLabel TEXT,"
                    + "remindModeLabel TEXT,"
                    + "alarmPeriod INTEGER,"
                    + "repeatPeriod TEXT,"
                    + "remindMode TEXT,"
                    + "remindModeData TEXT,"
                    + "animation TEXT,"
                    + "data1 TEXT,"
                    + "data2 TEXT,"
                    + "data3 TEXT,"
                    + "data4 TEXT,"
                    + "important BOOLEAN,"
                    + "hasPhoto BOOLEAN,"
                    + "tagTime INTEGER,"
                    + "addTime INTEGER"
                    + ");");

        	// `notes` is the table that all writes through both `notes` and `viewNotes` URIs end
        	// up in.
        	db.execSQL("CREATE TABLE notes ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "title TEXT,"
                    + "description TEXT,"
                    + "text TEXT,"
                    + "type TEXT,"
                    + "calendarTypeId INTEGER,"
                    + "data1 TEXT,"
                    + "data2 TEXT,"
                    + "data3 TEXT,"
                    + "data4 TEXT,"
                    + "animation TEXT,"
                    + "tagTime INTEGER,"
                    + "addTime INTEGER,"
                    + "iconResName TEXT,"
                    + "iconResType TEXT,"
                    + "hasPhoto BOOLEAN"
                    + ");");

        	// `noteId` is not declared as a foreign key, so deleting a note or an event leaves its
        	// photo rows in place.
        	db.execSQL("CREATE TABLE photos ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "description TEXT,"
                    + "noteId INTEGER,"
                    + "path TEXT,"
                    + "addTime INTEGER"
                    + ");");

            // Holds only keywords and the time they were added.
            db.execSQL("CREATE TABLE search_history ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "keywords TEXT,"
                    + "addTime INTEGER"
                    + ");");

            // Stores plug records that queries list by `addTime` by default.
            db.execSQL("CREATE TABLE plugs ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "name TEXT,"
                    + "packageName TEXT,"
                    + "className TEXT,"
                    + "addTime INTEGER,"
                    + "installed BOOLEAN"
                    + ");");

            // The left join keeps notes without photos, whose `path` is null. `GROUP BY a._id`
            // collapses a note with several photos to one row, with `path` taken from one of those
            // photos.
            db.execSQL("CREATE VIEW view_notes AS "
                    + "SELECT a._id AS _id,"
                    + "a.title AS title,"
                    + "a.description AS description,"
                    + "a.text AS text,"
                    + "a.iconResName AS iconResName,"
                    + "a.iconResType AS iconResType,"
                    + "b.path AS path,"
                    + "a.data1 AS data1,"
                    + "a.data2 AS data2,"
                    + "a.data3 AS data3,"
                    + "a.data4 AS data4,"
                    + "a.type AS type,"
                    + "a.calendarTypeId AS calendarTypeId,"
                    + "a.hasPhoto AS hasPhoto,"
                    + "a.tagTime AS tagTime,"
                    + "a.animation AS animation,"
                    + "a.addTime AS addTime"
                    + " FROM notes AS a " + "Left JOIN "
                    + "photos AS b " + "ON a._id = b.noteId"
                    + " GROUP BY a._id");

            // Must be created after `view_notes`, which it reads from. `UNION` merges notes and
            // events and drops only rows identical in every column, so a note and an event sharing
            // an `_id` both stay. Events get their `path` by joining `photos.noteId` to the event
            // id, the same column notes use.
            db.execSQL("CREATE VIEW view_events_notes AS "
                    + "SELECT a._id AS _id,"
                    + "a.title AS title,"
                    + "a.description AS description,"
                    + "a.text AS text,"
                    + "a.iconResName AS iconResName,"
                    + "a.iconResType AS iconResType,"
                    + "a.path AS path,"
                    + "a.type AS type,"
                    + "a.calendarTypeId AS calendarTypeId,"
                    + "a.hasPhoto AS hasPhoto,"
                    + "a.tagTime AS tagTime,"
                    + "a.animation AS animation,"
                    + "a.addTime AS addTime,"
                    + "a.data1 AS data1,"
                    + "a.data2 AS data2,"
                    + "a.data3 AS data3,"
                    + "a.data4 AS data4"
                    + " FROM "
                    + "(SELECT a._id,"
                    + "a.title,"
                    + "a.description,"
                    + "a.text,"
                    + "a.tagTime,"
                    + "a.animation,"
                    + "a.addTime,"
                    + "a.iconResName,"
                    + "a.iconResType,"
                    + "a.data1,"
                    + "a.data2,"
                    + "a.data3,"
                    + "a.data4,"
                    + "a.path,"
                    + "a.type,"
                    + "a.calendarTypeId,"
                    + "a.hasPhoto"
                    + " FROM view_notes AS a "
                    + "UNION "
                    + "SELECT a._id,"
                    + "a.title,"
                    + "a.description,"
                    + "a.text,"
                    + "a.tagTime,"
                    + "a.animation,"
                    + "a.addTime,"
                    + "a.iconResName,"
                    + "a.iconResType,"
                    + "a.data1,"
                    + "a.data2,"
                    + "a.data3,"
                    + "a.data4,"
                    + "b.path,"
                    + "a.type,"
                    + "a.calendarTypeId,"
                    + "a.hasPhoto"
                    + " FROM events AS a " + "Left JOIN "
                    + "photos AS b " + "ON a._id = b.noteId"
                    + " GROUP BY a._id) AS a");

        }
      
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logs, then rebuilds the whole schema whatever the two version numbers are. No rows
            // are carried over.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS calendar_type");
            db.execSQL("DROP TABLE IF EXISTS events");
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS photos");
            db.execSQL("DROP TABLE IF EXISTS search_history");
            db.execSQL("DROP TABLE IF EXISTS plugs");
            // The views are dropped after their base tables. `IF EXISTS` keeps each drop from
            // failing when an object is already gone.
            db.execSQL("DROP VIEW IF EXISTS view_notes");
            db.execSQL("DROP VIEW IF EXISTS view_events_notes");
            
            // Recreates every table and view in the same order as a fresh install, leaving the
            // database empty.
            onCreate(db);
        }
    }

}
