/*
 * Builds one row view for a plug-in entry, with a label, an icon and a button whose text depends
 * on whether the entry is installed. PlugItem holds a package and class name, read from a database
 * cursor, given as strings or taken from a ResolveInfo; only items built from a ResolveInfo can
 * supply an icon and label. getContent binds an item to the single inflated view, sending button
 * taps to a PlugListener and, for installed items, launching the named activity on a row tap. One
 * PlugView owns one view, so each getContent call rebinds that same view.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.lorretor.calendar.R;

public class PlugView {
	public static final String ACTION_CALENDAR_PLUG = "net.lorretor.calendar.action.PLUG_CALENDAR";
	
	private Context mContext;
	private View mContent;
	private LayoutInflater mLayoutInflater;
	private TextView mText1;
	private Button mButton1;
	
	public PlugView(Context context) {
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		// Inflated with no parent, so the XML root's layout parameters are not applied until the
		// caller adds the view to a container.
		this.mContent = mLayoutInflater.inflate(R.layout.plug_item, null);
		this.mText1 = (TextView) this.mContent.findViewById(R.id.text1);
		this.mButton1 = (Button) this.mContent.findViewById(R.id.button1);
	}
	
	/**
	 * A null plugItem returns the view unchanged. The row listener is cleared for an item not
	 * installed; the button listener is only ever set.
	 */
	public View getContent(final PlugItem plugItem, PackageManager pm, final PlugListener plugListener){
		if(plugItem!=null){
			// Items without a ResolveInfo get an empty label and a null icon, so the text shows
			// with no drawable.
			String name = plugItem.getName(pm);
			Drawable draw = plugItem.getIcon(pm);
			this.mText1.setText(name);
			this.mText1.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
			
			if(plugListener!=null){
				// The listener captures this call's plugItem, so a tap reports the item bound most
				// recently with a non-null listener.
				mButton1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						plugListener.onChange(mContent, mButton1, plugItem);
					}
				});
			}
			
			if(plugItem!=null && plugItem.installed){
				mContent.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Built from the names, as only the ResolveInfo constructors set intent.
						Intent itt = new Intent().setClassName(plugItem.packageName, plugItem.className);
						// NEW_TASK is required because mContext need not be an Activity.
						itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(itt);
					}
				});
			} else {
				mContent.setOnClickListener(null);
			}
			
			if(plugItem!=null){
				// The button names the action available: uninstall for an installed item, add for
				// one that is not.
				if(plugItem.installed){
					this.mButton1.setText(R.string.uninstall_label);
				}else{
					this.mButton1.setText(R.string.add_label);
				}
			}
		}
		
		return this.mContent;
	}
	
	public interface PlugListener{
		public void onChange(View parent, Button childBtn, PlugItem plugItem);
	}
	
	public static final class PlugItem {
		public boolean installed;
		public String packageName;
		public String className;
		public ResolveInfo resolveInfo;
		public Intent intent;
		public PlugItem(Cursor  cursor){
			// Each lookup throws IllegalArgumentException if the cursor lacks that column;
			// installed is stored as an int where 0 gives false and any other value, such as 1,
			// gives true.
			int installedIndex = cursor.getColumnIndexOrThrow("installed");
    		int packageNameIndex = cursor.getColumnIndexOrThrow("packageName");
    		int classNameIndex = cursor.getColumnIndexOrThrow("className");
    		this.installed = (cursor.getInt(installedIndex)!=0);
    		this.packageName = cursor.getString(packageNameIndex);
    		this.className = cursor.getString(classNameIndex);
		}
		
		/**
		 * resolveInfo and intent stay null, so getIcon returns null and getName returns an empty
		 * string for such items.
		 */
		public PlugItem(String packageName, String className, boolean installed){
			this.installed = installed;
			this.packageName = packageName;
			this.className = className;
		}
		
		public PlugItem(ResolveInfo info){
			this(info,false);
		}
		
		/**
		 * Reads the names from activityInfo, so info must describe an activity; the stored intent
		 * targets that same component.
		 */
		public PlugItem(ResolveInfo info, boolean installed) {
			this.installed = installed;
			this.packageName = info.activityInfo.packageName;
			this.className = info.activityInfo.name;
			this.intent = new Intent();
			this.intent.setClassName(packageName, className);
			this.resolveInfo = info;
		}
		
		public Drawable getIcon(PackageManager pm){
		    Drawable draw=null;
		    if(resolveInfo!=null){
		        draw = resolveInfo.loadIcon(pm);
		    }
		    return draw;
		}
		
		public String getName(PackageManager pm){
		    String name = "";
		    if(resolveInfo!=null){
                CharSequence cs = resolveInfo.loadLabel(pm);
                name= cs.toString();
            }
		    return name;
		}
		
		@Override
		public String toString() { 
			// The label text and field list differ from the class name and leave out the installed
			// flag.
			return "AppItem [packageName=" + packageName + ", className="
					+ className + ", resolveInfo=" + resolveInfo + ", intent="
					+ intent + "]";
		}
		
		@Override
		public boolean equals(Object target) {
			// Only packageName and className are compared, so the installed flag, resolveInfo and
			// intent play no part; an item whose names are null equals no item, not even itself.
			if(target instanceof PlugItem){
				PlugItem moveTarget= (PlugItem) target;
				if(moveTarget==null 
						|| packageName==null 
						|| className==null
						|| !packageName.equals(moveTarget.packageName)
						|| !className.equals(moveTarget.className)){
					return false;
				}
			}else{
				return false;
			}
			
			return true;
		}
	}
}
