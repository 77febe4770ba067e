/*
 * Shows a table row with a title and a checkbox whose state is kept as the integer 0 or 1. The
 * constructor inflates the layout, links checkbox changes to mValue and to the change delegate,
 * and widens the checkbox's touch area once layout is done. init reads attributes into the row and
 * applies the title last, because line breaking depends on the separator settings. The checkbox's
 * enabled state combines the editing flag, disabledWhileNotEditing and the read-only flag.
 */
package de.bralevel.dashface.views.rows;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.interfaces.ISwitchChangedListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class SwitchDetailRow extends DetailRow {

	/**
	 * Only the value 1 makes setText replace mSeparator with line breaks.
	 */
	private int mBreakOnSeparator;
	private int mValue = 0;
	private String mTitle;
	private boolean mNullable;
	private String mParseKey;
	private boolean mDisabledWhileNotEditing;
	private ISwitchChangedListener changeDelegate;
	private final TextView mTitleTextView;
	private final CheckBox mValueCheckBox;
	private String mSeparator;
	private boolean isReadonly;
	private boolean mEditing;
	private String rowIcon;
	
	public SwitchDetailRow()
	{
		super();
		LayoutInflater mLayoutInflator = LayoutInflater.from(DashfaceApplication.getInstance());
		View rowView = mLayoutInflator.inflate(R.layout.switch_detail_row, this, true);
		mTitleTextView = (TextView)rowView.findViewById(android.R.id.title);
		mValueCheckBox = (CheckBox)rowView.findViewById(android.R.id.checkbox);
		mValueCheckBox.setButtonDrawable(Resources.getSystem().
                getIdentifier("btn_check_holo_light", "drawable", "android"));
		
		mValueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			   @Override
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			   {
				   // Checkbox changes, from the user or from setValue when the state actually
				   // changes, update mValue and then notify the delegate if one is set.
				   if(isChecked)
				   {
					   mValue = 1;
				   }
				   else
				   {
					   mValue = 0;
				   }
				   if(changeDelegate != null)
				   {
					   changeDelegate.onSwitchValueChanged(SwitchDetailRow.this, isChecked);
				   }
			   }
		});
		// enlarge the touch area of the checkbox once it has been laid out
		final View parent = (View) mValueCheckBox.getParent();
		// Posted so the hit rectangle is read after layout. It is grown by 100 pixels on each side
		// and handed to the parent as a touch delegate, and it is measured only this once.
		parent.post(new Runnable(){
  		     public void run(){
  		          final Rect r = new Rect();
  		          mValueCheckBox.getHitRect(r);
  		          r.top -= 100;    
  		          r.left -= 100;
  		          r.bottom += 100;
  		          r.right += 100;    
  		          parent.setTouchDelegate(new TouchDelegate(r, mValueCheckBox));
  		     }
  		});
	}
	
	@Override
	public void init(Map<String, ? extends Object> attributes)
	{
		if(attributes == null){
			return;
		}
		Object tmpVal = attributes.get("title");
		// setText runs after the separator attributes below are read.
		final Object titleVal = tmpVal;
		tmpVal = attributes.get("fieldName");
		if(tmpVal != null){ this.mParseKey = (String)tmpVal; }
		tmpVal = attributes.get("nullable");
		if(tmpVal != null){ this.mNullable = (((Number)tmpVal).intValue() == 1); }
		tmpVal = attributes.get("disabledWhileNotEditing");
		// The checkbox starts disabled when the flag is 1, and setEditing later enables it while
		// editing.
		if(tmpVal != null){ this.mValueCheckBox.setEnabled(!(mDisabledWhileNotEditing = (((Number)tmpVal).intValue() == 1))); }
		tmpVal = attributes.get("value");
		// Any value other than 1 shows unchecked and is stored as 0.
		if(tmpVal != null){ this.setValue(mValue = ((Number)tmpVal).intValue()); }
		tmpVal = attributes.get("rowId");
		if(tmpVal != null){ this.setRowId((String)tmpVal); }
		tmpVal = attributes.get("rowIcon");
		if(tmpVal != null){ this.rowIcon = (String)tmpVal; }
		tmpVal = attributes.get("breakOnSeperator");
		if(tmpVal != null){ this.mBreakOnSeparator = ((Number)tmpVal).intValue(); }
		tmpVal = attributes.get("seperator");
		if(tmpVal != null){ this.mSeparator = (String)tmpVal; }
		if(titleVal != null){ this.setText((String)titleVal); }
		if(this.rowIcon != null && !this.rowIcon.equals(""))
		{
			// only load the icon if it is a valid URL
			try {
				@SuppressWarnings("unused")
				URL url = new URL(rowIcon);
				loadIcon(rowIcon);
			} catch (MalformedURLException e) {
			}
		}
	}
	
	public String getRowIcon() {
		return rowIcon;
	}

	public void setRowIcon(String rowIcon) {
		this.rowIcon = rowIcon;
	}

	public boolean getDisabledWhileNotEditing() {
		return mDisabledWhileNotEditing;
	}

	public boolean getNullable() {
		return mNullable;
	}

	public String getParseKey() {
		return mParseKey;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getValue() {
		return mValue;
	}
	
	public void setValue(int value) {
		mValue = (value == 1) ? 1 : 0;
		mValueCheckBox.setChecked(value == 1);
	}

	public void setText(String text)
	{
		// Example: with breakOnSeperator 1 and separator "|", "On|Off" becomes "On\nOff". The
		// two-character sequence backslash-n is also turned into a real line break. A multi-line
		// title turns off single-line mode, and nothing here turns it back on.
		if(mBreakOnSeparator == 1 && (mSeparator != null) && (!mSeparator.equals("")))
		{
			text = text.replace(mSeparator, "\n");
		}
		mTitle = text.replace("\\n", "\n");
		if(mTitleTextView != null){
			if(mTitle.contains("\n")) {
				mTitleTextView.setSingleLine(false);
			}
			mTitleTextView.setText(mTitle);
		}
	}

	public void setChangeDelegate(ISwitchChangedListener delegate)
	{
		this.changeDelegate = delegate;
	}

	@Override
	public void setEditing(boolean editing) {
		mEditing = editing;
		// Example: with disabledWhileNotEditing true and not editing, the box is disabled;
		// editing, or the flag being false, enables it unless the row is read-only.
		mValueCheckBox.setEnabled((editing || !mDisabledWhileNotEditing) && !isReadonly);
	}

	public void setReadonly(boolean readonly) {
		isReadonly = readonly;
		if(readonly)
		{
			mValueCheckBox.setEnabled(false);
		}
		else
		{
			// Leaving read-only reapplies the last editing state, so the enabled rule is worked
			// out again.
			setEditing(mEditing);
		}
	}

	@Override
	public boolean isVisibleDuringEditing(boolean isEditing) {
		// The row stays visible whether or not the table is in editing mode.
		return true;
	}
}
