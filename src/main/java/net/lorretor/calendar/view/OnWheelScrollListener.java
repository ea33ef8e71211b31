package net.lorretor.calendar.view;

/**
 * 滚轮组建滚动事件
 * 
 * 
 */
public interface OnWheelScrollListener {
	
	/**
	 * 滚动开始
	 * @param wheel the wheel view
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 滚动结束
	 * @param wheel the wheel view
	 */
	void onScrollingFinished(WheelView wheel);
}
