package net.lorretor.calendar.view;

/**
 * 滚轮组建改变事件
 * 
 * 
 */
public interface OnWheelChangedListener {
	
	/**
	 * Callback method to be invoked when current item changed
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the old value of current item position
	 * @param newValue the new value of current item position
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
