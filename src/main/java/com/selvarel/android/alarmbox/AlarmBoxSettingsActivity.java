/*
 * Shows and edits the settings of one AlarmBox, picked by the device address passed in the
 * launching Intent, as a single grouped ListView. The inner adapter lays out rows from the box's
 * flags (snooze enabled, LCD, backlight, DST enabled), and every switch, segmented toggle and
 * number-picker dialog writes straight into the shared mCurrentAlarmBox and then refreshes the
 * list, so row counts and types follow the new values. While resumed, the screen binds to and
 * starts AlarmBoxService, asks it to connect to the box, and listens for its broadcasts. A
 * reported disconnection finishes the screen with DISCONNECTION_CODE 1, while back or up finishes
 * it with code 0.
 */
package com.selvarel.android.alarmbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.ble.AlarmBoxService;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTimeZone;

public class AlarmBoxSettingsActivity extends Activity
{
	private static final String				TAG							= DeviceListActivity.class.getSimpleName();
	/**
	 * Intent extra key that onCreate reads to find the AlarmBox in AlarmBoxManager, so callers
	 * must put the device address under this key.
	 */
	public static final String				EXTRAS_DEVICE_ADDRESS		= "DEVICE_ADDRESS";

	/**
	 * The model behind every row: getView reads its fields, and the switch listeners, segmented
	 * listener and picker dialog assign to them directly.
	 */
	private AlarmBox						mCurrentAlarmBox;
	/**
	 * Non-null only between onServiceConnected and the next onPause or onServiceDisconnected.
	 */
	private AlarmBoxService 				mAlarmBoxService;
	private ListView						mListView;
	private AlarmBoxSettingsAdapter			mAdapter;
 	private NumberPicker.Formatter			mMinuteFormatter;
 	private NumberPicker.Formatter			mSnoozeCountFormatter;
	/**
	 * Which value the open picker dialog edits: 0 is alarm sound duration, 1 is maximum snoozes,
	 * and any other value is snooze duration. A cancel resets it to -1.
	 */
	private int								mSnoozeEditing				= -1;
	/**
	 * Picker of the most recently built dialog. The positive button reads its value when it is
	 * pressed.
	 */
	private NumberPicker					mNumberPicker;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_box_settings);
		getActionBar().setTitle(R.string.preference);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		final Intent intent = getIntent();
		// The address extra selects which stored AlarmBox this screen edits. Every adapter method
		// dereferences the result.
		AlarmBoxManager tempManager = AlarmBoxManager.get(this);
		mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
		
		mListView = (ListView) findViewById(R.id.activity_alarm_box_settings_listView);
		mAdapter = new AlarmBoxSettingsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		// Renders a picker value as minutes, for example 5 becomes "5 " plus the min_label string,
		// matching the detail text getView shows for the duration rows.
		mMinuteFormatter = new NumberPicker.Formatter()
		{
	        public String format(int value)
	        {
	            return value + " " + getString(R.string.min_label);
	        }
		};
		
		// Shows 0 as the "unlimited" string and any other count as its digits, for example 3
		// becomes "3", as the maximum-snoozes row does in getView.
		mSnoozeCountFormatter = new NumberPicker.Formatter()
		{
	        public String format(int value)
	        {
	            return (value == 0) ? getString(R.string.unlimited) :  value + "";
	        }
		};
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Binding delivers the service to mServiceConnection. Starting it as well keeps it running
		// after onPause unbinds.
		Intent gattServiceIntent = new Intent(this, AlarmBoxService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		startService(gattServiceIntent);
		
		// Registered only while resumed and paired with the unregisterReceiver in onPause, so
		// broadcasts arriving while paused are not seen.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
		// Redraws every row from mCurrentAlarmBox when the screen returns to the front.
		mAdapter.notifyDataSetChanged();
	}
	

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		// Cleared by hand because Android calls onServiceDisconnected only when a connection is
		// lost, not on an explicit unbind.
		mAlarmBoxService = null;
	}
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The up button returns RESULT_OK with DISCONNECTION_CODE 0, which differs from the 1
			// that disconnected() sets.
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			intent.putExtra("DISCONNECTION_CODE", 0);
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key finishes the screen with the same result as the up button,
			// DISCONNECTION_CODE 0.
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			intent.putExtra("DISCONNECTION_CODE", 0);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Called by mGattUpdateReceiver on a GATT disconnect broadcast. It ends the screen with
	 * DISCONNECTION_CODE 1.
	 */
	private void disconnected()
	{
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		intent.putExtra("DISCONNECTION_CODE", 1);
		finish();
	}

	
	/**
	 * Builds a number-picker dialog for one alarm value. num 0 edits mAutoSnoozeTimeout in the
	 * range 1 to 15 minutes, num 1 edits mSnoozeMax in the range 0 to 9, and any other num edits
	 * mSnoozeDuration in the range 1 to 15 minutes. The picker opens at the current value, and
	 * only the positive button stores a new one.
	 */
	private void popupDialog(int num)
	{
		// Stored before the dialog is shown because its positive-button callback runs later and
		// uses this field to pick the target.
		mSnoozeEditing = num;
		View pickerView = getLayoutInflater().inflate(R.layout.alert_dialog_number_picker, null);
		mNumberPicker = (NumberPicker) pickerView.findViewById(R.id.alert_dialog_number_picker_picker);
		int titleStringResource;

		if (num == 0)
		{
			titleStringResource = R.string.alarm_sound_duration;
			// The maximum is set before the minimum and the formatter, and setValue comes last, so
			// the current value is clamped into the new range.
			mNumberPicker.setMaxValue(15);
			mNumberPicker.setMinValue(1);
			mNumberPicker.setFormatter(mMinuteFormatter);
			mNumberPicker.setValue(mCurrentAlarmBox.mAutoSnoozeTimeout);
		}
		else if (num == 1)
		{
			titleStringResource = R.string.maximum_snoozes;
			// Zero is a valid choice here, and mSnoozeCountFormatter displays it as unlimited.
			mNumberPicker.setMaxValue(9);
			mNumberPicker.setMinValue(0);
			mNumberPicker.setFormatter(mSnoozeCountFormatter);
			mNumberPicker.setValue(mCurrentAlarmBox.mSnoozeMax);
		}
		else
		{
			titleStringResource = R.string.snooze_duration;
			mNumberPicker.setMaxValue(15);
			mNumberPicker.setMinValue(1);
			mNumberPicker.setFormatter(mMinuteFormatter);
			mNumberPicker.setValue(mCurrentAlarmBox.mSnoozeDuration);
		}
		
		// Keeps the picker's inner text field from taking focus, so the value can only be changed
		// by scrolling, not by typing.
		mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		new AlertDialog.Builder(this).setTitle(titleStringResource).setView(pickerView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Copies the chosen value into the field chosen by mSnoozeEditing. For example,
				// after popupDialog(1) and a pick of 4, mSnoozeMax becomes 4.
				if (mSnoozeEditing == 0)
				{
					mCurrentAlarmBox.mAutoSnoozeTimeout = mNumberPicker.getValue();
				}
				else if (mSnoozeEditing == 1)
				{
					mCurrentAlarmBox.mSnoozeMax = mNumberPicker.getValue();
				}
				else
				{
					mCurrentAlarmBox.mSnoozeDuration = mNumberPicker.getValue();
				}
				
				// Refreshes the detail text on the edited row.
				mAdapter.notifyDataSetChanged();
			} 
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Cancel leaves the model unchanged and marks that no edit is pending.
				mSnoozeEditing = -1;
			}
		}).show();
	}
	
	/**
	 * Maps a tapped row to a picker dialog, using the same offsets as the adapter. With snooze on,
	 * rows 2 and 3 are maximum snoozes and snooze duration, row 4 is a header and row 5 is alarm
	 * sound duration. With snooze off, row 2 is the header and row 3 is alarm sound duration.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int row, long id)
		{
			// The snooze rows take up two positions only while snooze is enabled, and every later
			// alarm row shifts by this amount.
			int mSnoozeCount = mCurrentAlarmBox.mSnoozeEnabled ? 2 : 0;
			
			switch (row)
			{
				case 0:
					break; //description label
				case 1:
					break; //snooze enabled label
				default:
					// only the alarm section rows (except its header) open a picker
					if (row < mSnoozeCount + 4 && row != mSnoozeCount + 2)
					{
						// This test comes first, so with snooze off row 3 (0 + 3) opens the alarm
						// sound duration picker rather than the snooze duration one. With snooze
						// on it matches row 5.
						if (row == mSnoozeCount + 3)
						{
							popupDialog(0);
						}
						else if (row == 2)
						{
							popupDialog(1);
						}
						else if (row == 3)
						{
							popupDialog(2);
						}
					}
					break;
			}
		}
	};
	
	
	/**
	 * Builds the settings list from the current AlarmBox flags with no stored row list. getCount,
	 * getItemViewType, isEnabled and getView each rebuild the row positions by adding section
	 * sizes to a running count. Changing a section's size means changing it in all of these places
	 * and in mOnItemClickListener.
	 */
	private class AlarmBoxSettingsAdapter extends BaseAdapter
	{
		/**
		 * Constants 0 to 4 are the ListView view types, so each one must stay below
		 * getViewTypeCount.
		 */
		public static final int	TYPE_SECTION_HEADER				= 0;
		public static final int	TYPE_SWITCH						= 1;
		public static final int	TYPE_DOUBLE 					= 2;
		public static final int TYPE_SINGLE						= 3;
		public static final int	TYPE_SEGMENTED					= 4;
		
		/**
		 * Holds the looked-up child views of a two-label row, and is stored as the row view's tag
		 * so a recycled view skips findViewById.
		 */
		private class ViewHolderDouble
		{
			TextView		mainTextView;
			TextView		detailTextView;
			ImageView		disclosureImage;
			int				row;
		}
		
		private class ViewHolderHeader
		{
			TextView		textView;
			int				row;
		}
		
		/**
		 * A segmented row has three toggles. The third is hidden except on the backlight row.
		 */
		private class ViewHolderSegmented
		{
			TextView		textView;
			ToggleButton	toggle1;
			ToggleButton	toggle2;
			ToggleButton 	toggle3;
			int				row;
		}
		
		private class ViewHolderSwitch
		{
			TextView	textView;
			Switch		alarmSwitch;
			int			row;
		}
		
	// ************************************************************************************************************************************************************************
		// Compound Button Listeners
		private CompoundButton.OnCheckedChangeListener	mSwitchListener				= new CompoundButton.OnCheckedChangeListener()
		{
			// Handles the plain switches, which getView tags 0 for snooze enabled, 1 for scroll
			// display and 2 for DST update.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{	
				// getView sets the tag to an Integer, and toString followed by parseInt turns it
				// back into the field selector.
				int type = Integer.parseInt(buttonView.getTag().toString());
				
				if (type == 0)
				{
					mCurrentAlarmBox.mSnoozeEnabled = isChecked;
				}
				else if (type == 1)
				{
					mCurrentAlarmBox.mScrollView = isChecked;
				}
				else if (type == 2)
				{
					mCurrentAlarmBox.setDstEnabled(isChecked);
				}
				
				// Snooze and DST switches change how many rows exist, so the whole list is
				// refreshed, not just this row.
				mAdapter.notifyDataSetChanged();
			}
		};
	    
		/**
		 * Handles every segmented toggle. The tag's tens digit picks the setting (1 temperature
		 * unit, 2 time format, 3 date format, 4 backlight) and its ones digit picks the segment.
		 * For example, tag 21 sets mTimeFormat24 to true.
		 */
		private CompoundButton.OnCheckedChangeListener	mOnCheckedChangeListener	= new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The value is applied whatever isChecked is, so tapping an already checked
				// segment re-applies its value instead of clearing it.
				int tag = Integer.parseInt(buttonView.getTag().toString());
			
				if (tag/10 == 1)
				{
					if (tag%10 == 0)
					{
						mCurrentAlarmBox.mTempUnitsC = true;
					} 
					else
					{
						mCurrentAlarmBox.mTempUnitsC = false;
					}
				}
				else if (tag/10 == 2)
				{
					if (tag%10 == 0)
					{
						mCurrentAlarmBox.mTimeFormat24 = false;
					} 
					else
					{
						mCurrentAlarmBox.mTimeFormat24 = true;
					}
				}
				else if (tag/10 == 3)
				{
					if (tag%10 == 0)
					{
						mCurrentAlarmBox.mDateFormatMD = true;
					} 
					else
					{
						mCurrentAlarmBox.mDateFormatMD = false;
					}
				}
				else if (tag/10 == 4)
				{
					// The backlight level is the segment index itself. For example, tag 42 gives
					// brightness 2, which getView shows on the third, high toggle.
					mCurrentAlarmBox.mBacklightBrightness = tag%10;
				}
				
				// The redraw rebuilds the toggles from the model, so the checked state always
				// matches the value just stored.
				mAdapter.notifyDataSetChanged();
			}
	    };
		    
		    
// ************************************************************************************************************************************************************************
		@Override
		public int getViewTypeCount()
		{
			// Matches the five TYPE_ constants so the ListView keeps a separate recycling pool for
			// each layout.
			return 5;
		}
		
		/**
		 * Adds up section sizes from the model flags. With an LCD and a backlight, snooze on and
		 * DST on, the total is 6 + 6 + 4 + 2 + 1 = 19.
		 */
		@Override
		public int getCount()
		{
			int count = 0;
			
			// LCD
			if (mCurrentAlarmBox.hasLCD())
			{
				count++;
				
				if (mCurrentAlarmBox.hasBacklight()) 
				{
					count++;
				}
				
				count+=4;
			}
			
			// Alarm
			count+=2;
			if (mCurrentAlarmBox.mSnoozeEnabled) count+=2;
			count+=2;
			
			//DST
			count+=2;
			if (mCurrentAlarmBox.isDstEnabled()) count+=2;
			
			//About
			count+=2;
		
			return count + 1;
		}

		/**
		 * Walks the sections in order. With snooze on and an LCD: rows 0 to 5 are the alarm
		 * section (header, switch, two doubles, header, double), rows 6 to 12 the display section,
		 * row 13 the DST switch, rows 14 and 15 the DST details when DST is on, and rows 16 to 18
		 * the about section.
		 */
		@Override
		public int getItemViewType(int row)
		{
			int count = 0;
			int mSnoozeCount = mCurrentAlarmBox.mSnoozeEnabled ? 2 : 0;
			// An LCD adds five display rows after the header and scroll switch: three segmented
			// rows, the backlight or spacer row, and a trailing header.
			int mBacklightCount = mCurrentAlarmBox.hasLCD() ? 5 : 0;
			int mDSTCount = mCurrentAlarmBox.isDstEnabled() ? 2 : 0;

			if (row == count + 0) //description label
			{
				return TYPE_SECTION_HEADER;
			}
			
			count++;
			if (row == count + 0) //snooze enabled label
			{
				return TYPE_SWITCH;
			}
			
			count++;
			// With snooze off, mSnoozeCount is 0, so this block covers only rows 2 and 3 (header
			// and alarm sound duration) and the two snooze doubles are skipped.
			if (row < count + mSnoozeCount + 2)
			{
				if (row == count + mSnoozeCount) //header
				{
					return TYPE_SECTION_HEADER;
				}
				else if (row == count + mSnoozeCount + 1) //auto snooze timeout label
				{
					return TYPE_DOUBLE;
				}
				else if (row == count + 0) //max snooze label
				{
					return TYPE_DOUBLE;
				}
				else if (row == count + 1) //snooze duration label
				{
					return TYPE_DOUBLE;
				}
			}
			
			count+=mSnoozeCount;
			count+=2; //alarm sound duration header + label
			// Without an LCD only the display header and scroll switch fall inside this block.
			if (row < count + 2 + mBacklightCount) //display section
			{
				if (row == count + 0)
				{
					return TYPE_SECTION_HEADER;
				}
				else if (row == count + 1)
				{
					return TYPE_SWITCH;
				}
				else if (row == count + 2)
				{
					return TYPE_SEGMENTED;
				}
				else if (row == count + 3)
				{
					return TYPE_SEGMENTED;
				}
				else if (row == count + 4)
				{
					return TYPE_SEGMENTED;
				}
				else if (row == count + 5)
				{
					// A box with an LCD but no backlight shows an empty header in the backlight
					// slot.
					return mCurrentAlarmBox.hasBacklight() ? TYPE_SEGMENTED : TYPE_SECTION_HEADER;
				}
				else if (row == count + 6)
				{
					return TYPE_SECTION_HEADER;
				}
			}
			
			count+=mBacklightCount;
			count+=2; //display header + scroll display switch
			// The DST switch is always present, and the time zone and next change rows exist only
			// when DST is enabled.
			if (row < count + 1 + mDSTCount) //DST section
			{
				if (row == count + 0)
				{
					return TYPE_SWITCH;
				}
				else if (row == count + 1)
				{
					return TYPE_DOUBLE;
				}
				else if (row == count + 2)
				{
					return TYPE_DOUBLE;
				}
			}
			
			count+=mDSTCount;
			count++; //dst switch
			if (row < count + 4) //about section
			{
				if (row == count + 0)
				{
					return TYPE_SECTION_HEADER;
				}
				else if (row == count + 1)
				{
					return TYPE_DOUBLE;
				}
				else if (row == count + 2)
				{
					return TYPE_SECTION_HEADER;
				}
			}

			// Any row past the about section falls back to the switch type.
			return TYPE_SWITCH;
		}
		
		/**
		 * Only the three rows that open a picker in mOnItemClickListener are enabled, so headers,
		 * switches, segmented rows and DST or about details ignore list clicks.
		 */
		@Override
	    public boolean isEnabled(int row)
		{
			getItemViewType(row);
			
			int count = 0;
			int mSnoozeCount = mCurrentAlarmBox.mSnoozeEnabled ? 2 : 0;

			if (row == count + 0) //description label
			{
				return false;
			}
			
			count++;
			if (row == count + 0) //snooze enabled label
			{
				return false;
			}
			
			// only the alarm section rows that open a picker are clickable
			count++;
			// Same alarm-section bounds as getItemViewType. With snooze on, rows 2, 3 and 5 return
			// true and row 4 returns false.
			if (row < count + mSnoozeCount + 2)
			{
				if (row == count + mSnoozeCount) //header
				{
					return false;
				}
				else if (row == count + mSnoozeCount + 1) //auto snooze timeout label
				{
					return true;
				}
				else if (row == count + 0) //max snooze label
				{
					return true;
				}
				else if (row == count + 1) //snooze duration label
				{
					return true;
				}
			}
			
			// Every row after the alarm section is disabled.
			return false;
	    }

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// The row position is the id. getItem returns null because rows have no backing
			// objects.
			return position;
		}
		

		/**
		 * Inflates or reuses a view for the row's type, then fills it by walking the same offsets
		 * as getItemViewType.
		 */
		@Override
		public View getView(int row, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(row);
			// All four holders are created fresh. Only the one that matches the row's type gets
			// its views filled in, either from the new layout or from the recycled view's tag.
			ViewHolderSwitch mViewHolderSwitch = new ViewHolderSwitch();
			ViewHolderDouble mViewHolderDouble = new ViewHolderDouble();
			ViewHolderHeader mViewHolderHeader = new ViewHolderHeader();
			ViewHolderSegmented mViewHolderSegmented = new ViewHolderSegmented();
			
			if (convertView == null)
			{	
				if (type == TYPE_SECTION_HEADER)
				{
					convertView = getLayoutInflater().inflate(R.layout.list_header_grouped, parent, false);
					mViewHolderHeader.textView = (TextView) convertView.findViewById(R.id.list_header_textView);
					convertView.setTag(mViewHolderHeader);
				}
				else if (type == TYPE_DOUBLE)
				{
					convertView = getLayoutInflater().inflate(R.layout.list_item_double_label, parent, false);
					mViewHolderDouble.mainTextView = (TextView) convertView.findViewById(R.id.list_item_double_mainTextView);
					mViewHolderDouble.detailTextView = (TextView) convertView.findViewById(R.id.list_item_double_detailTextView);
					mViewHolderDouble.disclosureImage = (ImageView) convertView.findViewById(R.id.list_item_double_disclosureImageView);
					convertView.setTag(mViewHolderDouble);
				}
				else if (type == TYPE_SWITCH)
				{
					convertView = getLayoutInflater().inflate(R.layout.list_item_switch, parent, false);
					mViewHolderSwitch.textView = (TextView) convertView.findViewById(R.id.list_item_switch_textView);
					mViewHolderSwitch.alarmSwitch = (Switch) convertView.findViewById(R.id.list_item_switch_switch);
					convertView.setTag(mViewHolderSwitch);		
				}
				else if (type == TYPE_SEGMENTED)
				{
					convertView = getLayoutInflater().inflate(R.layout.list_item_segmented, parent, false);
					mViewHolderSegmented.textView = (TextView) convertView.findViewById(R.id.list_item_segmented_textView);
					mViewHolderSegmented.toggle1 = (ToggleButton) convertView.findViewById(R.id.list_item_segmented_seg1);
					mViewHolderSegmented.toggle2 = (ToggleButton) convertView.findViewById(R.id.list_item_segmented_seg2);
					mViewHolderSegmented.toggle3 = (ToggleButton) convertView.findViewById(R.id.list_item_segmented_seg3);
					convertView.setTag(mViewHolderSegmented);
				}
			}
			else
			{
				// A recycled view comes from the ListView pool for the same view type, so its tag
				// holds the holder class that matches type.
				if (type == TYPE_SECTION_HEADER)
				{
					mViewHolderHeader = (ViewHolderHeader) convertView.getTag();
				}
				else if (type == TYPE_DOUBLE)
				{
					mViewHolderDouble = (ViewHolderDouble) convertView.getTag();
				}
				else if (type == TYPE_SWITCH)
				{
					mViewHolderSwitch = (ViewHolderSwitch) convertView.getTag();
				}
				else if (type == TYPE_SEGMENTED)
				{
					mViewHolderSegmented = (ViewHolderSegmented) convertView.getTag();
				}
			}
			
			//populate views
			int count = 0;
			int mSnoozeCount = mCurrentAlarmBox.mSnoozeEnabled ? 2 : 0;
			int mBacklightCount = mCurrentAlarmBox.hasLCD() ? 5 : 0;
			int mDSTCount = mCurrentAlarmBox.isDstEnabled() ? 2 : 0;

			if (row == count + 0) //description label
			{
				mViewHolderHeader.textView.setText("");
				mViewHolderHeader.row = row;
			}
			
			count++;
			if (row == count + 0) //snooze enabled label
			{
				mViewHolderSwitch.textView.setText(R.string.snooze_enabled);
				// The listener is detached before setChecked so restoring a recycled switch's
				// state does not call mSwitchListener and write into the model. It is attached
				// again afterwards.
				mViewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
				mViewHolderSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.mSnoozeEnabled);
				mViewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
				// This tag tells mSwitchListener that the switch controls mSnoozeEnabled.
				mViewHolderSwitch.alarmSwitch.setTag(0);
				mViewHolderSwitch.row = row;
			}
			
			count++;
			if (row < count + mSnoozeCount + 2)
			{
				if (row == count + mSnoozeCount) //header
				{
					mViewHolderHeader.textView.setText("");
					mViewHolderHeader.row = row;
				}
				else if (row == count + mSnoozeCount + 1) //auto snooze timeout label
				{
					mViewHolderDouble.mainTextView.setText(R.string.alarm_sound_duration);
					mViewHolderDouble.detailTextView.setText(mCurrentAlarmBox.mAutoSnoozeTimeout + " " + getString(R.string.min_label));
					mViewHolderDouble.disclosureImage.setVisibility(View.VISIBLE);
					mViewHolderDouble.row = row;
				}
				else if (row == count + 0) //max snooze label
				{
					mViewHolderDouble.mainTextView.setText(R.string.maximum_snoozes);
					
					if (mCurrentAlarmBox.mSnoozeMax == 0)
					{
						mViewHolderDouble.detailTextView.setText(R.string.unlimited);
					}
					else
					{
						mViewHolderDouble.detailTextView.setText("" + mCurrentAlarmBox.mSnoozeMax);
					}
					
					mViewHolderDouble.disclosureImage.setVisibility(View.VISIBLE);
					mViewHolderDouble.row = row;
				}
				else if (row == count + 1) //snooze duration label
				{
					mViewHolderDouble.mainTextView.setText(R.string.snooze_duration);
					mViewHolderDouble.detailTextView.setText(mCurrentAlarmBox.mSnoozeDuration + " " + getString(R.string.min_label));
					mViewHolderDouble.disclosureImage.setVisibility(View.VISIBLE);
					mViewHolderDouble.row = row;
				}
			}
			
			count+=mSnoozeCount;
			count+=2; //alarm sound duration header + label
			if (row < count + 2 + mBacklightCount) //display section
			{
				if (row == count + 0)
				{
					mViewHolderHeader.textView.setText("");
					mViewHolderHeader.row = row;
				}
				else if (row == count + 1)
				{
					mViewHolderSwitch.textView.setText(R.string.scroll_display);
					mViewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
					mViewHolderSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.mScrollView);
					mViewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
					// Tag 1 routes changes to mScrollView.
					mViewHolderSwitch.alarmSwitch.setTag(1);
					mViewHolderSwitch.row = row;
				}
				else if (row == count + 2)
				{
					mViewHolderSegmented.textView.setText(R.string.temperature);
					mViewHolderSegmented.toggle1.setTextOn(getString(R.string.celsius_abbrev));
					mViewHolderSegmented.toggle1.setTextOff(getString(R.string.celsius_abbrev));
					mViewHolderSegmented.toggle2.setTextOn(getString(R.string.fahrenheit_abbrev));
					mViewHolderSegmented.toggle2.setTextOff(getString(R.string.fahrenheit_abbrev));
							
					// Listeners are removed before setting checked state, for the same reason as
					// on the switches, so redraws do not feed back into the model.
					mViewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
					mViewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
					// Exactly one of the two toggles is checked, mirroring the boolean.
					mViewHolderSegmented.toggle1.setChecked(mCurrentAlarmBox.mTempUnitsC);
					mViewHolderSegmented.toggle2.setChecked(!mCurrentAlarmBox.mTempUnitsC);
					// Tags 10 and 11 mean Celsius and Fahrenheit, as decoded by
					// mOnCheckedChangeListener.
					mViewHolderSegmented.toggle1.setTag(10);
					mViewHolderSegmented.toggle2.setTag(11);
					mViewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
					mViewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
					// The third toggle is hidden on two-choice rows because a recycled backlight
					// row may have left it visible.
					mViewHolderSegmented.toggle3.setVisibility(View.GONE);
					mViewHolderSegmented.row = row;
				}
				else if (row == count + 3)
				{
					mViewHolderSegmented.textView.setText(R.string.time_format);
					mViewHolderSegmented.toggle1.setTextOn("12");
					mViewHolderSegmented.toggle1.setTextOff("12");
					mViewHolderSegmented.toggle2.setTextOn("24");
					mViewHolderSegmented.toggle2.setTextOff("24");
							
					mViewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
					mViewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
					// The first segment is 12-hour, so it is checked when mTimeFormat24 is false.
					mViewHolderSegmented.toggle1.setChecked(!mCurrentAlarmBox.mTimeFormat24);
					mViewHolderSegmented.toggle2.setChecked(mCurrentAlarmBox.mTimeFormat24);
					mViewHolderSegmented.toggle1.setTag(20);
					mViewHolderSegmented.toggle2.setTag(21);
					mViewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
					mViewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
					mViewHolderSegmented.toggle3.setVisibility(View.GONE);
					mViewHolderSegmented.row = row;
				}
				else if (row == count + 4)
				{
					mViewHolderSegmented.textView.setText(R.string.date_format);
					mViewHolderSegmented.toggle1.setTextOn(getString(R.string.mm_dd));
					mViewHolderSegmented.toggle1.setTextOff(getString(R.string.mm_dd));
					mViewHolderSegmented.toggle2.setTextOn(getString(R.string.dd_mm));
					mViewHolderSegmented.toggle2.setTextOff(getString(R.string.dd_mm));
							
					mViewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
					mViewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
					mViewHolderSegmented.toggle1.setChecked(mCurrentAlarmBox.mDateFormatMD);
					mViewHolderSegmented.toggle2.setChecked(!mCurrentAlarmBox.mDateFormatMD);
					// Tag 30 sets mDateFormatMD to true and tag 31 sets it to false.
					mViewHolderSegmented.toggle1.setTag(30);
					mViewHolderSegmented.toggle2.setTag(31);
					mViewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
					mViewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
					mViewHolderSegmented.toggle3.setVisibility(View.GONE);
					mViewHolderSegmented.row = row;
				}
				else if (row == count + 5) 
				{
					if (mCurrentAlarmBox.hasBacklight())
					{
						mViewHolderSegmented.textView.setText(R.string.backlight);
						// The backlight is the only row that shows the third segment.
						mViewHolderSegmented.toggle3.setVisibility(View.VISIBLE);
						mViewHolderSegmented.toggle1.setTextOn(getString(R.string.low));
						mViewHolderSegmented.toggle1.setTextOff(getString(R.string.low));
						mViewHolderSegmented.toggle2.setTextOn(getString(R.string.med));
						mViewHolderSegmented.toggle2.setTextOff(getString(R.string.med));
						mViewHolderSegmented.toggle3.setTextOn(getString(R.string.high));
						mViewHolderSegmented.toggle3.setTextOff(getString(R.string.high));
								
						mViewHolderSegmented.toggle1.setOnCheckedChangeListener(null);
						mViewHolderSegmented.toggle2.setOnCheckedChangeListener(null);
						mViewHolderSegmented.toggle3.setOnCheckedChangeListener(null);
						// All three toggles are cleared first so a recycled row keeps no stale
						// selection. Then one is checked.
						mViewHolderSegmented.toggle1.setChecked(false);
						mViewHolderSegmented.toggle2.setChecked(false);
						mViewHolderSegmented.toggle3.setChecked(false);
						
						// Brightness 0 selects low and 1 selects medium. Any other value, 2
						// included, selects high.
						if (mCurrentAlarmBox.mBacklightBrightness == 0)
						{
							mViewHolderSegmented.toggle1.setChecked(true);
						}
						else if (mCurrentAlarmBox.mBacklightBrightness == 1)
						{
							mViewHolderSegmented.toggle2.setChecked(true);
						}
						else
						{
							mViewHolderSegmented.toggle3.setChecked(true);
						}
						
						mViewHolderSegmented.toggle1.setTag(40);
						mViewHolderSegmented.toggle2.setTag(41);
						mViewHolderSegmented.toggle3.setTag(42);
						mViewHolderSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
						mViewHolderSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
						mViewHolderSegmented.toggle3.setOnCheckedChangeListener(mOnCheckedChangeListener);
						mViewHolderSegmented.row = row;
					}
					else
					 {
						// Without a backlight this slot is an empty header, matching
						// getItemViewType.
						mViewHolderHeader.textView.setText("");
						mViewHolderHeader.row = row;
					}
				}
				else if (row == count + 6)
				{
					mViewHolderHeader.textView.setText("");
					mViewHolderHeader.row = row;
				}
			}
			
			count+=mBacklightCount;
			count+=2; //display header + scroll display switch
			if (row < count + 1 + mDSTCount) //DST section
			{
				if (row == count + 0)
				{
					mViewHolderSwitch.textView.setText(R.string.auto_dst_update);
					mViewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(null);
					mViewHolderSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.isDstEnabled());
					mViewHolderSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
					// Tag 2 routes changes to setDstEnabled.
					mViewHolderSwitch.alarmSwitch.setTag(2);
					mViewHolderSwitch.row = row;
				}
				else if (row == count + 1)
				{
					// Shows the Joda default zone's ID. The hidden disclosure arrow shows that
					// this row does not open anything.
					DateTimeZone zone = DateTimeZone.getDefault();
					mViewHolderDouble.mainTextView.setText(R.string.time_zone);
					mViewHolderDouble.detailTextView.setText(zone.getID());
					mViewHolderDouble.disclosureImage.setVisibility(View.GONE);
					mViewHolderDouble.row = row;
				}
				else if (row == count + 2)
				{
					String timeDate = "";
					
					// Without daylight saving in the default Java time zone, the row shows the
					// no_dst string instead of a date.
					if (TimeZone.getDefault().useDaylightTime())
					{
						DateTimeZone zone = DateTimeZone.getDefault();
						long nowMillis = System.currentTimeMillis();
						long nextDST = zone.nextTransition(nowMillis);
						
						// A transition equal to the current instant is treated as no progress, and
						// the search restarts one millisecond later.
						if (nextDST == nowMillis)
						{
							nextDST = zone.nextTransition(nextDST + 1);
						}
						
						// Formats the transition instant with the device's date and time formats
						// and joins them with a comma.
						Date date = new Date(nextDST);
						DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(AlarmBoxSettingsActivity.this);
						DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(AlarmBoxSettingsActivity.this);
						String dateString = dateFormatter.format(date);
						String timeString = timeFormatter.format(date);

						timeDate = dateString + ", " + timeString;
						mViewHolderDouble.detailTextView.setText(timeDate);
					}
					else
					{
						mViewHolderDouble.detailTextView.setText(R.string.no_dst);
					}
					
					mViewHolderDouble.mainTextView.setText(R.string.next_change);
					mViewHolderDouble.disclosureImage.setVisibility(View.GONE);
					mViewHolderDouble.row = row;
				}
			}
			
			count+=mDSTCount;
			count++; //dst switch
			if (row < count + 3) //about section
			{
				if (row == count + 0)
				{
					mViewHolderHeader.textView.setText("");
					mViewHolderHeader.row = row;
				}
				else if (row == count + 1)
				{
					mViewHolderDouble.mainTextView.setText(R.string.device_version);
					// Shows the firmware version string reported by the AlarmBox.
					mViewHolderDouble.detailTextView.setText(mCurrentAlarmBox.getFirmwareVersion());
					mViewHolderDouble.disclosureImage.setVisibility(View.GONE);
					mViewHolderDouble.row = row;
				}
				else if (row == count + 2)
				 {
					 mViewHolderHeader.textView.setText("");
					 mViewHolderHeader.row = row;
				 }
			}
			
			// For a row whose type had no matching branch above, the view may stay null.
			return convertView;
		}
	}



// ************************************************************************************************************************************************************************
	private final BroadcastReceiver		mGattUpdateReceiver			= new BroadcastReceiver()
	{
		// Reacts to the broadcasts in makeGattUpdateIntentFilter. Only a disconnect changes the
		// screen, by finishing it. Other registered actions are logged or ignored.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.selvarel.android.alarmbox.ACTION_GATT_CONNECTED".equals(action))
			{
				Log.d(TAG, "Broadcast received: CONNECTED");
			}
			else if ("com.selvarel.android.alarmbox.ACTION_GATT_DISCONNECTED".equals(action))
			{
				Log.d(TAG, "Broadcast received: DISCONNECTED");
				// A lost connection closes settings and hands DISCONNECTION_CODE 1 back to the
				// caller.
				disconnected();
			}
			else if ("com.selvarel.android.alarmbox.ACTION_WRITE_SUCCESSFUL".equals(action))
			{
				Log.d(TAG, "Broadcast received: WRITE SUCCESSFUL");
				UUID characteristicUUID = (UUID) intent.getExtras().get("com.selvarel.android.alarmbox.CHAR_UUID");
			}
			else if ("com.selvarel.android.alarmbox.ACTION_ERROR".equals(action))
			{
				
			}
			else if ("com.selvarel.android.alarmbox.ACTION_TIMER_POSITION_UPDATED".equals(action))
			{
				
			}
		}
	};


	/**
	 * Receives the bound AlarmBoxService and makes sure it is talking to the box being edited.
	 */
	private final ServiceConnection		mServiceConnection			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// The binder is the service's LocalBinder, which works only because the service runs
			// in this app's process.
			mAlarmBoxService = ((AlarmBoxService.LocalBinder) service).getService();
			Log.e(TAG, "Service Connection Successful");

			// If initialize() fails, the screen finishes without connecting.
			if (!mAlarmBoxService.initialize())
			{
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
				return;
			}
			
			// An existing connection is reused and only asked for faster communication. Otherwise
			// a new connection is opened to this box's address.
			if (mAlarmBoxService.isConnected())
			{
				mAlarmBoxService.requestFastCommunications();
			}
			else
			{	
				mAlarmBoxService.connect(mCurrentAlarmBox.getAddress());
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Called when the service connection is lost unexpectedly, which leaves no usable
			// service reference.
			mAlarmBoxService = null;
		}
	};
	
	
	/**
	 * Lists every AlarmBoxService action this screen subscribes to. Adding a case to
	 * mGattUpdateReceiver only takes effect if its action is also added here.
	 */
	private static IntentFilter makeGattUpdateIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_SUBSCRIPTION_FINISHED");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_DEVICE_UNLOCKED");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_DEVICE_LOCKED");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_WRITE_SUCCESSFUL");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_ERROR");
		intentFilter.addAction("com.selvarel.android.alarmbox.ACTION_TIMER_POSITION_UPDATED");
		return intentFilter;
	}
}
