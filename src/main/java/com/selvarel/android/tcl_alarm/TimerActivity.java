/*
 * Lets the user edit the timer of one alarm box: a duration in hours, minutes and seconds, a
 * chime, a chime volume and a vibration strength. onCreate finds the box by the address passed in
 * the launching intent. It fills the pickers and the toggle groups from that box's timer and binds
 * to BleSyncService. Once the service is bound, a handler chain keeps a fast sync with the device
 * going every 25 seconds. Each toggle edits the timer, asks the bound service to play a demo on
 * the device and redraws the groups. The picker duration is written back into the timer and saved
 * on pause and on disconnect.
 */
package com.selvarel.android.tcl_alarm;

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
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.alarmBox.TimerObject;
import com.selvarel.android.tcl_alarm.ble.BleSyncService;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;

import java.util.ArrayList;

public class TimerActivity extends SelvarelActivity {
    private final static String TAG = TimerActivity.class.getSimpleName();
    
    /**
     * Intent extra key for the address of the box to edit; the receiver reads the same
     * "DEVICE_ADDRESS" key from service broadcasts.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    
    private NumberPicker mPickerHour;
    private NumberPicker mPickerMin;
    private NumberPicker mPickerSec;
    
    private ToggleButton mChime1;
    private ToggleButton mChime2;
    private ToggleButton mChime3;
    private ToggleButton mChime4;
    private ToggleButton mChime5;
    private ToggleButton mChimeR;
    private ToggleButton mVolOff;
    private ToggleButton mVolLow;
    private ToggleButton mVolMed;
    private ToggleButton mVolHigh;
    private ToggleButton mVibrateOff;
    private ToggleButton mVibrateLow;
    private ToggleButton mVibrateMed;
    private ToggleButton mVibrateHigh;
    
    /**
     * Holds all fourteen toggles (six chimes, four volumes, four vibrations) so they can be reset
     * and have listeners attached or removed in one loop.
     */
    private ArrayList<ToggleButton> arrayButtons;
    
    private Button mStopSound;
    
    /**
     * Taken from mCurrentAlarmBox in onCreate. Every toggle change writes straight into its
     * fields, and onPause and disconnected() then call saveAlarmBoxes on the manager.
     */
    private TimerObject mCurrentTimer;
    
    private Handler mHandler;
    private Runnable mResetDemoRunnable;
    private Runnable mFastConnectionRunnable;
    
    private AlarmBox mCurrentAlarmBox;
    
    private BleSyncService mSyncService;
        
    /**
     * Shared by every toggle in arrayButtons and attached only through addOnCheckedListeners. It
     * is detached while updateSettingButtons sets states, so programmatic setChecked calls do not
     * re-enter it.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	/* FORMAT
        	 * Tag ID:
        	 * 		1_ = Sounds
        	 * 			10 = Sound 1
        	 * 			11 = Sound 2
        	 * 			12 = Sound 3
        	 * 			13 = Sound 4
        	 * 			14 = Sound 5
        	 * 			15 = Sound R (Random)
        	 * 
        	 * 		2_ = Volume
        	 * 			20 = Volume Off
        	 * 			21 = Volume Low
        	 * 			22 = Volume Medium
        	 * 			23 = Volume High
        	 * 
        	 * 		3_ = Vibration
        	 * 			30 = Vibration Off
        	 * 			31 = Vibration Low
        	 * 			32 = Vibration Medium
        	 * 			33 = Vibration High
        	 */
        	int tagId = Integer.parseInt(buttonView.getTag().toString());
        	
        	// Sound Selector
        	if (tagId/10 == 1) {
        		// The units digit is the chime index. For example, tag 15 gives chimeId 5, which
        		// updateSettingButtons shows on mChimeR. The demo passes the current volume and
        		// zero vibration.
        		mCurrentTimer.chimeId = tagId % 10;
        		// The service is still null until onServiceConnected; the choice is kept without a demo.
        		if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), mCurrentTimer.chimeId, mCurrentTimer.chimeVolume, 0, 0);

        	// Volume Selector
        	} else if (tagId/10 == 2) {

        		// Prevent both sound and vibration from being disabled
        		if (mCurrentAlarmBox.hasVibration()) {
        			// Refuses volume Off while vibration is already 0. The toggle has already
        			// flipped on screen, so redrawing from the unchanged timer turns it back.
        			// Returning early skips both the timer update and the demo.
        			if (tagId % 10 == 0 && mCurrentTimer.vibrationStrength == 0) {
         				new AlertDialog.Builder(TimerActivity.this)
        				.setMessage(R.string.cannot_disable_both_sound_and_vibration)
        				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				    public void onClick(DialogInterface dialog, int which) {}
        				 })
        				.setIcon(android.R.drawable.ic_dialog_alert)
        				.show();
        				updateSettingButtons();
        				return;
        			}
        		}

        		// For example, tag 23 stores volume 3, shown on mVolHigh. The demo replays the
        		// current chime at the new level.
        		mCurrentTimer.chimeVolume = tagId % 10;
            	if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), mCurrentTimer.chimeId, mCurrentTimer.chimeVolume, 0, 0);
            
            // Vibration Selector	
        	} else if (tagId/10 == 3) {     

        		// Prevent both sound and vibration from being disabled
        		if (mCurrentAlarmBox.hasVibration()) {
        			// Mirror of the volume guard: vibration Off is refused while chimeVolume is 0.
        			if (tagId % 10 == 0 && mCurrentTimer.chimeVolume == 0) {
         				new AlertDialog.Builder(TimerActivity.this)
        				.setMessage(R.string.cannot_disable_both_sound_and_vibration)
        				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				    public void onClick(DialogInterface dialog, int which) {}
        				 })
        				.setIcon(android.R.drawable.ic_dialog_alert)
        				.show();
        				updateSettingButtons();
        				return;
        			}
        		}

        		// The vibration demo sends chime and volume as 0 so that only vibration plays.
        		// Choosing Off (strength 0) stores the value without sending anything.
        		mCurrentTimer.vibrationStrength = tagId % 10;
        		if (mCurrentTimer.vibrationStrength > 0 && mSyncService != null) {
                	mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), 0, 0, mCurrentTimer.vibrationId, mCurrentTimer.vibrationStrength);
        		}
        	}
        	
            
        	// Tags below 30 are the chime and volume groups, whose demo plays sound. The stop
        	// button is only enabled if the volume is above 0. For example, tag 22 enables it,
        	// while tag 20 (volume 0) leaves it as it was.
        	if ((tagId < 30) && (mCurrentTimer.chimeVolume > 0)) {
	            mStopSound.setText(R.string.stop_demo);
	            mStopSound.setEnabled(true);
	            
	            mHandler.removeCallbacks(mResetDemoRunnable); // make sure we only have one of these running
				// After 30000 ms the runnable restores the button's label and disables it;
				// pressing the button first removes this post.
				mHandler.postDelayed(mResetDemoRunnable, 30000);
        	}

        	// Redraws every group so that only the selected toggle in each group is checked, which
        	// turns off the previously selected toggle in the group just changed.
        	updateSettingButtons();
        }

    };
    
  //Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	// The binder is cast to the service's LocalBinder, so the binding is expected to be
        	// in-process.
        	mSyncService = ((BleSyncService.LocalBinder) service)
                .getService();
        	Log.e(TAG, "Service Connection Successful");

        	// Start the repeating fast-communication sync
    		mHandler.removeCallbacks(mFastConnectionRunnable);
    		// Removing first keeps a single chain alive. run() syncs immediately and then reposts
    		// itself every 25 s.
    		mFastConnectionRunnable.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// Callbacks that check mSyncService for null stop sending demos from here on.
        	mSyncService = null;
        	Log.e(TAG, "Service Disconnected");
        }
    };
    
    // Handles various events fired by the Service.
 	// ACTION_SYNC_SUCCESSFUL: ignored
 	// ACTION_CONNECTION_ERROR / ACTION_DISCONNECTED: save and close the screen
 	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			final String action = intent.getAction();
 			// Broadcasts carry the box address, and the check below ignores those for other boxes;
 			// the comparison is case-insensitive.
 			String extra_address = intent.getStringExtra("DEVICE_ADDRESS");
 			
 			// only care about messages from our device
 			if (!extra_address.equalsIgnoreCase(mCurrentAlarmBox.getAddress())){
 				return;
 			}

 			if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {

 			} else if ("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
 				// A connection error and a disconnect are handled the same way: save and finish
 				// with code 1.
 				disconnected();
 			} else if ("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
 				disconnected();
 			}
 		}
 	};
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // The action bar may be absent, so the up arrow is only enabled when one exists.
        setContentView(R.layout.activity_timer);
        if (getActionBar() != null)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        
        final Intent intent = getIntent();
        
        // Retrieve alarms from manager
        AlarmBoxManager tempManager = AlarmBoxManager.get(TimerActivity.this);
        // The box is looked up by the extra's address, and its timer is read straight away.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS));
        mCurrentTimer = mCurrentAlarmBox.getTimer();

        // Reset durations beyond the pickers' range (9:59:59)
        if (mCurrentTimer.timerDuration > 35999) {
        	// 35999 s is 9 h 59 min 59 s, the most the pickers below can show.
        	mCurrentTimer.timerDuration = 0;
        }
        
        mPickerHour = (NumberPicker) findViewById(R.id.activity_timer_hourPicker);
        mPickerHour.setMaxValue(9);
        mPickerHour.setMinValue(0);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // changed by scrolling.
        mPickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The duration is split into pickers. For example, 3725 s gives 3725/3600 = 1 h,
        // 3725/60%60 = 62%60 = 2 min and 3725%60 = 5 s.
        mPickerHour.setValue((int)(mCurrentTimer.timerDuration/3600));

        mPickerMin = (NumberPicker) findViewById(R.id.activity_timer_minPicker);
        mPickerMin.setMaxValue(59);
        mPickerMin.setMinValue(0);
        mPickerMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerMin.setValue((int)(mCurrentTimer.timerDuration/60%60));
        
        mPickerSec = (NumberPicker) findViewById(R.id.activity_timer_secPicker);
        mPickerSec.setMaxValue(59);
        mPickerSec.setMinValue(0);
        mPickerSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerSec.setValue((int)(mCurrentTimer.timerDuration%60));        
        
        arrayButtons = new ArrayList<ToggleButton>();

        mChime1 = (ToggleButton)findViewById(R.id.activity_timer_chime_1);
        mChime1.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime1);

        mChime2 = (ToggleButton)findViewById(R.id.activity_timer_chime_2);
        mChime2.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime2);

        mChime3 = (ToggleButton)findViewById(R.id.activity_timer_chime_3);
        mChime3.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime3);

        mChime4 = (ToggleButton)findViewById(R.id.activity_timer_chime_4);
        mChime4.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime4);

        mChime5 = (ToggleButton)findViewById(R.id.activity_timer_chime_5);
        mChime5.setContentDescription(getString(R.string.sound));
        arrayButtons.add(mChime5);

        mChimeR = (ToggleButton)findViewById(R.id.activity_timer_chime_6);
        // The random chime's description adds the random label so it can be told apart from the
        // others.
        mChimeR.setContentDescription(getString(R.string.sound)+" "+getString(R.string.access_random));
        arrayButtons.add(mChimeR);

        mVolOff = (ToggleButton)findViewById(R.id.activity_timer_vol_off);
        mVolOff.setContentDescription(getString(R.string.access_sound_volume));
        arrayButtons.add(mVolOff);

        mVolLow = (ToggleButton)findViewById(R.id.activity_timer_vol_low);
        mVolLow.setContentDescription(getString(R.string.access_sound_volume));
        arrayButtons.add(mVolLow);

        mVolMed = (ToggleButton)findViewById(R.id.activity_timer_vol_med);
        mVolMed.setContentDescription(getString(R.string.access_sound_volume)+" "+getString(R.string.access_medium));
        arrayButtons.add(mVolMed);
        
        mVolHigh = (ToggleButton)findViewById(R.id.activity_timer_vol_high);
        mVolHigh.setContentDescription(getString(R.string.access_sound_volume));
        arrayButtons.add(mVolHigh);

        mVibrateOff = (ToggleButton)findViewById(R.id.activity_timer_vibration_off);
        mVibrateOff.setContentDescription(getString(R.string.access_vibration_strength));
        arrayButtons.add(mVibrateOff);

        mVibrateLow = (ToggleButton)findViewById(R.id.activity_timer_vibration_low);
        mVibrateLow.setContentDescription(getString(R.string.access_vibration_strength));
        arrayButtons.add(mVibrateLow);

        mVibrateMed = (ToggleButton)findViewById(R.id.activity_timer_vibration_med);
        mVibrateMed.setContentDescription(getString(R.string.access_vibration_strength)+" "+getString(R.string.access_medium));
        arrayButtons.add(mVibrateMed);
        
        mVibrateHigh = (ToggleButton)findViewById(R.id.activity_timer_vibration_high);
        mVibrateHigh.setContentDescription(getString(R.string.access_vibration_strength));
        arrayButtons.add(mVibrateHigh);
       
        mStopSound = (Button)findViewById(R.id.activity_timer_soundDemoStopButton);
        // Disabled until a chime or volume toggle starts a demo.
        mStopSound.setEnabled(false);
        mStopSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeCallbacks(mResetDemoRunnable);
    			resetStopDemoButton();
				// All-zero arguments ask the device to stop the demo it is playing.
				if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), 0, 0, 0, 0);
            }
        });
        
        // Created with the no-argument constructor on the thread running onCreate, so both
        // runnables run on the UI thread. The toggle listener uses mHandler, which is safe only
        // because listeners are first attached in updateSettingButtons further down.
        mHandler = new Handler();
        mResetDemoRunnable = new Runnable() {
			@Override
			public void run() {
				resetStopDemoButton();
			}
        };
        
        mFastConnectionRunnable = new Runnable() {
			@Override
			public void run() {
				// Only want to sync if we are still on the screen
				if (!((MyApplication) getApplication()).wasInBackground) {
					// Posts itself again every 25000 ms. The chain ends when onPause removes it or
					// when the application's wasInBackground flag is set.
					mSyncService.startFastCommunicationsSync(mCurrentAlarmBox.getAddress());
					mHandler.postDelayed(mFastConnectionRunnable, 25000);
				}
			}
        };
        
        // Do not show Vibration settings if it is not supported
        if (!mCurrentAlarmBox.hasVibration()) {
        	RelativeLayout vibrationLayout = (RelativeLayout) findViewById(R.id.activity_timer_vibrationLayout);
        	vibrationLayout.setVisibility(View.GONE);
        	// Without vibration, hiding the Off volume button and raising volume 0 to 1 leaves
        	// sound as the only alert and keeps it on.
        	mVolOff.setVisibility(View.GONE);
        	
        	if (mCurrentTimer.chimeVolume == 0) {
        		mCurrentTimer.chimeVolume = 1;
        	}
        }
        
        // Synch buttons with current settings
    	updateSettingButtons();
        
        // Bind to the Sync Service
       	Intent syncServiceIntent = new Intent(this, BleSyncService.class);
        // BIND_AUTO_CREATE starts the service if needed. mSyncService stays null until
        // onServiceConnected runs.
        bindService(syncServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        
	}
    
  	@Override
  	protected void onResume() {
  		// If the application's wasInBackground flag is set, the device list is started with
  		// CLEAR_TOP. This activity still runs the rest of onResume.
  		if (((MyApplication) getApplication()).wasInBackground)
  		{
  		    Log.d(TAG, "launching from BACKGROUND");
  			
  			// Return to main Device List View
  			Intent intent = new Intent(this, DeviceListActivity.class);
  			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivity(intent);
  		    
  		} 
  		
  	    super.onResume();
  	    // Registered here and unregistered in onPause, so broadcasts only arrive while the screen
  	    // is resumed.
  	    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
  	    // The fast-communication chain that onPause removed starts again once the service is bound.
  	    if (mSyncService != null) mFastConnectionRunnable.run();
  	}
  	
  	@Override
  	protected void onPause() {
      	super.onPause();
		// All-zero arguments stop any chime or vibration demo still playing on the device. The
		// service can still be null if onPause comes before onServiceConnected.
		if (mSyncService != null) mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(), 0, 0, 0, 0);

      	// Stop the pending runnables so we don't receive any redundant events
      	mHandler.removeCallbacks(mResetDemoRunnable);
      	// Removing the fast-sync post ends the 25 s chain until onResume or onServiceConnected
      	// restarts it.
      	mHandler.removeCallbacks(mFastConnectionRunnable);
      	
      	// Unregister Receiver
  		unregisterReceiver(mGattUpdateReceiver);
  		
  		// Save changes   		
  		long duration = mPickerHour.getValue()*3600 + mPickerMin.getValue()*60 + mPickerSec.getValue(); 
       	// Both the full duration and the remaining time are set to the picker total. For example,
       	// 1, 2 and 5 give 3725 s. saveAlarmBoxes then persists the change.
       	mCurrentTimer.timerDuration = duration;    
  		mCurrentTimer.timerDurationRemaining = duration;
  		AlarmBoxManager.get(TimerActivity.this).saveAlarmBoxes();
  	}
	
  	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind from the BLE service
        unbindService(mServiceConnection);
        // Clearing the reference keeps later callbacks from using the unbound service.
        mSyncService = null;
    }
  	
  	private void disconnected() {
    	// Save changes   		
    	long duration = mPickerHour.getValue()*3600 + mPickerMin.getValue()*60 + mPickerSec.getValue(); 
   		// Saves the same way onPause does, so the picker values survive even though finish()
   		// follows right away.
   		mCurrentTimer.timerDuration = duration;   
   		mCurrentTimer.timerDurationRemaining = duration;   
   		AlarmBoxManager.get(TimerActivity.this).saveAlarmBoxes();

   		Intent intent = new Intent();
 		setResult(Activity.RESULT_OK, intent);
 		// Code 1 marks a close caused by the connection; the back key and up arrow put 0.
 		intent.putExtra("DISCONNECTION_CODE",1);
 		finish();
    }
	
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {

  			Intent intent = new Intent();
  			setResult(Activity.RESULT_OK, intent);
  			// Back returns RESULT_OK with code 0 and still passes the event to the superclass.
  			intent.putExtra("DISCONNECTION_CODE",0);
			finish();
  	    }
  	    return super.onKeyDown(keyCode, event);
  	}
  	
    @Override 
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch(item.getItemId()) {
	    	// The action-bar up arrow closes the screen with the same result and code 0 as the
	    	// back key.
	    	case android.R.id.home:
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				intent.putExtra("DISCONNECTION_CODE",0);
				finish();
    	}
    	return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timer, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Puts the demo button back to its idle state: disabled, with the sound label.
     */
    private void resetStopDemoButton() {
        mStopSound.setEnabled(false);
        mStopSound.setText(R.string.sound);
    }
    
    private void removeOnCheckedListeners() {
    	for (ToggleButton button : arrayButtons) {
    		button.setOnCheckedChangeListener(null);
    	}
    }
    
    private void addOnCheckedListeners() {
    	for (ToggleButton button : arrayButtons) {
    		button.setOnCheckedChangeListener(mOnCheckedChangeListener);
    	}
    }
    
    /**
     * Mirrors the timer into the toggles. Every toggle is unchecked, then one toggle per group is
     * checked from chimeId 0–5, chimeVolume 0–3 and vibrationStrength 0–3. A value outside these
     * ranges leaves its group with no toggle checked.
     */
    private void updateSettingButtons() {
    	// Remove toggle listeners during updating the values
    	removeOnCheckedListeners();
    	
    	// Reset all toggles to be off
    	for (ToggleButton button : arrayButtons) {
    		button.setChecked(false);
    	}

    	// Turn on active chime setting
    	switch (mCurrentTimer.chimeId) {
		case 0: {
			mChime1.setChecked(true);
			break;
		}
		case 1: {
			mChime2.setChecked(true);
			break;
		}
		case 2: {
			mChime3.setChecked(true);
			break;
		}
		case 3: {
			mChime4.setChecked(true);
			break;
		}
		case 4: {
			mChime5.setChecked(true);
			break;
		}
		case 5: {
			mChimeR.setChecked(true);
			break;
		}
		}

    	// Turn on active chime volume setting
    	switch (mCurrentTimer.chimeVolume) {
		case 0: {
			mVolOff.setChecked(true);
			break;
		}
		case 1: {
			mVolLow.setChecked(true);
			break;
		}
		case 2: {
			mVolMed.setChecked(true);
			break;
		}
		case 3: {
			mVolHigh.setChecked(true);
			break;
		}
		}

    	// Turn on active vibration setting
    	switch (mCurrentTimer.vibrationStrength) {
		case 0: {
			mVibrateOff.setChecked(true);
			break;
		}
		case 1: {
			mVibrateLow.setChecked(true);
			break;
		}
		case 2: {
			mVibrateMed.setChecked(true);
			break;
		}
		case 3: {
			mVibrateHigh.setChecked(true);
			break;
		}
		}
    	
    	// Listeners are reattached only after all states are set, so the setChecked calls above
    	// never reach mOnCheckedChangeListener.
    	addOnCheckedListeners();
    }
 	/**
 	 * Lists the three action strings that mGattUpdateReceiver compares against; a string added
 	 * here also needs a branch there.
 	 */
 	private static IntentFilter makeGattUpdateIntentFilter() {
 		final IntentFilter intentFilter = new IntentFilter();
 		intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
 		intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
 		intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED");

 		return intentFilter;
 	}

}
