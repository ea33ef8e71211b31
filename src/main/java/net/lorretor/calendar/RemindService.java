/*
 * Schedules calendar event reminders and delivers them when they fall due. A plain start, or a
 * change notified on the events URI, runs run() on a new thread: it reloads the events that are
 * not completed, works out each one's real alarm time, registers one wake-up alarm per event
 * through setAlarm, and then reloads the calendar types. When an alarm fires, onStartCommand hands
 * the event to doRemind. doRemind plays a sound, vibrates or wakes and unlocks the screen
 * according to the event's remind mode, and shows a full-screen overlay. It then schedules the
 * next repeat or marks the event completed. The overlay's two buttons undo the sound and the
 * screen locks, and the second one also sets a one-off snooze alarm.
 */
package net.lorretor.calendar;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.lorretor.calendar.animation.AbstractAnimation;
import net.lorretor.calendar.animation.LorretorAnimations;
import net.lorretor.calendar.app.AnimationDialog;
import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn.CalendarType;
import net.lorretor.calendar.provider.CalendarColumn.Events;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.util.DateUtils;

public class RemindService extends Service implements Runnable {

	/**
	 * Action that marks a start as a due reminder; a start with any other action, or with a null
	 * intent, reloads all reminders instead.
	 */
	public static final String ACTION_REMIND = "net.lorretor.calendar.action.REMIND";
	
	//none, every_day, every_week, every_two_weeks, every_month, every_year
	public static final String REMIND_REPEAT_NONE = "none"; //没有重复
	/**
	 * These strings are compared with the repeatPeriod column; a value matching none of them is
	 * neither rescheduled nor marked completed by doRemind.
	 */
	public static final String REMIND_REPEAT_EVERY_DAY = "every_day"; //每天
	public static final String REMIND_REPEAT_EVERY_WEEK = "every_week"; //每周
	public static final String REMIND_REPEAT_EVERY_TWO_WEEKS = "every_two_weeks"; //每两周，隔周
	public static final String REMIND_REPEAT_EVERY_MONTH = "every_month"; //每月
	public static final String REMIND_REPEAT_EVERY_YEAR = "every_year"; //每年
		
	/**
	 * Only one player exists at a time. mPlaying is true from a successful start until stop(), and
	 * while it is set playRingAlarm returns early, so a reminder firing during another one's sound
	 * plays nothing.
	 */
	private MediaPlayer mMediaPlayer;
	private boolean mPlaying = false;
	

	/**
	 * Both are created in OnLightAndUnLock and given back in closeLightAndLock; each new reminder
	 * replaces them.
	 */
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;	
	/**
	 * Events that will alarm, rebuilt by run() while it holds this list's lock; doRemind swaps the
	 * intent's copy for the matching entry here.
	 */
	private ArrayList<EventData> mAllData;
	/**
	 * Calendar types reloaded by run() after the events, searched by getTypeData.
	 */
	private ArrayList<CalendarTypeData> mAllTypeData;
	private AlarmManager mAlarmManager;
	/**
	 * Event picked during one setAllAlarms pass, then stored or cleared through DBUtils;
	 * doRemind's setAlarm calls also change it but do not store it.
	 */
	private EventData mSaveEventData;
	
	/**
	 * The dismiss button. The attached flag guards removeView, so a view that is no longer in the
	 * window manager is not removed twice.
	 */
	private AnimationDialog.OnClickListener mKnowClickListener = new AnimationDialog.OnClickListener() {
		@Override
		public void onClick(AnimationDialog dlg) {
	        WindowManager wm = (WindowManager)RemindService.this.getSystemService(Context.WINDOW_SERVICE); 
			if (dlg.isAttached()) {				
				wm.removeView(dlg.getContent());
				dlg.setAttached(false);
			}
			stop();
			closeLightAndLock();
		}
	};
	
	/**
	 * The snooze button ends the reminder like the dismiss button, then schedules the same data
	 * again after the configured number of minutes.
	 */
	private AnimationDialog.OnClickListener mWaitClickListener = new AnimationDialog.OnClickListener() {
		@Override
		public void onClick(AnimationDialog dlg) {	
	        WindowManager wm = (WindowManager)RemindService.this.getSystemService(Context.WINDOW_SERVICE); 
			if (dlg.isAttached()) {
				wm.removeView(dlg.getContent());
				dlg.setAttached(false);
			}
			stop();
			closeLightAndLock();
			
			BaseData data = dlg.getBaseData();
			// Minutes to wait; for example, 10 gives 1000*60*10 = 600,000 ms from now.
			int approachTime = Configuration.getInstance(getBaseContext()).getWaitMomentValue();
			
			Intent intent = new Intent(getBaseContext(), RemindService.class);
			intent.setAction(RemindService.ACTION_REMIND);
			intent.putExtra("data", data);
			intent.putExtra("wait", true);
			
			// The negated id as request code, so the snooze has its own slot and leaves the event's
			// next regular alarm in place. A second snooze of the event replaces the first.
			int reqCode = -(int)data.getId();
			PendingIntent pendingIntent = 
					PendingIntent.getService(getBaseContext(), reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long realAlarmTime = System.currentTimeMillis() + 1000*60*approachTime;	
			// Cancelling first drops any snooze still pending in this slot before the new time is
			// set.
			mAlarmManager.cancel(pendingIntent);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, realAlarmTime, pendingIntent);
		}
	};
		
	/**
	 * Reloads everything on any change under the events URI (registered with descendants). The
	 * Handler binds onChange to the thread that builds the service, and loadAllReminds moves the
	 * work off it.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			System.out.println("ContentObserver.onChange::loadAllReminds");
			loadAllReminds();
		}
	};
	
	/**
	 * Turning the screen off only silences the sound; the overlay and the locks stay until a
	 * button is pressed.
	 */
	private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println(":::::::::::::::::::action:" + action);
			stop();//stop play
		}
	};	
	
	/**
	 * The lists are created before the observer and the receiver are registered, so a reload can
	 * lock mAllData from the first notification on.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		System.out.println("RemindService::onCreate():::::::::::::::::::::::::::");
		mAllData = new ArrayList<EventData>();
		mAllTypeData = new ArrayList<CalendarTypeData>();		
		mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		this.getContentResolver().registerContentObserver(Events.CONTENT_URI, true, mContentObserver);
		
		IntentFilter powerFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mPowerReceiver, powerFilter);
	}
	
	/**
	 * Unregistering stops reloads and the screen-off handling; alarms already given to
	 * AlarmManager still start the service when they fire.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		System.out.println("RemindService::onDestroy():::::::::::::::::::::::::::");
		this.getContentResolver().unregisterContentObserver(mContentObserver);
		unregisterReceiver(mPowerReceiver);
	}
	
	/**
	 * A restart that delivers a null intent takes the reload branch below.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		System.out.println("RemindService::onStartCommand():::::::::::::::::::::::::::");
		String action = null;	
		if (intent != null) {
			action = intent.getAction();
		}
		
		if (ACTION_REMIND.equals(action)) {
			// The extra written by setAlarm under "data", and "wait" for a snooze. A start without
			// this action reloads everything instead.
			EventData data = (EventData)intent.getSerializableExtra("data");
			doRemind(data, intent.getBooleanExtra("wait", false));
		}
		else {
			System.out.println("onStartCommand::loadAllReminds");
			loadAllReminds();
		}
		
		// The service is never stopped here, so it stays running between reminders.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Gives the reminder in the chosen mode, shows the overlay, then moves a repeating event to
	 * its next time or marks a one-off event completed. Returns at once on null data.
	 */
	private void doRemind(EventData data, boolean wait) {
		if (data == null) {
			return;
		}
		
		// indexOf uses EventData's equals. When no match is found, the copy carried in the intent
		// is used as it is.
		int index = mAllData.indexOf(data);
		if (index >= 0 && index < mAllData.size()) {
			data = mAllData.get(index);
		}
		//播放声音
		String remindModel = data.getRemindMode();
		// A mode matching none of these values gives no sound, vibration or wake-up, but the
		// overlay below is still shown.
		if (getString(R.string.remind_model_mute_value).equals(remindModel)) { //无提醒
			OnLightAndUnLock();//亮屏和解锁
		}
		else if (getString(R.string.remind_model_ring_value).equals(remindModel)) { //铃声
			playRingAlarm(data);
			OnLightAndUnLock();//亮屏和解锁
		}
		else if (getString(R.string.remind_model_music_value).equals(remindModel)) { //音乐
			playMusicAlarm(data);
			OnLightAndUnLock();//亮屏和解锁
		}
		else if (getString(R.string.remind_model_vibration_value).equals(remindModel)) { //震动
			vibrate();
			OnLightAndUnLock();//亮屏和解锁
		}
		else if (getString(R.string.remind_model_vibration_and_ring_value).equals(remindModel)) { //震动和铃声
			vibrate();
			playRingAlarm(data);
			OnLightAndUnLock();//亮屏和解锁
		}	
		//显示闹钟
		showAlarm(data);
		
		// A snoozed reminder was moved on, or marked completed, when it first rang.
		if (wait) {
			return;
		}
		
		//重复周期设置完成
		String repeatPeriod = data.getRepeatPeriod();
		// A reminder whose settings block it through canRemind still gets rescheduled or completed
		// here, since only the effects check that flag.
		if (REMIND_REPEAT_NONE.equals(repeatPeriod) == false) {
			// These fit in int: a day is 86,400,000 ms, and two weeks are 1,209,600,000 ms, below
			// Integer.MAX_VALUE.
			int oneDay = (1000*60*60*24);
			int oneWeek = oneDay * 7;
			int twoWeek = oneWeek * 2;
			long realAlarmTime;
						
			System.out.println("doRemind");
			if (REMIND_REPEAT_EVERY_DAY.equals(repeatPeriod)) {
				realAlarmTime = data.getRealAlarmTime();
				// The step starts from the time that just fired, not from now, so a daily 08:00
				// reminder stays at 08:00.
				realAlarmTime = realAlarmTime + oneDay;
				
				data.setRealAlarmTime(realAlarmTime);	
				setAlarm(data);
			}
			else if (REMIND_REPEAT_EVERY_WEEK.equals(repeatPeriod)) {				
				realAlarmTime = data.getRealAlarmTime();
				realAlarmTime = realAlarmTime + oneWeek;
				
				data.setRealAlarmTime(realAlarmTime);	
				setAlarm(data);
			}
			else if (REMIND_REPEAT_EVERY_TWO_WEEKS.equals(repeatPeriod)) {
				realAlarmTime = data.getRealAlarmTime();
				realAlarmTime = realAlarmTime + twoWeek;
				
				data.setRealAlarmTime(realAlarmTime);	
				setAlarm(data);
			}
			else if (REMIND_REPEAT_EVERY_MONTH.equals(repeatPeriod)) {
				realAlarmTime = data.getRealAlarmTime();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(realAlarmTime);
				int month = calendar.get(Calendar.MONTH);
				// Calendar is lenient here: month 11 plus one rolls into January of the next year,
				// and a day of 31 set into a 30-day month spills into the following month.
				calendar.set(Calendar.MONTH, month + 1);
				realAlarmTime = calendar.getTimeInMillis();
				
				data.setRealAlarmTime(realAlarmTime);	
				setAlarm(data);
			}
			else if (REMIND_REPEAT_EVERY_YEAR.equals(repeatPeriod)) {
				realAlarmTime = data.getRealAlarmTime();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(realAlarmTime);
				int year = calendar.get(Calendar.YEAR);
				// With the lenient Calendar, a February 29 alarm moves to March 1 of a year that
				// has no February 29.
				calendar.set(Calendar.YEAR, year + 1);
				realAlarmTime = calendar.getTimeInMillis();
				
				data.setRealAlarmTime(realAlarmTime);	
				setAlarm(data);
			}
		}
		else {
			// A one-off event is done once it rings; its row is then left out of later reloads.
			setCompleted(data);
		}
	}
	
	/**
	 * Writes completed = 1 to the event's row by id; run() selects only rows with completed = 0.
	 */
	private void setCompleted(EventData data) {
		ContentValues values = new ContentValues();		
		values.put("completed", 1);//设置为完成
		
		Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, data.getId());
		getContentResolver().update(uri, values, null, null);
	}
	
	//显示动画
	private void showAlarm(EventData data) {
		
		// When reminders are switched off in Configuration, no overlay is shown; the sound,
		// vibration and wake-up helpers check the same flag.
		boolean canRemind = Configuration.getInstance(RemindService.this).canRemind();
		if (canRemind == false) {
			return;
		}
		
		if (data != null) {		
			String title = data.getTitle();
			String text = data.getText();
			// A new dialog is built for every reminder, so two reminders close together give two
			// overlays.
			AbstractAnimation animation = LorretorAnimations.getAnimation(this, data);
			String mKnowButtonLabel = getString(R.string.i_know_label);
			String mWaitButtonLabel = getString(R.string.wait_moment_label);
			
			AnimationDialog dlg = new AnimationDialog(this, animation, 
					title, text, mKnowButtonLabel, mWaitButtonLabel, 
					mKnowClickListener, mWaitClickListener);
			
			WindowManager wm = (WindowManager)RemindService.this.getSystemService(Context.WINDOW_SERVICE);
			
			// A full-screen translucent system alert window that keeps the screen on while it is
			// shown; this window type needs the system alert window permission.
			WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.MATCH_PARENT, 
	                0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
	                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	                PixelFormat.TRANSLUCENT);
					
			dlg.setBaseData(data);
			// The flag is set before the view is added, so the button listeners know to remove it.
			dlg.setAttached(true);
			wm.addView(dlg.getContent(), mParams);
		}
	}
	
	/**
	 * Linear search over the loaded types; returns the first type whose mime type equals the given
	 * string, or null for a null type or no match.
	 */
	public CalendarTypeData getTypeData(String type) {	
		if (mAllTypeData != null && type != null) {
			for (CalendarTypeData data : mAllTypeData) {
				if (type.equals(data.getMimeType())) {
					return data;
				}
			}
		}		
		return null;
	}
	
	/**
	 * Opens the event through a lorretor: URI whose host is the data's type, as a new task because
	 * a service has no task of its own. A missing handler is only logged.
	 */
	protected void viewData(CalendarTypeData type, BaseData data) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The event's type becomes the host of the URI, so the activity that handles that host is
		// the one opened.
		intent.setData(Uri.parse("lorretor://" + data.getType()));
		intent.putExtra("type", type);
		intent.putExtra("data", data);
		
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Music and ring modes take the same path; the sound URI comes from the event's remind data
	 * either way.
	 */
	private void playMusicAlarm(EventData data) {
		boolean canRemind = Configuration.getInstance(RemindService.this).canRemind();
		if (canRemind == false) {
			return;
		}
		playRingAlarm(data);
	}
	
	/**
	 * Plays the event's sound once on the alarm stream. A failed setup is printed and the reminder
	 * goes on without sound.
	 */
	private void playRingAlarm(EventData data) {
		
		if (mPlaying) {
			return;
		}
		
		boolean canRemind = Configuration.getInstance(RemindService.this).canRemind();
		if (canRemind == false) {
			return;
		}

		// The remind data holds the sound's URI; setDataSource resolves it through this context.
		String remindData = data.getRemindData();
		Uri uri = Uri.parse(remindData);
		
		mMediaPlayer = new MediaPlayer();  
		mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		try {
			mMediaPlayer.setDataSource(this, uri);
			// The stream type has to be set before prepare() to take effect.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);  
			// Not looping: when the sound ends, onCompletion releases the player and gives back
			// the screen locks, while the overlay stays.
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();  
			mPlaying = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A sound that could not be started gives its player back.
		if (mPlaying == false) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void vibrate() {
		boolean canRemind = Configuration.getInstance(RemindService.this).canRemind();
		if (canRemind == false) {
			return;
		}
		
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// One 1000 ms buzz, not repeated.
		vibrator.vibrate(1000);
	}
	
	/**
	 * Wakes the screen and, if the keyguard is showing, disables it so the overlay can be seen.
	 */
	private void OnLightAndUnLock() {
		boolean canRemind = Configuration.getInstance(RemindService.this).canRemind();
		if (canRemind == false) {
			return;
		}
		
		// Locks still held for an earlier reminder are given back before they are replaced.
		closeLightAndLock();
		//亮屏
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The lock has no
		// timeout and is held until closeLightAndLock.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK  
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");  
		mWakeLock.acquire();//获取资源
		
		//解锁
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// A new keyguard lock is made each time; closeLightAndLock re-enables through the latest
		// one.
		mKeyguardLock = km.newKeyguardLock("unLock");//创建密钥锁实例 
		
		boolean isLocked = km.isKeyguardLocked(); //是否锁屏
		if (isLocked) {   
	           mKeyguardLock.disableKeyguard();//解锁
	    }
	}	
	
	/**
	 * Gives back what an earlier OnLightAndUnLock call took, if any. The keyguard is re-enabled
	 * only if it is currently not showing.
	 */
	private void closeLightAndLock() {
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = km.isKeyguardLocked(); //是否锁屏
		if (isLocked == false && mKeyguardLock != null) {   
			mKeyguardLock.reenableKeyguard();//锁屏
	    }
		//关屏
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	/**
	 * Ends the reminder in the same way as when the sound completes.
	 */
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			RemindService.this.stop();
			closeLightAndLock();
		}
	};
	
	/**
	 * Called once the single play-through ends.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			RemindService.this.stop();
			closeLightAndLock();
		}
	};

	/**
	 * Stops the player if it is still playing and releases it, also after its sound has ended.
	 * mPlaying is cleared in the same step, so the next ring can start a new player.
	 */
	private void stop() {
		// Exceptions from the player are printed, not thrown, so the button listeners still go on
		// to release the locks.
		try {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
				mPlaying = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//初始化所有日程信息
	private void loadAllReminds() {
		// Each call starts its own thread. Overlapping reloads run one after another, because each
		// takes the lock on the same list object, and the last one to finish sets the alarms.
		System.out.println("loadAllReminds");
    	// The list is cleared and refilled on a new thread, under the mAllData lock held by
    	// run().
    	if (mAllData == null) {
    		mAllData = new ArrayList<EventData>();
    	}
    	
    	Thread thread = new Thread(this);
    	thread.start();
	}

	/**
	 * The service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		
		// The events are loaded first, under the mAllData lock, and the types after that under
		// their own lock; neither block waits for the other lock.
		synchronized (mAllData) {
			mAllData.clear();
			
			Cursor cursor = null;
	    	// Only events not yet completed; the newest tagTime comes first, and that order
	    	// carries into mAllData and the order setAlarm is called.
	    	String selection = "completed = 0";
	    	String[] selectionArgs = null;
	    	
	    	long nowTime = System.currentTimeMillis();	    	
	    	Uri uri = Events.CONTENT_URI;
			cursor = getContentResolver().query(uri, null, selection, selectionArgs, "tagTime desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					boolean add = true;
					
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
					String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					// Times are stored in seconds and used in milliseconds; for example,
					// 1,700,000,000 s becomes 1,700,000,000,000 ms.
					long alarmTime = cursor.getLong(cursor.getColumnIndexOrThrow("alarmTime")) * 1000;
					boolean isChinaTime = (cursor.getInt(cursor.getColumnIndexOrThrow("isChinaTime")) != 0);
					boolean ignoredYear = (cursor.getInt(cursor.getColumnIndexOrThrow("ignoredYear")) != 0);
					boolean completed = (cursor.getInt(cursor.getColumnIndexOrThrow("completed")) == 1);
					int alarmPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("alarmPeriod"));
					String repeatPeriod = cursor.getString(cursor.getColumnIndexOrThrow("repeatPeriod"));
					String remindMode = cursor.getString(cursor.getColumnIndexOrThrow("remindMode"));
					String remindModeData = cursor.getString(cursor.getColumnIndexOrThrow("remindModeData"));		
					String animation = cursor.getString(cursor.getColumnIndexOrThrow("animation"));
					boolean important = (cursor.getInt(cursor.getColumnIndexOrThrow("important")) != 0);
					long addTime = cursor.getLong(cursor.getColumnIndexOrThrow("addTime")) * 1000;
					String alarmPeriodLabel = cursor.getString(cursor.getColumnIndexOrThrow("alarmPeriodLabel"));
					String repeatPeriodLabel = cursor.getString(cursor.getColumnIndexOrThrow("repeatPeriodLabel"));
					String remindModeLabel = cursor.getString(cursor.getColumnIndexOrThrow("remindModeLabel"));
					
					String data1 = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
					String data2 = cursor.getString(cursor.getColumnIndexOrThrow("data2"));
					String data3 = cursor.getString(cursor.getColumnIndexOrThrow("data3"));
					String data4 = cursor.getString(cursor.getColumnIndexOrThrow("data4"));
					
					//设置闹钟实际时间，采用realAlarmTime，而非alarmTime
					long realAlarmTime = alarmTime;
					
					//农历时间转为公历时间
					if (isChinaTime) {
						// For a lunar event, the stored year, month and day are read as a lunar
						// date and written back as the solar date DateUtils gives, keeping the
						// time of day. The +1 and -1 convert between Calendar's zero-based month
						// and the one-based lunar and solar fields.
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(realAlarmTime);
						
						int lunarYear = calendar.get(Calendar.YEAR);
						int lunarMonth = calendar.get(Calendar.MONTH) + 1;
						int lunarDay = calendar.get(Calendar.DAY_OF_MONTH);
						
						DateUtils.Lunar mLunar = new DateUtils.Lunar();
						mLunar.lunarYear = lunarYear;
						mLunar.lunarMonth = lunarMonth;
						mLunar.lunarDay = lunarDay;
						
						DateUtils.Solar solar = DateUtils.LunarToSolar(mLunar);
						
						calendar.set(Calendar.YEAR, solar.solarYear);
						calendar.set(Calendar.MONTH, solar.solarMonth - 1);
						calendar.set(Calendar.DATE, solar.solarDay);
						
						realAlarmTime = calendar.getTimeInMillis();
					}					
					// The event's date is moved to the current year, and to the next year if that
					// moment has already passed. For example, a March 5 event seen in June becomes
					// March 5 of next year. This check uses the event time, before the lead time
					// below is taken off.
					if (ignoredYear) {
						Calendar calNow = Calendar.getInstance();
						Calendar calAdj = Calendar.getInstance();
						calAdj.setTimeInMillis(realAlarmTime);
						int alarmYear = calAdj.get(Calendar.YEAR);
						int nowYear = calNow.get(Calendar.YEAR);
						if (alarmYear != nowYear) {
							calAdj.set(Calendar.YEAR, nowYear);
						}
						long alr = calAdj.getTimeInMillis();
						if (alr < calNow.getTimeInMillis()) {
							calAdj.set(Calendar.YEAR, nowYear + 1);
						}
						realAlarmTime = calAdj.getTimeInMillis();
					}					
					// alarmPeriod is the lead time in minutes: negative drops the event, 0 rings
					// at the event time, and 30 rings 1,800,000 ms earlier. The product is
					// computed in int, so it is exact only up to 35,791 minutes.
					if (alarmPeriod < 0) {//无提醒
						add = false;
					}
					else if (alarmPeriod > 0) {
						realAlarmTime = realAlarmTime - 1000*60*alarmPeriod;
					}						
					// An overdue time is moved forward to the next repeat; the lead time is
					// already applied, so the result is a reminder time.
					if (nowTime > realAlarmTime) {
                        if (REMIND_REPEAT_EVERY_DAY.equals(repeatPeriod)) {
                            Calendar alarmTimeCalendar = Calendar.getInstance();
                            alarmTimeCalendar.setTimeInMillis(realAlarmTime);
                            // Steps a day at a time until the time is no longer before now. For
                            // example, an 08:00 alarm three days old, with now at 09:00, takes
                            // four steps and ends at tomorrow 08:00. Adding to DAY_OF_YEAR keeps
                            // the wall-clock hour.
                            while(alarmTimeCalendar.getTimeInMillis() < nowTime){
                                alarmTimeCalendar.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            realAlarmTime = alarmTimeCalendar.getTimeInMillis();
                        }
                        else if (REMIND_REPEAT_EVERY_WEEK.equals(repeatPeriod)) {
                            Calendar alarmTimeCalendar = Calendar.getInstance();
                            alarmTimeCalendar.setTimeInMillis(realAlarmTime);
                            while(alarmTimeCalendar.getTimeInMillis() < nowTime){
                                alarmTimeCalendar.add(Calendar.DAY_OF_YEAR, 7);
                            }
                            realAlarmTime=alarmTimeCalendar.getTimeInMillis();
                        }
                        else if (REMIND_REPEAT_EVERY_TWO_WEEKS.equals(repeatPeriod)) {
                            Calendar alarmTimeCalendar = Calendar.getInstance();
                            alarmTimeCalendar.setTimeInMillis(realAlarmTime);
                            while(alarmTimeCalendar.getTimeInMillis() < nowTime){
                                alarmTimeCalendar.add(Calendar.DAY_OF_YEAR, 14);
                            }
                            realAlarmTime=alarmTimeCalendar.getTimeInMillis();
                        }
                        else if (REMIND_REPEAT_EVERY_MONTH.equals(repeatPeriod)) {
                            // Keeps the day and time but takes the current year and month; if that
                            // is still past, the next month. For example, the 10th seen on the
                            // 15th becomes the 10th of next month.
                            Calendar alarmTimeCalendar = Calendar.getInstance();	
                            alarmTimeCalendar.setTimeInMillis(realAlarmTime);
                            
                            Calendar calendarNow = Calendar.getInstance();
                            calendarNow.setTimeInMillis(nowTime);
                            
                            int currentMonth = calendarNow.get(Calendar.MONTH);
                            
                            alarmTimeCalendar.set(Calendar.YEAR, calendarNow.get(Calendar.YEAR));
                            alarmTimeCalendar.set(Calendar.MONTH, currentMonth);                            
                            realAlarmTime =  alarmTimeCalendar.getTimeInMillis();
                            
                            if (nowTime > realAlarmTime) {
                            	alarmTimeCalendar.set(Calendar.MONTH, currentMonth+1);
                            	realAlarmTime =  alarmTimeCalendar.getTimeInMillis();
                            }
                        }
                        else if (REMIND_REPEAT_EVERY_YEAR.equals(repeatPeriod)) {
                            // Same as the monthly case, one year at a time: this year's date, or
                            // next year's if it has passed.
                            Calendar alarmTimeCalendar = Calendar.getInstance();
                            alarmTimeCalendar.setTimeInMillis(realAlarmTime);
                            
                            Calendar calendarNow = Calendar.getInstance();
                            calendarNow.setTimeInMillis(nowTime);
                            
                            int currentYear = calendarNow.get(Calendar.YEAR);
                            
                            alarmTimeCalendar.set(Calendar.YEAR, currentYear);                            
                            realAlarmTime =  alarmTimeCalendar.getTimeInMillis();
                            
                            if (nowTime > realAlarmTime) {
                            	alarmTimeCalendar.set(Calendar.YEAR, currentYear + 1);
                            	realAlarmTime =  alarmTimeCalendar.getTimeInMillis();
                            }
                        }						
                        else if (REMIND_REPEAT_NONE.equals(repeatPeriod)) {
                            add = false;                            
                        }                       							
					}	
					
					//设置
					EventData data = new EventData();
					data.setId(id);
					data.setTitle(title);
					data.setText(text);
					data.setType(type);
					data.setAlarmTime(alarmTime);
					data.setChinaCalendar(isChinaTime);
					data.setIgnoredYear(ignoredYear);
					data.setCompleted(completed);
					data.setAlarmPeriod(alarmPeriod);
					data.setRepeatPeriod(repeatPeriod);
					data.setRemindMode(remindMode);
					data.setRemindData(remindModeData);					
					data.setAnimation(animation);					
					data.setImportant(important);
					data.setRealAlarmTime(realAlarmTime);	
					data.setAddTime(addTime);
					
					data.setAlarmPeriodLabel(alarmPeriodLabel);
					data.setRemindModeLabel(remindModeLabel);
					data.setRepeatPeriodLabel(repeatPeriodLabel);
					
					data.setData1(data1);
					data.setData2(data2);
					data.setData3(data3);
					data.setData4(data4);
					// Only events still wanted go into the list; the rest are built but discarded.
					if (completed == false && add) {		
						mAllData.add(data);
					}
				}
					
				if (cursor.isClosed() == false) {
					cursor.close();
				}
				
				// Runs while the mAllData lock is still held, after the list is rebuilt. If the
				// query returns no cursor, no alarms are touched and the stored event is left as
				// it was.
				setAllAlarms();
			}
		}
		
		synchronized (mAllTypeData) {
			mAllTypeData.clear();
			
			Cursor cursor = null;
	    	String selection = null;
	    	String[] selectionArgs = null;	
	    	
	    	Uri uri = CalendarType.CONTENT_URI;
			cursor = getContentResolver().query(uri, null, selection, selectionArgs, "addTime asc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CalendarTypeData data = new CalendarTypeData();
					
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String baseResName = cursor.getString(cursor.getColumnIndexOrThrow("baseResName"));
					String baseResType = cursor.getString(cursor.getColumnIndexOrThrow("baseResType"));
					// The drawable name is baseResName plus "_style" in this app's package;
					// getIdentifier returns 0 when no such resource exists.
					String s = "net.lorretor.calendar:drawable/" + baseResName + "_style";
					int iconRes = this.getResources().getIdentifier(s, baseResType, null);
					
					int editableValue = cursor.getInt(cursor.getColumnIndexOrThrow("editable"));
					
					String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					
					data.setId(id);
					data.setName(name);
					data.setIconRes(iconRes);
					data.setEditable(editableValue != 0);
					data.setMimeType(mimeType);
					
					data.setBaseResName(baseResName);
					data.setBaseResType(baseResType);					
				
					mAllTypeData.add(data);
				}
				
				if (cursor.isClosed() == false) {
					cursor.close();
				}
			}
		}
	}
		
	/**
	 * Registers an alarm for every loaded event, then stores the event picked by setAlarm, or
	 * deletes the stored one when the list is empty. An exception in the loop is printed, and
	 * whatever was picked up to that point is still stored.
	 */
	private void setAllAlarms() {
		
		try {
			mSaveEventData = null;

			if (mAllData != null && mAllData.size() > 0) {
				for (EventData data : mAllData) {
					System.out.println("setAllAlarms");
					setAlarm(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//保存最近的一次闹钟
		if (mSaveEventData != null) {
			System.out.println("save:::::::::::::::::::::::::::::" + mSaveEventData);
			DBUtils.saveEventData(this, mSaveEventData);
		}
		else {
			System.out.println("delete:::::::::::::::::::::::::::::" + mSaveEventData);
			DBUtils.deleteEventData(this);
		}
	}
	
	/**
	 * Registers a wake-up alarm at the event's real alarm time and updates the picked event. A
	 * null argument does nothing.
	 */
	private void setAlarm(EventData data) {
		if (data != null) {
			Intent intent = new Intent(this, RemindService.class);
			intent.setAction(ACTION_REMIND);
			intent.putExtra("data", data);
			
			// The request code is the event id, so every event owns one PendingIntent slot.
			// Cancelling it drops whatever alarm was pending for that event before the new time is
			// set, and FLAG_UPDATE_CURRENT puts this data in the slot's intent.
			int reqCode = (int)data.getId();
			PendingIntent pendingIntent = 
					PendingIntent.getService(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long realAlarmTime = data.getRealAlarmTime();
			
			mAlarmManager.cancel(pendingIntent);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, realAlarmTime, pendingIntent);			
			
			// A new event replaces the picked one when it is earlier, or when the picked one is
			// already past. For example, with a picked 10:00 and a new 09:00, 09:00 is kept; with
			// a picked 07:00, now 08:00 and a new 12:00, 12:00 is kept.
			if (mSaveEventData == null) {
				mSaveEventData = data;
			}
			else if (mSaveEventData.getRealAlarmTime() > data.getRealAlarmTime() || 
					mSaveEventData.getRealAlarmTime() < System.currentTimeMillis()) {
				mSaveEventData = data;
			}
			
			System.out.println("set alarm:" + data.toString());
		}
	}
}
