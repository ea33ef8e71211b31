/*
 * Builds one list row per timeline entry and picks the row layout from the entry's type string and
 * id. The list, search mode and keywords are set from outside and read again on each getView call,
 * so changes show only after the list view redraws. Each row with a positive id gets a time badge,
 * an icon and a coloured title. Countdown rows compute the time left against the current clock.
 * Birthday rows pass the alarm time to DateUtils. Other rows render their text as HTML, with
 * optional keyword highlighting. An entry with id -1 becomes the "add" row, which shows the label
 * given to the constructor.
 */
package net.lorretor.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.util.DateUtils;

public class TimeLineAdapter extends BaseAdapter {

	/**
	 * Search mode alone changes nothing; highlighting also needs mKeywords to be non-empty.
	 */
	private boolean mSearchMode  = false;
	
	private String  mKeywords;
	
	/**
	 * Held by reference as passed to setAllData; a null list makes the adapter report zero rows.
	 */
	private List<BaseData> mAllData;
	
	private Context        mContext;
	
	private Resources      mResources;
	
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Text shown on the row built for an entry whose id is -1.
	 */
	private String mAddItemLabel;
	
    /**
     * Html.fromHtml calls this for every img tag in an entry's text, and every source, whatever it
     * names, becomes the same add icon drawable.
     */
    private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
    	
    	@Override
    	public Drawable getDrawable(String source) {
    		Drawable drawable = null;
    		drawable = mResources.getDrawable(R.drawable.ic_add);
    		return drawable;
    	}
    	
    };
	
	public TimeLineAdapter(Context context, String addItemLabel) {
		mContext       = context;
		mLayoutInflater = LayoutInflater.from(context);
		mResources      = context.getResources();
		mAddItemLabel   = addItemLabel;
	}
	
	public void setSearchMode(boolean searchMode){
		this.mSearchMode = searchMode;
	}
	
	public void setKeywords(String keywords){
		this.mKeywords = keywords;
	}
	
	/**
	 * Only the reference is stored, so later changes to the same list reach getView on the next
	 * redraw.
	 */
	public void setAllData(List<BaseData> allData){
		this.mAllData = allData;
	}
	
	public List<BaseData> getAllData(){
		return this.mAllData;
	}
	
	@Override
	public int getCount() {
		return mAllData != null ? mAllData.size() : 0 ;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end of the list, or a null list, yields null instead of
		// throwing.
		return (mAllData != null && position < mAllData.size()) ? mAllData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions and null entries both report id 0, the same as an entry whose own
		// id is 0.
		if(mAllData != null && position < mAllData.size()){
			BaseData data = mAllData.get(position);
			if(data != null){
				return data.getId();
			}else{
				return 0l;
			}
		}else{
			return 0l;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(mAllData != null && position < mAllData.size()){
			BaseData data = mAllData.get(position);
			if(data != null){
				// Positive ids are stored entries and get a full row; -1 is the add row; other ids
				// fall through to the incoming convertView.
				if(data.getId() > 0){
					if("daojishi".equals(data.getType())){
						convertView = mLayoutInflater.inflate(R.layout.countdown_timeline_item, null);
						
						ImageView  imagePoint = (ImageView)convertView.findViewById(R.id.imagePoint);
						ImageView  icon       = (ImageView)convertView.findViewById(R.id.icon);
						TextView   time       = (TextView) convertView.findViewById(R.id.time);
						TextView   title      = (TextView) convertView.findViewById(R.id.title);
						
						TextView    textDay    = (TextView) convertView.findViewById(R.id.textDay);
						TextView    textHour   = (TextView) convertView.findViewById(R.id.textHour);
						TextView    textMinute = (TextView) convertView.findViewById(R.id.textMinute);
						
						View       groupDay    = convertView.findViewById(R.id.groupDay);
						View       groupHour   = convertView.findViewById(R.id.groupHour);
						View       groupMinute = convertView.findViewById(R.id.groupMinute);
						
						// The first entry of a group shows its date on the day background in
						// white; later entries show only the clock time on the time background in
						// dark text.
						if(data.isFirst()){
							imagePoint.setImageResource(R.drawable.ic_timeline_point_start);
							time.setBackgroundResource(R.drawable.timeline_time_day_background);
							CharSequence addDate = DateFormat.format(mContext.getString(R.string.today_date_format), data.getTagTime());
							time.setText(addDate);
							time.setTextColor(Color.parseColor("#ffffff"));
						}else{
							imagePoint.setImageResource(R.drawable.ic_timeline_point);
							time.setBackgroundResource(R.drawable.timeline_time_time_background);
							// The pattern comes from resources, but month and weekday names are
							// always formatted with the US locale.
							SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.now_time_format1),Locale.US);
							String addTime =  dateFormat.format(data.getTagTime());
							time.setText(addTime);
							time.setTextColor(Color.parseColor("#2a2a2a"));
						}
						
						icon.setImageResource(data.getIconRes());
						
						// data2 holds seconds as a digit string and is turned into milliseconds
						// here. A missing or empty value or one with non-digits, including a
						// leading minus, leaves -1, which counts as a past time.
						long alarmTs = -1;
						if(!TextUtils.isEmpty(data.getData2()) && TextUtils.isDigitsOnly(data.getData2())){
							alarmTs = Long.parseLong(data.getData2()) * 1000;
						}
						
						Calendar nowCalendar = Calendar.getInstance();
						long nowTime = nowCalendar.getTimeInMillis();
						// Negative once the alarm has passed, and also when data2 was unusable,
						// since -1 minus the current time is below zero.
						long intervalTime = alarmTs - nowTime;
						
						// At most one of the day, hour and minute groups is shown. For example,
						// 90,000,000 ms (25 hours) gives day 1, so only the day group shows "1",
						// even though hour also works out to 1.
						int day = (int)(intervalTime/86400000);//获取天数
						if(day > 0){
							groupDay.setVisibility(View.VISIBLE);
							textDay.setText(String.valueOf(Math.abs(day)));
						}else{
							groupDay.setVisibility(View.GONE);
						}
						
						// Java's % keeps the sign of the dividend, so past intervals give zero or
						// negative parts. For example, -1,800,000 ms gives day 0, hour 0 and
						// minute -30, so the minute group shows 30. More than a day in the past
						// gives a negative day, and every group is hidden.
						int hour = (int)(intervalTime%86400000/3600000);//获取小时数
						if(hour > 0 && day == 0){
							groupHour.setVisibility(View.VISIBLE);
							textHour.setText(String.valueOf(Math.abs(hour)));
						}else{
							groupHour.setVisibility(View.GONE);
						}
						
						int minute = (int)(intervalTime%3600000/60000);//获取分钟数
						if(day == 0 && hour == 0){
							groupMinute.setVisibility(View.VISIBLE);
							textMinute.setText(String.valueOf(Math.abs(minute)));
						}else{
							groupMinute.setVisibility(View.GONE);
						}
						
						String content    = data.getTitle();
						// A missing title counts as an empty one.
						if(content == null){
							content = "";
						}
						int resId = R.string.countdown_interval_label;
						// The past label is picked for any negative interval, so a missing alarm
						// time reads as already past.
						if(intervalTime < 0){
							resId = R.string.countdown_past_label;
						}
						String text = mContext.getString(resId,content);
						SpannableStringBuilder style = new SpannableStringBuilder(text);
						// The colour span covers the first place the title appears in the
						// formatted label; an empty title gives a zero-length span at the label's
						// first matching index.
						int start = text.indexOf(content);
						int end = start + content.length();
						ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff5b3c"));
						style.setSpan(fcs, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
						title.setText(style);
					}else if("shengri".equals(data.getType())){
						convertView = mLayoutInflater.inflate(R.layout.birthday_timeline_item, null);
						ImageView    imagePoint = (ImageView) convertView.findViewById(R.id.imagePoint);
						ImageView    icon       = (ImageView) convertView.findViewById(R.id.icon);
						TextView     time       = (TextView)  convertView.findViewById(R.id.time);
						TextView     title      = (TextView)  convertView.findViewById(R.id.title);
						
						if(data.isFirst()){
							imagePoint.setImageResource(R.drawable.ic_timeline_point_start);
							time.setBackgroundResource(R.drawable.timeline_time_day_background);
							CharSequence addDate = DateFormat.format(mContext.getString(R.string.today_date_format), data.getTagTime());
							time.setText(addDate);
							time.setTextColor(Color.parseColor("#ffffff"));
						}else{
							imagePoint.setImageResource(R.drawable.ic_timeline_point);
							time.setBackgroundResource(R.drawable.timeline_time_time_background);
							SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.now_time_format1),Locale.US);
							String addTime =  dateFormat.format(data.getTagTime());
							time.setText(addTime);
							time.setTextColor(Color.parseColor("#2a2a2a"));
						}
						
						// Birthday titles are trimmed before formatting, so leading or trailing
						// spaces do not end up in the coloured span.
						String content    = data.getTitle();
						if(content != null){
							content = content.trim();
						}else{
							content = "";
						}
					    String text       = data.getText();
					    if(text != null){
					    	text = text.trim();
						}
					    
						long alarmTs = -1;
						if(!TextUtils.isEmpty(data.getData2()) && TextUtils.isDigitsOnly(data.getData2())){
							alarmTs = Long.parseLong(data.getData2()) * 1000;
						}
						
						// alarmTs is still -1 here when data2 is missing, empty or not all digits.
						String timeInterval = DateUtils.getTimeInterval(mContext, alarmTs);
						
						icon.setImageResource(data.getIconRes());
						
						// The format receives the interval text first and the name second; the
						// name is then located in the result and coloured.
						String      titleText = mContext.getString(R.string.who_when_birthday_label,timeInterval,content);
						
						SpannableStringBuilder style = new SpannableStringBuilder(titleText);
						int start = titleText.indexOf(content);
						int end = start + content.length();
						ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff5b3c"));
						style.setSpan(fcs, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
						title.setText(style);
					}else{
					    // Every type other than the countdown and birthday codes uses the general
					    // row, including the "riji" entries that carry a photo.
					    convertView = mLayoutInflater.inflate(R.layout.timeline_item, null);
					   
					    ImageView  imagePoint = (ImageView)convertView.findViewById(R.id.imagePoint);
					    TextView   text       = (TextView) convertView.findViewById(R.id.text);
					    ImageView  image      = (ImageView)convertView.findViewById(R.id.image);
						ImageView  icon       = (ImageView)convertView.findViewById(R.id.icon);
						TextView   time       = (TextView) convertView.findViewById(R.id.time);
						TextView   title      = (TextView) convertView.findViewById(R.id.title);
						
						
						
						if(data.isFirst()){
							imagePoint.setImageResource(R.drawable.ic_timeline_point_start);
							time.setBackgroundResource(R.drawable.timeline_time_day_background);
							CharSequence addDate = DateFormat.format(mContext.getString(R.string.today_date_format), data.getTagTime());
							time.setText(addDate);
							time.setTextColor(Color.parseColor("#ffffff"));
						}else{
							imagePoint.setImageResource(R.drawable.ic_timeline_point);
							time.setBackgroundResource(R.drawable.timeline_time_time_background);
							SimpleDateFormat dateFormat = new SimpleDateFormat(mContext.getString(R.string.now_time_format1),Locale.US);
							String addTime =  dateFormat.format(data.getTagTime());
							time.setText(addTime);
							time.setTextColor(Color.parseColor("#2a2a2a"));
						}
						
						// Only "riji" entries set a bitmap here; rows of other types keep whatever
						// the layout's image view shows when inflated.
						if("riji".equals(data.getType())){
							Bitmap tmp = data.getPhoto();
							image.setImageBitmap(tmp);
						}
						
						String content    = data.getTitle();
						if(content != null){
						    content = content.trim();
						}else{
						    content = "";
						}
					    String textContent = data.getText();
					    if(textContent != null){
					    	textContent = textContent.trim();
						}
					    if(textContent == null){
					    	textContent = "";
					    }
					    
					    // Parsed with the image getter above and no tag handler, so unknown tags
					    // are dropped and only their text is kept.
					    Spanned html = Html.fromHtml(textContent, mImageGetter, null);
					    
					    // Matching ignores case and marks only the first hit in the title and the
					    // first hit in the text. For example, title "Meeting notes" with keyword
					    // "NOTES" matches at index 8, and characters 8 to 13 are coloured.
					    if(mSearchMode && !TextUtils.isEmpty(mKeywords)){
					    	int indexOfTitle = content.toLowerCase().indexOf(mKeywords.toLowerCase());
					    	SpannableStringBuilder titleStyle = new SpannableStringBuilder(content);
				    		if(indexOfTitle != -1){
				    		  int start = indexOfTitle;
				    		  int end =   start + mKeywords.length();
				    		  ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff5b3c"));
				    		  titleStyle.setSpan(fcs, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
				    		}
				    		
				    		title.setText(titleStyle);
					    	
					    	// Copying the parsed HTML keeps its existing spans, so the highlight
					    	// is added on top of the HTML formatting; the search runs on the plain
					    	// text without tags.
					    	SpannableStringBuilder textStyle = new SpannableStringBuilder(html);
			    			int indexOfText = textStyle.toString().toLowerCase().indexOf(mKeywords.toLowerCase());
					    	if(indexOfText != -1){
					    	  int start = indexOfText;
					    	  int end =   start + mKeywords.length();
					    	  ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ff5b3c"));
					    	  textStyle.setSpan(fcs, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
					    	}
					    	
					    	text.setText(textStyle);
						}else{
							title.setText(content);
							text.setText(html);
						}
						icon.setImageResource(data.getIconRes());
					}
				} else if(-1 == data.getId()){
					convertView = mLayoutInflater.inflate(R.layout.add_event_item, null);
					TextView text = (TextView) convertView.findViewById(R.id.text);
					text.setText(mAddItemLabel);
				}
			}
	    }
		
		// Either the row just inflated or, when no branch matched, the convertView passed in,
		// which may be null.
		return convertView;
	}
	
}
