package net.lorretor.calendar.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CalendarColumn {
	public static final String AUTHORITY = "net.lorretor.calendar.provider.CalendarProvider";
	public static final String DATABASE_NAME = "lorretor_calendar.db";
	
	/**
	 * Never instantiated; every member is static and reached through the class name.
	 */
	private CalendarColumn() {}
	
	/**
	 * Left non-final, unlike its siblings, so the event-kind classes below can extend it. They can
	 * still call the private constructor because all of them are nested in one top-level class.
	 */
	public static class Events implements BaseColumns {
		public static final String TABLE_NAME = "events";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/events");
		
		public static final String TYPE = "type";
		
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		
		public static final String ADD_TIME = "addTime";
		public static final String TAG_TIME = "tagTime";
		public static final String ALARM_TIME = "alarmTime";
		public static final String ALARM_PERIOD = "alarmPeriod";
		public static final String ALARM_PERIOD_LABEL = "alarmPeriodLabel";
		public static final String REMIND_MODE = "remindMode";
		public static final String REMIND_MODE_DATA = "remindModeData";
		public static final String REMIND_MODE_LABEL = "remindModeLabel";
		
		public static final String COMPLETED = "completed";
		
		public static final String IMPORTANT = "important";
		public static final String IGNORED_YEAR = "ignoredYear";
		public static final String REPEAT_PERIOD = "repeatPeriod";
		public static final String REPEAT_PERIOD_LABEL = "repeatPeriodLabel";
		
		public static final String IS_CHINA_TIME = "isChinaTime";
		
		public static final String ICON_RES_TYPE = "iconResType";
		public static final String ICON_RES_NAME = "iconResName";
		public static final String HAS_PHOTO = "hasPhoto";
		
		public static final String CALENDAR_TYPE_ID = "calendarTypeId";
		
		public static final String TEXT = "text";
		
		/**
		 * Generic slots whose meaning depends on the event kind; BirthdayEvents, TravelEvents and
		 * CountDownEvents give some of them kind-specific names.
		 */
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
		
		public static final String ANIMATION = "animation";
		
		/**
		 * Values stored in the COMPLETED column: 1 for done and 0 for not done.
		 */
		public static final int COMPLETED_VALUE = 1;
		public static final int UNCOMPLETED_VALUE = 0;
		
		/**
		 * ORDER BY fragment that puts the largest tagTime first.
		 */
		public static final String DEFAULT_SORT_ORDER = "tagTime desc";
		
		private Events() {}
	}
	
	public static final class Photos implements BaseColumns {
		public static final String TABLE_NAME = "photos";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/photos");
		
		public static final String PATH = "path";
		public static final String NOTE_ID = "noteId";
		public static final String DESCRIPTION = "description";
		public static final String ADD_TIME = "addTime";
		
		public static final String DEFAULT_SORT_ORDER = "addTime desc";
		
		private Photos() {}
	}
	
	public static final class Notes implements BaseColumns {
		public static final String TABLE_NAME = "notes";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/notes");
		
		public static final String TYPE = "type";
		
		public static final String TAG_TIME = "tagTime";
		public static final String ADD_TIME = "addTime";
		
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		
		public static final String HAS_PHOTO = "hasPhoto";
		
		public static final String ICON_RES_TYPE = "iconResType";
		public static final String ICON_RES_NAME = "iconResName";
		
		public static final String CALENDAR_TYPE_ID = "calendarTypeId";
		
		public static final String TEXT = "text";
		
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
		
		public static final String ANIMATION = "animation";
		
		public static final String DEFAULT_SORT_ORDER = "tagTime desc";
		
		private Notes() {}
	}

	/**
	 * Declared with VIEW_NAME rather than TABLE_NAME, so it names a database view. Its columns
	 * repeat those of Notes and add PATH, a column name that Photos also uses.
	 */
	public static final class ViewNotes implements BaseColumns {
		public static final String VIEW_NAME = "view_notes";
		/**
		 * The URI segment viewNotes differs from the view name view_notes, so neither can be
		 * derived from the other.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/viewNotes");
		
		public static final String TYPE = "type";
		
		public static final String TAG_TIME = "tagTime";
		public static final String ADD_TIME = "addTime";
		
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		
		public static final String ICON_RES_TYPE = "iconResType";
		public static final String ICON_RES_NAME = "iconResName";
		
		public static final String CALENDAR_TYPE_ID = "calendarTypeId";
		
		public static final String TEXT = "text";
		
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
		
		public static final String ANIMATION = "animation";
		
		public static final String PATH = "path";
		public static final String HAS_PHOTO = "hasPhoto";
		
		/**
		 * Same ordering as Notes and Events; SQL keywords ignore case, so DESC and desc act alike.
		 */
		public static final String DEFAULT_SORT_ORDER = "tagTime DESC";
		
		private ViewNotes() {}
	}
	
	public static final class SearchResult implements BaseColumns {
		public static final String VIEW_NAME = "view_events_notes";
		/**
		 * The segment searchResult shares nothing with the view name view_events_notes.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/searchResult");
		
		public static final String TYPE = "type";
		
		public static final String TAG_TIME = "tagTime";
		public static final String ADD_TIME = "addTime";
		
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		
		public static final String ICON_RES_TYPE = "iconResType";
		public static final String ICON_RES_NAME = "iconResName";

		public static final String CALENDAR_TYPE_ID = "calendarTypeId";

		public static final String TEXT = "text";

		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";

		public static final String ANIMATION = "animation";

		public static final String PATH = "path";
		public static final String HAS_PHOTO = "hasPhoto";

		public static final String DEFAULT_SORT_ORDER = "tagTime DESC";
		
		private SearchResult() {}
	}
	
	public static final class Plugs implements BaseColumns {
		public static final String TABLE_NAME = "plugs";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/plugs");
		
		public static final String NAME = "name";
		public static final String CLASS_NAME = "className";
		public static final String PACKAGE_NAME = "packageName";
		public static final String INSTALLED = "installed";
		
		public static final String ADD_TIME = "addTime";
		
		/**
		 * ASC puts the oldest addTime first, the reverse of the note and event lists.
		 */
		public static final String DEFAULT_SORT_ORDER = "addTime ASC";
		
		private Plugs() {}
	}
	
	public static final class CalendarType implements BaseColumns {
		public static final String TABLE_NAME = "calendar_type";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/calendarType");
		
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		
		public static final String ADD_TIME = "addTime";
		
		public static final String BASE_RES_TYPE = "baseResType";
		public static final String BASE_RES_NAME = "baseResName";
		
		public static final String VISIBLE = "visible";
		public static final String EDITABLE = "editable";
		
		public static final String TYPE = "type";
		
		public static final String DEFAULT_SORT_ORDER = "addTime asc";
		
		private CalendarType() {}
	}
	
	public static final class SearchHistory implements BaseColumns {
		public static final String TABLE_NAME = "search_history";
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/searchHistory");
		
		public static final String KEYWORDS = "keywords";
		
		public static final String ADD_TIME = "addTime";
		
		/**
		 * Newest search first.
		 */
		public static final String DEFAULT_SORT_ORDER = "addTime desc";
		
		private SearchHistory() {}
	}
	
	public static final class BirthdayEvents extends Events {
		/**
		 * Birthday rows keep their contact id in the generic data1 column.
		 */
		public static final String CONTACTS_ID = "data1";
		/**
		 * Field hiding: BirthdayEvents.ALARM_TIME is "data2", while Events.ALARM_TIME is
		 * "alarmTime". The column used therefore depends on which class name qualifies the
		 * constant. Inherited names such as TITLE still resolve to the Events values.
		 */
		public static final String ALARM_TIME = "data2";
		
		public BirthdayEvents() {}
	}

	/**
	 * START_ALL_DAY, END_ALL_DAY and END_TIME take data1 to data3. Because ALARM_TIME is not
	 * redeclared, it still means the alarmTime column here.
	 */
	public static final class TravelEvents extends Events {
	    public static final String START_ALL_DAY = "data1";
	    public static final String END_ALL_DAY = "data2";
	    public static final String END_TIME = "data3";

	    public TravelEvents() {}
	}

	public static final class CountDownEvents extends Events {
	    /**
	     * Like BirthdayEvents, this hides ALARM_TIME with "data2"; data1 stays under its generic
	     * name.
	     */
	    public static final String ALARM_TIME = "data2";

	    public CountDownEvents() {}
	}
}
