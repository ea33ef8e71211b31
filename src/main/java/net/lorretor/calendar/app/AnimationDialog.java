/*
 * Shows a full-screen PopupWindow built from R.layout.animation_dialog that holds an
 * AnimationView, an optional title and message, and up to two buttons. The constructor inflates
 * the layout and sets up each part from its arguments. When an animation is given, it also
 * schedules that animation to start about 100 ms later through mHandler. show() and dismiss() then
 * toggle the popup, and OK and Cancel clicks pass through this class's onClick to the caller's
 * listeners along with the dialog itself. A completion callback can be handed on to the
 * AnimationView, while the BaseData and the attached flag are only stored for callers.
 */
package net.lorretor.calendar.app;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Date;

import net.lorretor.calendar.R;
import net.lorretor.calendar.animation.AbstractAnimation;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.view.AnimationView;

public class AnimationDialog implements View.OnClickListener {
	private final static int TASK_ID_LOAD_ANIMATION = 1;
	/**
	 * Created with the object, so it binds to the Looper of the thread running the constructor,
	 * and the delayed start task posted here runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private LayoutInflater mLayoutInflater;
	private PopupWindow mPopupWindow;
	private AnimationView mImgAnimation;
	private TextView mTextTitle;
	private TextView mTextMessage;
	private LinearLayout mGroupButtons;
	private Button mBtnOK;
	private Button mBtnCancel;
	private View mContent;
	private OnClickListener mOKClickListener;
	private OnClickListener mCancelClickListener;
	private AbstractAnimation mAnimation;
	private BaseData mData; 
	/**
	 * Only stored here: show() and dismiss() neither read nor change it, so callers must keep it
	 * in step through setAttached.
	 */
	private boolean mAttached = false; //是否已经在窗口上显示
	
	public AnimationDialog(Context context,AbstractAnimation animation) {
		// Passes no background color, title, message or buttons: both backgrounds get color 0, and
		// the title, message, both buttons and the button row all end up GONE.
		this(context,animation,0,null,null,null,null,null,null);
	}
	public AnimationDialog(Context context,AbstractAnimation animation, 
			String title,String message,String okString,String cancelString,
			OnClickListener okClickListener,OnClickListener cancelClickListener){
		this(context,animation,0xe0000000,title,message,okString,cancelString,
				okClickListener,cancelClickListener);
	}
	
	public AnimationDialog(Context context,AbstractAnimation animation,int colorBackground,
			String title,String message,String okString,String cancelString,
			OnClickListener okClickListener,OnClickListener cancelClickListener){
		mAnimation = animation;
		mLayoutInflater = LayoutInflater.from(context);
		mContent = mLayoutInflater.inflate(R.layout.animation_dialog, null);
		//设置背景颜色
		mContent.setBackgroundColor(colorBackground);
		
		mPopupWindow = new PopupWindow(mContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		ColorDrawable windowBackground = new ColorDrawable(colorBackground);
        mPopupWindow.setBackgroundDrawable(windowBackground);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        
		mImgAnimation = (AnimationView)mContent.findViewById(R.id.animation);
		mTextTitle = (TextView)mContent.findViewById(R.id.title);
		mTextMessage = (TextView)mContent.findViewById(R.id.message);
		mBtnCancel = (Button)mContent.findViewById(R.id.btnCancel);
		mBtnOK = (Button)mContent.findViewById(R.id.btnOK);
		mGroupButtons = (LinearLayout)mContent.findViewById(R.id.groupButtons);
		if(mAnimation != null) {
			mImgAnimation.setAnimation(mAnimation);
			
			//开启线程延时播放动画
			new Thread(new Runnable() {
				public void run() {
					mHandler.postDelayed(new AnimationTask(TASK_ID_LOAD_ANIMATION), 100);
				}
			}).start();
			
			mImgAnimation.setVisibility(View.VISIBLE);
		} else {
			mImgAnimation.setVisibility(View.GONE);
		}
		//重新开始
		mImgAnimation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mImgAnimation.restart();
			}
		});
		
		System.out.println("start at:"+new Date());
		
		//标题
		if(title != null) {
			mTextTitle.setText(title);
			mTextTitle.setVisibility(View.VISIBLE);
		} else {
			mTextTitle.setVisibility(View.GONE);
		}
		
		//内容
		if(message != null) {
			mTextMessage.setText(message);
			mTextMessage.setVisibility(View.VISIBLE);
		} else {
			mTextMessage.setVisibility(View.GONE);
		}
		
		mOKClickListener = okClickListener;
		mCancelClickListener = cancelClickListener;
		
		// A button becomes visible and is wired to this class only when its listener exists; a
		// label argument alone never shows it.
		if(mOKClickListener == null) {
			mBtnOK.setVisibility(View.GONE);
		} else {
			mBtnOK.setVisibility(View.VISIBLE);
			mBtnOK.setOnClickListener(this);
		}
		
		if(mCancelClickListener == null) {
			mBtnCancel.setVisibility(View.GONE);
		} else {
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setOnClickListener(this);
		}
		
		if(okString != null) {
			mBtnOK.setText(okString);
		}
		
		if(cancelString != null) {
			mBtnCancel.setText(cancelString);
		}
		
		// Example: with only an OK listener, OK is VISIBLE and Cancel GONE, so the row stays
		// visible; with neither listener the whole button row is hidden.
		if(mBtnOK.getVisibility() == View.GONE && mBtnCancel.getVisibility() == View.GONE) {
			mGroupButtons.setVisibility(View.GONE);
		} else {
			mGroupButtons.setVisibility(View.VISIBLE);
		}
	}
	
	public void show(){
		// Does nothing while the popup is already showing, so repeated calls don't reopen it.
		if(mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(mContent, Gravity.CENTER, 0, 0);
		}
	}
	
	public View getContent() {
		return mContent;
	}
	
	public void dismiss() {
		if(mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	public void setBaseData(BaseData data) {
		mData = data;
	}
	
	public BaseData getBaseData() {
		return mData;
	}
	
	/**
	 * Delegates straight to the AnimationView, so it works after construction even when no
	 * animation was supplied.
	 */
	public void setOnCompletedListener(OnCompletedListener onCompletedListener) {
		mImgAnimation.setOnCompletedListener(onCompletedListener);
	}
	
	@Override
	public void onClick(View v) {
		// Tells the two buttons apart by view identity; a listener is only ever set for a non-null
		// callback, so the null checks just mirror that.
		if(v == mBtnOK) {
			if(mOKClickListener != null) {
				mOKClickListener.onClick(this);
			}
		} else if(v == mBtnCancel) {
			if(mCancelClickListener != null) {
				mCancelClickListener.onClick(this);
			}
		}
	}
	
	public boolean isAttached() {
		return mAttached;
	}
	
	public void setAttached(boolean attached) {
		mAttached = attached;
	}
	
	/**
	 * Runnable keyed by an id so one class can carry different delayed jobs; only
	 * TASK_ID_LOAD_ANIMATION is handled, and any other id does nothing.
	 */
	public final class AnimationTask implements Runnable {
		
		private int mTaskId;
		
		public AnimationTask(int taskId) {
			mTaskId = taskId;
		}
		
		public void run() {
			switch (mTaskId) {
				case TASK_ID_LOAD_ANIMATION:
				{
					//播放动画
					System.out.println("play animation:"+new Date());
					mImgAnimation.start();
				}
				break;
			}
		}
	}
	
	public interface OnClickListener {
		public void onClick(AnimationDialog dialog);
	}
	
	public interface OnItemClickListener {
		public void onItemClick(AnimationDialog dialog,int which);
	}
	
	public interface OnCompletedListener {
		public void onCompleted();
	}
	
}
