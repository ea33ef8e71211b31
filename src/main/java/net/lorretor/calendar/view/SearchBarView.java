/*
 * Runs a search bar shown in a popup: a keyword field, a button that searches or cancels depending
 * on whether the field is empty, a clear icon, and a group of history keyword buttons. Searching
 * saves the keyword through the search-history provider, first trying to update addTime on a
 * matching row and inserting only when none matched, then sends an ACTION_SEARCH intent whose data
 * URI carries the encoded keyword. Tapping a history button refreshes that row's addTime by id and
 * searches the same way. Both paths dismiss the popup first. Clearing the history is handed to a
 * ClearCallback.
 */
package net.lorretor.calendar.view;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.List;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.SearchHistoryData;
import net.lorretor.calendar.provider.CalendarColumn;

public class SearchBarView implements View.OnClickListener {
	private Context mContext;
	private View mContent;
	private LayoutInflater mLayoutInflater;
	private PopupWindow mPopupWindow;
	private EditText mInputKeywords;
	private Button mBtnSearch;
	private View mGroupKeywords;
	private AutomaticRowLayout mAllKeywords;
	private Button mBtnClearKeywords;
	private ImageView mImgClear;
	private boolean mHasKeywords = false;
	
	/**
	 * parentView must already contain views with these ids, since it is searched rather than
	 * inflated; popupWindow may be null, and each dismiss checks for that.
	 */
	public SearchBarView(Context context, View parentView, PopupWindow popupWindow){
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mContent = parentView;
		this.mInputKeywords = (EditText) this.mContent.findViewById(R.id.inputKeywords);
		this.mImgClear = (ImageView) this.mContent.findViewById(R.id.imgClear);
		this.mBtnSearch = (Button) this.mContent.findViewById(R.id.btnSearch);
		this.mGroupKeywords = this.mContent.findViewById(R.id.groupKeywords);
		this.mAllKeywords = (AutomaticRowLayout) this.mContent.findViewById(R.id.allKeywords);
		this.mBtnClearKeywords = (Button) this.mContent.findViewById(R.id.btnClearKeywords);
		
		// Starts with the cancel label to match the empty field; the text watcher keeps the label
		// in step after that.
		this.mBtnSearch.setText(R.string.search_cancel_label);
		this.mBtnSearch.setOnClickListener(this);
		this.mBtnClearKeywords.setOnClickListener(this);
		this.mImgClear.setOnClickListener(this);
		this.mInputKeywords.addTextChangedListener(mTextWatcher);
		this.mPopupWindow = popupWindow;
		
		// mHasKeywords is still false at this point, so the keyword group starts hidden.
		initLayout();
	}
	
	public interface ClearCallback{
		void callback();
	}
	
	private ClearCallback mClearCallback ;
	
	public void setClearCallback(ClearCallback callback){
		this.mClearCallback = callback;
	}
	
	/**
	 * A null or empty list clears the buttons and hides the group; otherwise the buttons are
	 * rebuilt from scratch, so calling this again replaces the old set rather than adding to it.
	 */
	public void setAllKeywords(List<SearchHistoryData> searchHistoryDataList){
		if(searchHistoryDataList!=null && searchHistoryDataList.size()>0){
			mHasKeywords = true;
			mAllKeywords.removeAllViews();
			
			for (final SearchHistoryData searchData : searchHistoryDataList) {
				Button subBtn = (Button)mLayoutInflater.inflate(R.layout.btn_keyword, null);
				subBtn.setText(searchData.getKeywords());
				// The final loop variable lets each button keep its own history row.
				subBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						updateKeywords(searchData);
					}
				});
				mAllKeywords.addView(subBtn);
			}
			
			initLayout();
		}else{
			this.mAllKeywords.removeAllViews();
			mHasKeywords = false;
			initLayout();
		}
	}
	
	private void initLayout(){
		if(mHasKeywords){
			this.mGroupKeywords.setVisibility(View.VISIBLE);
		}else{
			this.mGroupKeywords.setVisibility(View.GONE);
		}
	}


	public void onClick(View v) {
		// Views are matched by identity against the ones looked up in the constructor.
		if(mBtnSearch == v){
			String keywords = mInputKeywords.getText().toString();
			// With no text the button acts as cancel and only closes the popup, without saving or
			// searching.
			if(TextUtils.isEmpty(keywords)){
				if(mPopupWindow!=null && mPopupWindow.isShowing()){
					mPopupWindow.dismiss();
				}
			}else{
				search(keywords);
			}
		}else if(mBtnClearKeywords == v){
			if(mClearCallback!=null){
			    // Nothing here removes rows or buttons; whatever the callback does is the whole
			    // effect of clearing.
			    mClearCallback.callback();
			}
		}else if(mImgClear == v){
			mInputKeywords.getEditableText().clear();
		}
	}
	
	private void updateKeywords(SearchHistoryData searchData){
		mInputKeywords.getEditableText().clear();
		ContentValues values = new ContentValues();
		// addTime is stored in whole seconds: 12345678 ms becomes 12345.
		values.put("addTime", System.currentTimeMillis()/1000l);
		Uri uri = ContentUris.withAppendedId(CalendarColumn.SearchHistory.CONTENT_URI, searchData.getId());
	    mContext.getContentResolver().update(uri, values, null, null); 
	    
	    // Searches with the stored keywords, because the field was cleared above.
	    gotoSearch(searchData.getKeywords());
	}
	
	private void search(String keywords){
		// Clearing the field first makes the watcher switch the button back to the cancel label.
		mInputKeywords.getEditableText().clear();
		insertKeywords(keywords);
		gotoSearch(keywords);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			String inputKeywords = mInputKeywords.getText().toString();
			if(TextUtils.isEmpty(inputKeywords)){
				mBtnSearch.setText(R.string.search_cancel_label);
			}else{
				mBtnSearch.setText(R.string.search_label);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	private void insertKeywords(String keywords) {
		if(keywords!=null){
			// Trimmed before both the lookup and the insert, so " cats " and "cats" match the same
			// history row.
			keywords = keywords.trim();
			
			ContentValues values = new ContentValues();
			values.put("addTime", System.currentTimeMillis()/1000l);
			
			String whereClause = "keywords = ?";
			String whereArgs[] = {keywords};
			
			// Returns the number of rows updated; 0 means the keyword is not in the history yet,
			// so a new row is inserted.
			int count = mContext.getContentResolver().update(CalendarColumn.SearchHistory.CONTENT_URI, values, whereClause, whereArgs); 
			if(count==0){
				ContentValues valuesInsert = new ContentValues();
				valuesInsert.put("keywords", keywords);
				valuesInsert.put("addTime", System.currentTimeMillis()/1000l);
				mContext.getContentResolver().insert(CalendarColumn.SearchHistory.CONTENT_URI, valuesInsert);
			}
		}
	}
	
	// 跳转到搜索的Activity，uri为galapadSearch://加关键字，action为android.intent.action.SEARCH
	private void gotoSearch(String keywords) {
		if(mPopupWindow!=null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
		}
		
		String keywordsUri = "lorretorSearch://";
		Intent search = new Intent(Intent.ACTION_SEARCH);
		// Keywords are encoded, so '/', '?' or '#' in them stay in the host, which getHost decodes.
		Uri i = Uri.parse(keywordsUri+Uri.encode(keywords));
		search.setData(i);
		// Any exception from startActivity, such as when no activity handles the intent, is caught
		// and printed, so the search then does nothing the user can see.
		try {
			mContext.startActivity(search);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
