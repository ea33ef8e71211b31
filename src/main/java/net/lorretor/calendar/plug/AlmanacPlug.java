/*
 * Lets the user enter a year, month and day, prefilled with today, and look up the almanac entry
 * for that date. Each query parses the fields and runs a LoadAlmanacTask on the thread pool. The
 * task reads the first matching row through AlmanacUtils in the background and shows its values,
 * or N/A, in the three text views. Starting a new query cancels the previous task if it is not
 * already cancelled.
 */
package net.lorretor.calendar.plug;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.AlmanacData;
import net.lorretor.calendar.util.AlmanacUtils;

public class AlmanacPlug extends Activity implements View.OnClickListener {

    private EditText mEditYear;
    private EditText mEditMonth;
    private EditText mEditDay;
    private Button mBtnQuery;
    private TextView mTextYi;
    private TextView mTextJi;
    private TextView mTextMore;
    private AsyncTask<Integer, Void, AlmanacData> mLoadAlmanacTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.almanac_plug_layout);
        mEditYear = (EditText) findViewById(R.id.editYear);
        mEditMonth = (EditText) findViewById(R.id.editMonth);
        mEditDay = (EditText) findViewById(R.id.editDay);
        mBtnQuery = (Button) findViewById(R.id.btnQuery);
        mTextYi = (TextView) findViewById(R.id.textYi);
        mTextJi = (TextView) findViewById(R.id.textJi);
        mTextMore = (TextView) findViewById(R.id.textMore);
        mBtnQuery.setOnClickListener(this);
        Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to show the month as the user would type it.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		mEditYear.setText(String.valueOf(year));
		mEditMonth.setText(String.valueOf(month));
		mEditDay.setText(String.valueOf(day));
    }
    
    public void queryAlmanac() {
        // A field that is empty or holds any non-digit character stays 0, so "2024a" queries year
        // 0.
        int y = 0;
        int m = 0;
        int d = 0;
        String year = mEditYear.getText().toString();
        if(!TextUtils.isEmpty(year) && TextUtils.isDigitsOnly(year)) {
            y = Integer.parseInt(year);
        }
        String month = mEditMonth.getText().toString();
        if(!TextUtils.isEmpty(month) && TextUtils.isDigitsOnly(month)) {
            m = Integer.parseInt(month);
        }
        String day = mEditDay.getText().toString();
        if(!TextUtils.isEmpty(day) && TextUtils.isDigitsOnly(day)) {
            d = Integer.parseInt(day);
        }

        Integer[] values = {y, m, d};
        if(mLoadAlmanacTask != null && !mLoadAlmanacTask.isCancelled()) {
        	// cancel(true) interrupts the worker. A cancelled AsyncTask never calls onPostExecute,
        	// so an older result cannot overwrite the newer query.
        	mLoadAlmanacTask.cancel(true);
        }
        // THREAD_POOL_EXECUTOR is the static pool inherited from AsyncTask. Using it lets the task
        // run in parallel instead of waiting behind other tasks on the serial executor.
        mLoadAlmanacTask = new LoadAlmanacTask().executeOnExecutor(LoadAlmanacTask.THREAD_POOL_EXECUTOR, values);
    }

    @Override
    public void onClick(View v) {
        if(v == mBtnQuery) {
            queryAlmanac();
        }
    }
    
    private class LoadAlmanacTask extends AsyncTask<Integer, Void, AlmanacData> {
    	
    	private AlmanacUtils mAlmanacUtils;
    	
    	public LoadAlmanacTask() {
    		mAlmanacUtils = AlmanacUtils.getInstance(getBaseContext());
    	}

		@Override
		protected AlmanacData doInBackground(Integer... params) {
			AlmanacData data = null;
			// At least three values are needed, in the order year, month, day as packed in
			// queryAlmanac.
			if(params != null && params.length > 2) {
				int y = params[0];
				int m = params[1];
				int d = params[2];
				Cursor c = null;
				try{
					c = mAlmanacUtils.getAlmanacs(y, m, d);
		            // Only the first matching row is used; no row leaves data null.
		            if(c != null && c.moveToFirst()) {
		                data = new AlmanacData(c);
		            }
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					// The cursor and the database are closed after every attempt, even after an
					// exception, so each query opens its own connection.
					if(c != null) {
						c.close();
					}
					mAlmanacUtils.closeDatabase();
				}
			}
            return data;
		}

		@Override
		protected void onPostExecute(AlmanacData result) {
			super.onPostExecute(result);
            // A null result means either that no row matched or that the lookup threw, and both
            // show N/A.
            if(result != null) {
                mTextYi.setText(getString(R.string.almanac_yi_label, result.mYi));
                mTextJi.setText(getString(R.string.almanac_ji_label, result.mJi));
                mTextMore.setText(result.mYear+"-"+result.mMonth+"-"+result.mDay+"\n"
                        +result.mNongli+"\n"+result.mTiangan+"\n"+result.mPengzu);

            }else {
                mTextYi.setText(getString(R.string.almanac_yi_label, "N/A"));
                mTextJi.setText(getString(R.string.almanac_ji_label, "N/A"));
                mTextMore.setText("N/A");
            }
		}
    	
    }
}
