package com.selvarel.android.alarmbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;
import com.selvarel.android.alarmbox.alarmBox.AlarmObject;
import com.selvarel.android.alarmbox.ble.AlarmBoxService;

import java.util.ArrayList;
import java.util.Date;

/**
 * AlarmActivity is the Activity where the user can change and save the settings for an individual alarm
 */
public class AlarmActivity extends Activity {

	/** This is the String we use for our LOG messages */
	private static final String TAG = DeviceListActivity.class
			.getSimpleName();
	 /** the String used as a key to get the MAC address associated with the AlarmBox from the intent */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /** the String used as a key to get the index of the alarm from the intent */
    public static final String EXTRAS_ALARM_NUM = "ALARM_NUM";
    /** the String used as a key to get the int code of whether the delete alarm should be enabled */
    public static final String EXTRAS_DELETE_ENABLED = "ALARM_DELETE_ENABLED";
	
	/** the service used for BLE communications */
	private AlarmBoxService mAlarmBoxService;
	/** the current AlarmBox this alarm setup is associated with */
	private AlarmBox mCurrentAlarmBox;
	/** the current alarm that was just clicked, and should ultimately be changed if user saves alarm settings */
	private AlarmObject mCurrentAlarm;
	/** the index of the alarm that is being edited */
	private int alarmNum;
	/** the time picker used for the alarm's hour and minutes */
	private TimePicker mTimePicker;
	/** the toggle buttons used for selecting which days an alarm is active */
	private ToggleButton mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday;
    /** the toggle buttons used for selecting which chime is active */
    private ToggleButton mChime1, mChime2, mChime3, mChime4, mChime5, mChimeR;
    /** the toggle buttons used for selecting the volume for the alarm */
    private ToggleButton mVolOff, mVolLow, mVolMed, mVolHigh;
    /** the toggle buttons used for selecting the vibration strength for the alarm */
    private ToggleButton mVibrateOff, mVibrateLow, mVibrateMed, mVibrateHigh;
    /** the ArrayList of settings toggle buttons that all have the same onCheckedChangeListener */
    private ArrayList<ToggleButton> arrayButtons;
    /** the Button used to stop the demo of a chime or vibration setting */
    private Button mStopSound;
    /** the TextView that shows when the new alarm is active */
    private TextView mNextAlarmTextView;
    /** the modified alarm that we are changing if the user saves new alarm settings */
    private AlarmObject mTempAlarm;
    /** the Handler used to reset the stop demo button after a certain amount of time */
    private Handler handler;
    /** the Runnable used to reset the stop demo button */
    private Runnable resetStopDemoRunnable;
    /** the int code that determines if the alarm delete option should be shown */ 
    private int deleteCode; 

    /** This defines the behavior for all of the toggle buttons corresponding to different days of the week */
	private View.OnClickListener mToggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			ToggleButton button = (ToggleButton) v;
			
			// The tag is the day index, 0 for Sunday through 6 for Saturday, matching the
			// alarmDays order used in onCreate.
			mTempAlarm.alarmDays[tag] = button.isChecked();
			
			updateNextAlarmDateString();
			
		}
		
	};
	
    /** This defines the behavior for all of the toggle buttons corresponding to different settings */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			int tag = Integer.parseInt(buttonView.getTag().toString());
			
			// Each setting button's tag is a two-digit number. The tens digit picks the group (1
			// chime, 2 volume, 3 vibration) and the units digit is the value, so tag 23 sets
			// chimeVolume to 3 and tag 10 sets chimeId to 0. Tags must parse as integers or
			// parseInt throws.
			if (tag/10 == 1) {
				// chimeId 0 to 5 maps to mChime1 through mChimeR in updateSettingButtons.
				mTempAlarm.chimeId = (tag)%10;
				//overwriting the chime ID with a new number 0-5
				// The service is null until onServiceConnected; the choice is kept without a demo.
				if (mAlarmBoxService != null) mAlarmBoxService.playChimeVibrationDemo(mTempAlarm.chimeId, mTempAlarm.chimeVolume, 0, 0);
			} else if (tag/10 == 2) {
				mTempAlarm.chimeVolume = (tag)%10;	
				if (mTempAlarm.chimeVolume > 0 && mAlarmBoxService != null) {
				mAlarmBoxService.playChimeVibrationDemo(mTempAlarm.chimeId, mTempAlarm.chimeVolume, 0, 0);
				}
			} else if (tag/10 == 3) {
				mTempAlarm.vibrationStrength = (tag)%10;
				if (mTempAlarm.vibrationStrength > 0 && mAlarmBoxService != null) {	
				// Chime and volume are passed as 0 so the vibration demo plays without sound.
				mAlarmBoxService.playChimeVibrationDemo(0, 0, mTempAlarm.vibrationId, mTempAlarm.vibrationStrength);
				}
			}
			
			// Tags below 30 are the chime and volume buttons, so vibration buttons never arm the
			// stop button. A demo only counts as audible when chimeVolume is above 0.
			if (tag<30 && mTempAlarm.chimeVolume > 0) {
				//turn the button into a stop button and reset it after 30 seconds
				mStopSound.setText(R.string.stop_demo);
				mStopSound.setEnabled(true);
				// Clearing any pending reset before posting a new one means each tap restarts the
				// full 30 second window, and only the latest timer fires.
				handler.removeCallbacks(resetStopDemoRunnable);
				handler.postDelayed(resetStopDemoRunnable, 30000);
			}
			
			// Redrawing every group from mTempAlarm keeps exactly one button checked per group.
			// Tapping an already-checked button unchecks it, but its tag writes back the same
			// value, so the redraw checks it again.
			updateSettingButtons();
            
		}
		
	};

    /** this manages the bluetooth service for the alarm and communication with the AlarmBox */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        /** gets the AlarmBoxService and sets up new connections */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only because the service runs in this process and returns its
            // LocalBinder.
            mAlarmBoxService = ((AlarmBoxService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");
            if (!mAlarmBoxService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // An existing link from an earlier screen only needs faster communications. Otherwise
            // the service connects to this box's address.
            if (mAlarmBoxService.isConnected()) {
                mAlarmBoxService.requestFastCommunications();
            } else {
                mAlarmBoxService.connect(mCurrentAlarmBox.getAddress());
            }
        }

        /** sets the AlarmBoxService to null when unbinding */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAlarmBoxService = null;
        }
    };

    /** this broadcast receiver responds to intents from the AlarmBoxService */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selvarel.android.alarmbox.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast received: CONNECTED");
            } else if ("com.selvarel.android.alarmbox.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast received: DISCONNECTED");
               	// Leaving with DISCONNECTION_CODE 1 tells the caller the box dropped, as opposed
               	// to the 0 used for a normal exit.
               	disconnected();
            } else if ("com.selvarel.android.alarmbox.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "Broadcast received: SERVICES DISCOVERED");
            } else if ("com.selvarel.android.alarmbox.ACTION_SUBSCRIPTION_FINISHED".equals(action)) {
                Log.d(TAG, "Broadcast received: SUBSCRIPTION FINISHED");
            } else if ("com.selvarel.android.alarmbox.ACTION_DEVICE_UNLOCKED".equals(action)) {
            } else if ("com.selvarel.android.alarmbox.ACTION_DEVICE_LOCKED".equals(action)) {
            } else if ("com.selvarel.android.alarmbox.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "Broadcast received: DATA AVAILABLE");
            } else if ("com.selvarel.android.alarmbox.ACTION_WRITE_SUCCESSFUL".equals((action))) {
            	Log.d(TAG, "Broadcast received: WRITE SUCCESSFUL");
            } else if ("com.selvarel.android.alarmbox.ACTION_ERROR".equals(action)) {
                //errors are not handled here
            }
        }
    };
	
    /** Called when the activity is first created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_alarm);
	   getActionBar().setDisplayHomeAsUpEnabled(true);
	   getActionBar().setDisplayShowTitleEnabled(false);
	    
	   //initialize currentAlarmBox, currentAlarm, time picker, and toggle buttons
	    
	  Intent intent = getIntent();
	  AlarmBoxManager tempManager = AlarmBoxManager.get(this);
	  mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
	  // A missing extra falls back to the first alarm. A missing delete extra gives code 0, which
	  // shows the cancel-only menu.
	  alarmNum = intent.getIntExtra(EXTRAS_ALARM_NUM, 0);
	  mCurrentAlarm = mCurrentAlarmBox.getAlarms().get(alarmNum);
	  // Edits go to this copy. mCurrentAlarm changes only when the user leaves with back or up.
	  mTempAlarm = new AlarmObject(mCurrentAlarm);
	  deleteCode = intent.getIntExtra(EXTRAS_DELETE_ENABLED, 0);
	  
	  mTimePicker = (TimePicker) findViewById(R.id.activity_alarm_timePicker);
	  mSunday = (ToggleButton) findViewById(R.id.activity_alarm_sunday);
	  mMonday = (ToggleButton) findViewById(R.id.activity_alarm_monday);
	  mTuesday = (ToggleButton) findViewById(R.id.activity_alarm_tuesday);
	  mWednesday = (ToggleButton) findViewById(R.id.activity_alarm_wednesday);
	  mThursday = (ToggleButton) findViewById(R.id.activity_alarm_thursday);
	  mFriday = (ToggleButton) findViewById(R.id.activity_alarm_friday);
	  mSaturday = (ToggleButton) findViewById(R.id.activity_alarm_saturday);
	  mNextAlarmTextView = (TextView) findViewById(R.id.activity_alarm_nextAlarmStringTextView);
	  
	  boolean[] alarmDays = mCurrentAlarm.alarmDays;
	  mSunday.setChecked(alarmDays[0]);
	  mMonday.setChecked(alarmDays[1]);
	  mTuesday.setChecked(alarmDays[2]);
	  mWednesday.setChecked(alarmDays[3]);
	  mThursday.setChecked(alarmDays[4]);
	  mFriday.setChecked(alarmDays[5]);
	  mSaturday.setChecked(alarmDays[6]);
	  
	  // Days use click listeners rather than checked-change listeners, so the setChecked calls
	  // above run before any listener is attached and don't write back into mTempAlarm.
	  mSunday.setOnClickListener(mToggleClickListener);
	  mMonday.setOnClickListener(mToggleClickListener);
	  mTuesday.setOnClickListener(mToggleClickListener);
	  mWednesday.setOnClickListener(mToggleClickListener);
	  mThursday.setOnClickListener(mToggleClickListener);
	  mFriday.setOnClickListener(mToggleClickListener);
	  mSaturday.setOnClickListener(mToggleClickListener);
	  
	  //chime selection toggle buttons
	  arrayButtons = new ArrayList<ToggleButton>(); 
	  mChime1 = (ToggleButton) findViewById(R.id.activity_alarm_chime_1);
	  arrayButtons.add(mChime1);
	  mChime2 = (ToggleButton) findViewById(R.id.activity_alarm_chime_2);
	  arrayButtons.add(mChime2);
	  mChime3 = (ToggleButton) findViewById(R.id.activity_alarm_chime_3);
	  arrayButtons.add(mChime3);
	  mChime4 = (ToggleButton) findViewById(R.id.activity_alarm_chime_4);
	  arrayButtons.add(mChime4);
	  mChime5 = (ToggleButton) findViewById(R.id.activity_alarm_chime_5);
	  arrayButtons.add(mChime5);
	  mChimeR = (ToggleButton) findViewById(R.id.activity_alarm_chime_6);
	  arrayButtons.add(mChimeR);
	  
	  //volume selection toggle buttons
	  mVolOff = (ToggleButton) findViewById(R.id.activity_alarm_vol_off);
	  arrayButtons.add(mVolOff);
	  mVolLow = (ToggleButton) findViewById(R.id.activity_alarm_vol_low);
	  arrayButtons.add(mVolLow);
	  mVolMed = (ToggleButton) findViewById(R.id.activity_alarm_vol_med);
	  arrayButtons.add(mVolMed);
	  mVolHigh = (ToggleButton) findViewById(R.id.activity_alarm_vol_high);
	  arrayButtons.add(mVolHigh);
	  
	  //vibration selection toggle buttons
	  mVibrateOff = (ToggleButton) findViewById(R.id.activity_alarm_vibration_off);
	  arrayButtons.add(mVibrateOff);
	  mVibrateLow = (ToggleButton) findViewById(R.id.activity_alarm_vibration_low);
	  arrayButtons.add(mVibrateLow);
	  mVibrateMed = (ToggleButton) findViewById(R.id.activity_alarm_vibration_med);
	  arrayButtons.add(mVibrateMed);
	  mVibrateHigh = (ToggleButton) findViewById(R.id.activity_alarm_vibration_high);
	  arrayButtons.add(mVibrateHigh);
	  
	  //sets listeners for Stop Button and sets up handler and runnable to reset UI
	  mStopSound = (Button) findViewById(R.id.activity_alarm_soundDemoStopButton);
	  mStopSound.setEnabled(false);
	  mStopSound.setOnClickListener(new View.OnClickListener() {
		  
		  @Override
		  public void onClick(View v) {
			// Cancelling the pending reset prevents a later, redundant reset after the user has
			// already stopped the demo.
			handler.removeCallbacks(resetStopDemoRunnable);
			resetStopDemoButton();
			if (mAlarmBoxService != null) mAlarmBoxService.playChimeVibrationDemo(0, 0, 0, 0);
		  }
	  });
	  
	  // Created in onCreate on the main thread, so the reset runnable runs on the UI thread.
	  handler =  new Handler();
	  resetStopDemoRunnable = new Runnable() {
			
		  @Override
		  public void run() {
		  	resetStopDemoButton();
		  }
	  };
	  
	  // Without vibration hardware the volume-off choice is hidden. A stored volume of 0 is raised
	  // to 1 so the alarm still has some output.
	  if (!mCurrentAlarmBox.hasVibration()) {
		  RelativeLayout vibrationLayout = (RelativeLayout) findViewById(R.id.activity_alarm_vibrationLayout);
		  vibrationLayout.setVisibility(View.GONE);
		  mVolOff.setVisibility(View.GONE);
		  if (mTempAlarm.chimeVolume == 0) {
			  mTempAlarm.chimeVolume = 1;
		  }
	  }
	  
	  //set up UI to show current alarm's settings
	  updateSettingButtons();
	  
	  // The picker is filled before its listener is attached, so these calls don't touch
	  // mTempAlarm.
	  mTimePicker.setCurrentHour(mCurrentAlarm.alarmHour);
	  mTimePicker.setCurrentMinute(mCurrentAlarm.alarmMin);
	  mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
		
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int min) {
			mTempAlarm.alarmHour = hourOfDay;
			mTempAlarm.alarmMin = min;
			updateNextAlarmDateString();
			
		}
	});
	  
	  // This also stores the computed trigger date in mTempAlarm.alarmTime.
	  updateNextAlarmDateString(); //set the string for next alarm
	    
	}		

    /** Called when the activity is resumed. We bind to and start the AlarmBoxService and register a receiver */
    @Override
    protected void onResume() {
        super.onResume();
        
        Intent gattServiceIntent = new Intent(this, AlarmBoxService.class);
        // startService keeps the service running after onPause unbinds it. Binding alone would let
        // it stop once the last client leaves.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        startService(gattServiceIntent);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
      
    }

    /** Called when the activity is paused, we need to stop the demo, unregister, and unbind */
    @Override
    protected void onPause() {
        super.onPause();
        
        // The service can still be null if onPause comes before onServiceConnected.
        if (mAlarmBoxService != null) {
            // Zero chime, volume, vibration id and strength stops any demo in progress.
            mAlarmBoxService.playChimeVibrationDemo(0, 0, 0, 0); //stopsound
        }
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        // A normal unbind doesn't call onServiceDisconnected, so the reference is cleared here.
        mAlarmBoxService = null;
    }

    /** Inflates the options menu that matches the delete code */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
    	
    	// Code 0 inflates the cancel menu and 1 the plain alarm menu. Any other value inflates the
    	// delete menu.
    	if (deleteCode == 0) {
    		getMenuInflater().inflate(R.menu.menu_alarm_cancel, menu);
    	} else if (deleteCode == 1) {
    		getMenuInflater().inflate(R.menu.menu_alarm, menu);
    	} else {
    		getMenuInflater().inflate(R.menu.menu_alarm_delete, menu);
    	}
    	return true;
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
	    switch (item.getItemId()) {
	        // Cancelling finishes without copying mTempAlarm, so all edits are discarded.
	        case R.id.menu_alarm_cancelChanges:
	    		Intent intent = new Intent();
	    		setResult(RESULT_OK, intent);
	        	intent.putExtra("DISCONNECTION_CODE", 0);
	        	finish();
	            break;
	        case R.id.menu_alarm_deleteAlarm:
	        	// Deleting by index relies on alarmNum still matching this alarm's position in the
	        	// box's list.
	        	mCurrentAlarmBox.deleteAlarmAtIndex(alarmNum);
	    		Intent intent2 = new Intent();
	    		setResult(RESULT_OK, intent2);
	        	intent2.putExtra("DISCONNECTION_CODE", 0);
	        	finish();
	        	break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
    
	/** Method called when the AlarmBox has been disconnected */
	private void disconnected() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		intent.putExtra("DISCONNECTION_CODE", 1);
		finish();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back commits every edited field into mCurrentAlarm, recomputes its trigger time and
        // turns it on before returning with code 0.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// Any new saved field has to be copied both here and in onMenuItemSelected. The picker
        	// first takes a time typed into it.
        	mTimePicker.clearFocus();
        	mCurrentAlarm.alarmHour = mTempAlarm.alarmHour;
        	mCurrentAlarm.alarmMin = mTempAlarm.alarmMin;
        	mCurrentAlarm.alarmDays = mTempAlarm.alarmDays;
        	
        	mCurrentAlarm.chimeId = mTempAlarm.chimeId;
        	mCurrentAlarm.chimeVolume = mTempAlarm.chimeVolume;
        	mCurrentAlarm.vibrationId = mTempAlarm.vibrationId;
        	mCurrentAlarm.vibrationStrength = mTempAlarm.vibrationStrength;
        	
        	//Turn the alarm back on
        	mCurrentAlarm.alarmTime = mCurrentAlarm.dateForNextAlarmTrigger();
        	mCurrentAlarm.alarmOn = true;
        	
        	
    		Intent intent = new Intent();
    		setResult(RESULT_OK, intent);
        	intent.putExtra("DISCONNECTION_CODE", 0);
        	finish();     
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        // The up button saves exactly as the back key does.
	        case android.R.id.home:
	        	mTimePicker.clearFocus();
	        	mCurrentAlarm.alarmHour = mTempAlarm.alarmHour;
	        	mCurrentAlarm.alarmMin = mTempAlarm.alarmMin;
	        	mCurrentAlarm.alarmDays = mTempAlarm.alarmDays;
	        	
	        	mCurrentAlarm.chimeId = mTempAlarm.chimeId;
	        	mCurrentAlarm.chimeVolume = mTempAlarm.chimeVolume;
	        	mCurrentAlarm.vibrationId = mTempAlarm.vibrationId;
	        	mCurrentAlarm.vibrationStrength = mTempAlarm.vibrationStrength;
	        	
	        	//Turn the alarm back on
	        	mCurrentAlarm.alarmTime = mCurrentAlarm.dateForNextAlarmTrigger();
	        	mCurrentAlarm.alarmOn = true;
	        	
	    		Intent intent = new Intent();
	    		setResult(RESULT_OK, intent);
	        	intent.putExtra("DISCONNECTION_CODE", 0);
	        	finish();
	            break;
	    }
	    return super.onMenuItemSelected(featureId, item);
	}
		
	/** Method to restart 'Sound' text in stopDemoButton and change state */
	private void resetStopDemoButton() {
		mStopSound.setEnabled(false);
		mStopSound.setText(R.string.sound);
	}
	
	/** Method to remove all onCheckedChangeListeners */
	private void removeOnCheckedListeners() {
		// Only chime, volume and vibration buttons are in arrayButtons; day buttons are handled by
		// click listeners.
		for (ToggleButton button : arrayButtons) {
			button.setOnCheckedChangeListener(null);
		}
	}
	
	/** Method to add all onCheckedChangeListeners */
	private void addOnCheckedListeners() {
		for (ToggleButton button : arrayButtons) {
			button.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
	}
	
	/** Method to update the checked state of each setting button (chime, volume, vibration strength) to reflect the current state of the tempAlarm settings */
	private void updateSettingButtons() { 
		//updates the buttons for chimeId, volume, and vibration strength (DOESN'T DO DAYS - just set in clickListener) - based on tempAlarm that user has edited
		removeOnCheckedListeners(); //temporarily remove onCheckedListeners
		
		//setting all buttons to be unchecked (and listener shouldn't be fired)
		for(ToggleButton button : arrayButtons) {
			// Everything is cleared first, so only the buttons matching mTempAlarm stay checked. A
			// value outside a switch's cases leaves that whole group unchecked.
			button.setChecked(false);
		}

		switch (mTempAlarm.chimeId) { //update ChimeId selection button
		case 0:
			mChime1.setChecked(true);
			break;
		case 1:
			mChime2.setChecked(true);
			break;
		case 2:
			mChime3.setChecked(true);
			break;
		case 3:
			mChime4.setChecked(true);
			break;
		case 4:
			mChime5.setChecked(true);
			break;
		case 5:
			mChimeR.setChecked(true);
			break;
		default:
			break;
		}
		
		switch (mTempAlarm.chimeVolume) { //update Chime Volume selection button
		case 0:
			mVolOff.setChecked(true);
			break;
		case 1:
			mVolLow.setChecked(true);
			break;
		case 2:
			mVolMed.setChecked(true);
			break;
		case 3:
			mVolHigh.setChecked(true);
			break;
		default:
			break;
		}
		
		switch (mTempAlarm.vibrationStrength) { //update Vibration Strength button
		case 0:
			mVibrateOff.setChecked(true);
			break;
		case 1:
			mVibrateLow.setChecked(true);
			break;
		case 2:
			mVibrateMed.setChecked(true);
			break;
		case 3:
			mVibrateHigh.setChecked(true);
			break;
		default:
			break;
		}
		
		addOnCheckedListeners(); //re add onCheckedListeners
	}
	
	private void updateNextAlarmDateString() {
		//updates text showing when the next alarm is active
		//calculate alarm trigger date
		
		Date nextAlarmDate = mTempAlarm.dateForNextAlarmTrigger();
		mTempAlarm.alarmTime = nextAlarmDate;
		//find difference between this and now
		Date nowDate = new Date();
		long secondsAway = ((nextAlarmDate.getTime()-nowDate.getTime())/1000);
		// This always adds one minute, even on an exact minute: 120 s becomes 180 s, shown as 3
		// minutes. For 1 day 1 h 4 min 30 s (90270 s) it gives 90300 s, which splits into 1 day, 1
		// hour, 5 minutes.
		secondsAway = secondsAway-(secondsAway%60)+60; //rounding up to a whole number of minutes
		// Each unit is reduced modulo the next larger one, so days carry the overflow that hours
		// and minutes drop.
		int minutesAway = (int) (secondsAway/(60))%60;
		int hoursAway = (int) (secondsAway/(3600)%24);
		int daysAway = (int) (secondsAway/86400);

		String nextAlarmTimeString = getString(R.string.next_alarm_in);
		// Days appear only when at least one is left. Hours and minutes always appear, even as 0,
		// using the singular string only for exactly 1.
		if (daysAway > 0) {
			if (daysAway > 1) {
				nextAlarmTimeString = nextAlarmTimeString + " " + daysAway + " " + getString(R.string.days) + ",";
			} else {
				nextAlarmTimeString = nextAlarmTimeString + " " + daysAway + " " + getString(R.string.day) + ",";
			}
		}
		if (hoursAway == 1) {
			nextAlarmTimeString = nextAlarmTimeString + " " + hoursAway + " " + getString(R.string.hour) + ",";
		} else {
			nextAlarmTimeString = nextAlarmTimeString + " " + hoursAway + " " + getString(R.string.hours) + ",";
		}
		if (minutesAway == 1) {
			nextAlarmTimeString = nextAlarmTimeString + " " + minutesAway + " " + getString(R.string.minute);
		} else {
			nextAlarmTimeString = nextAlarmTimeString + " " + minutesAway + " " + getString(R.string.minutes);
		}
		
		nextAlarmTimeString = nextAlarmTimeString + getString(R.string.ENDING_CHARACTER);
		
		mNextAlarmTextView.setText(nextAlarmTimeString);
	
	}
	
    /**  Intents that communicate which events this activity is interested in */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Only actions listed here reach mGattUpdateReceiver, so each branch in onReceive needs a
        // matching entry.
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
        return intentFilter;
    }

}
