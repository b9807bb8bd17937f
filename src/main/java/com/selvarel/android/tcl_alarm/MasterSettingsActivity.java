/*
 * Shows the AlarmBox devices held by the shared AlarmBoxManager, then a blank header row and a row
 * with the app's version name, and removes a device after a confirmation dialog. The adapter
 * rereads the manager's list on every call, so row count, row types and contents follow deletions
 * once notifyDataSetChanged runs. The delete button listener stores the tapped row position in
 * alarmBoxToDelete, which the dialog's Yes button later uses as the list index. Both Home and a
 * resume after the app went to background finish the screen with RESULT_OK and a
 * DISCONNECTION_CODE of 0.
 */
package com.selvarel.android.tcl_alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.tcl_alarm.alarmBox.AlarmBox;
import com.selvarel.android.tcl_alarm.alarmBox.AlarmBoxManager;
import com.selvarel.android.tcl_alarm.utilities.SelvarelActivity;
import com.selvarel.android.tcl_alarm.utilities.MyApplication;

import java.util.ArrayList;

// Lists all known devices and lets the user delete them
public class MasterSettingsActivity extends SelvarelActivity {
    private ListView listView;
    private MasterAlarmBoxAdapter mAdapter;
    private final static String TAG = MasterSettingsActivity.class.getSimpleName();
    /**
     * Stays null if the package lookup fails, and the version row then shows no text.
     */
    private String versionNumber;
    /**
     * Holds -1 when no deletion is pending; set when a delete button is tapped and reset when the
     * dialog is cancelled.
     */
    private int alarmBoxToDelete = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.known_devices);
        getActionBar().setDisplayShowTitleEnabled(true);

        // A failed lookup is ignored and leaves versionNumber unset.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        listView = (ListView) findViewById(R.id.activity_master_settings_listView);
        mAdapter = new MasterAlarmBoxAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        // Are we in the background?
        if ( ((MyApplication) this.getApplication()).wasInBackground  )
        {   Log.d(TAG, "launching from BACKGROUND");
            // The extra is put on the same intent object passed to setResult, so it travels with
            // the result.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            intent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }

        // super.onResume runs even after finish, as the framework requires it on every onResume.
        super.onResume();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home finishes the screen and then, with no break, still falls through to the superclass
        // call; other items go straight to it.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);
                finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Rows run in a fixed order: device rows (or one placeholder row when there are none), then a
     * section header, then the version row.
     */
    public class MasterAlarmBoxAdapter extends BaseAdapter {
        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_ALARMBOX = 1;
        public static final int TYPE_VERSION = 2;

        @Override
        public int getCount() {
            // Example: 3 devices give 3 + 2 = 5 rows; no devices give 1 placeholder + 2 = 3 rows.
            int numAlarmBoxes = 0;
            if (AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size() == 0) {
                numAlarmBoxes++;
            }
            else {
                numAlarmBoxes = AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size();
            }
            return numAlarmBoxes + 2;
        }

        @Override
        public int getViewTypeCount() {
            // Three types let ListView recycle header, device and version views separately, so a
            // recycled view always matches its row's layout.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // With no devices, position 0 is a placeholder drawn with the device layout, 1 the
            // header and 2 the version row.
            if (AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size() == 0) {
                if (position == 0) {
                    return TYPE_ALARMBOX;
                }
                else if (position == 1) {
                    return TYPE_SECTION_HEADER;
                }
                else {
                    return TYPE_VERSION;
                }
            }
            else {
                // Example with 3 devices: positions 0 to 2 are devices, 3 is the header, 4 is the
                // version.
                if (position < AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size()) {
                    return TYPE_ALARMBOX;
                }
                else if (position == AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size()) {
                    return TYPE_SECTION_HEADER;
                }
                else {
                    return TYPE_VERSION;
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows cannot be selected; the delete button in a device row still handles its own
            // taps.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches the views of a device row and is kept in the row view's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            TextView name;
            TextView address;
            ImageButton deleteButton;

            int row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Only device rows use this holder; header and version rows leave it empty and never
            // touch its fields.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                if (type == TYPE_SECTION_HEADER) {
                    convertView = getLayoutInflater().inflate(R.layout.list_header,
                            parent, false);
                    TextView list_header_textView = (TextView) convertView.findViewById(R.id.list_header_textView);
                    // Blank header text makes this row act as a spacer above the version row.
                    list_header_textView.setText("");
                }

                else if (type == TYPE_ALARMBOX) {
                    viewHolder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.list_item_alarmbox_master, parent, false);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.list_item_alarmbox_master_deviceName);
                    viewHolder.address = (TextView) convertView.findViewById(R.id.list_item_alarmbox_master_address);
                    viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.list_item_alarmbox_master_deleteButton);
                    convertView.setTag(viewHolder);
                }

                else if (type == TYPE_VERSION) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_master_settings_version,
                            parent, false);
                }
            }

            else {
                if (type == TYPE_ALARMBOX) {
                    // Recycled device rows bring back the holder stored in their tag when they
                    // were inflated.
                    viewHolder = (ViewHolder) convertView.getTag();
                }
            }

            if (AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size() == 0) {
                if (position == 0) {
                    // The placeholder hides the delete button since there is nothing to delete.
                    viewHolder.name.setText(R.string.no_paired_devices);
                    viewHolder.address.setText("");
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
                else if (position == 1) {

                }
                else {
                    TextView versionNum = (TextView) convertView.findViewById(R.id.list_item_master_settings_versionNumTextView);
                    versionNum.setText(versionNumber);
                }
            }
            else {
                if (position < AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size()) {
                    AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(MasterSettingsActivity.this);
                    ArrayList<AlarmBox> tempList = tempAlarmManager.getAlarmBoxes();
                    // Device rows start at position 0, so the position indexes the manager's list
                    // directly.
                    AlarmBox currentAlarmBox = tempList.get(position);
                    viewHolder.name.setText(currentAlarmBox.getName());
                    viewHolder.address.setText(currentAlarmBox.getAddress());
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    // One shared listener serves every row; it finds the row from the button's
                    // parents.
                    viewHolder.deleteButton.setOnClickListener(mDeleteButtonListener);
                }
                else if (position == AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size()) {

                }
                else {
                    TextView versionNum = (TextView) convertView.findViewById(R.id.list_item_master_settings_versionNumTextView);
                    versionNum.setText(versionNumber);
                }
            }
            return convertView;
        }
    }

    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the button sitting directly in the row layout, and that layout directly in
            // the ListView.
            View linearLayout = (View) v.getParent();
            // grabs the actual ListView
            ListView listView = (ListView) linearLayout.getParent();
            // Because device rows start at position 0, this position equals the device's index in
            // the manager's list.
            int position = listView.getPositionForView(linearLayout);
            // Kept in a field because the dialog's callback runs later, after this method returns.
            alarmBoxToDelete = position;
            new AlertDialog.Builder(MasterSettingsActivity.this)
                    .setTitle("Delete entry")
                    .setMessage("Are you sure you want to delete this entry?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(MasterSettingsActivity.this);
                            ArrayList<AlarmBox> tempList = tempAlarmManager.getAlarmBoxes();
                            // The list is read again at confirm time and the stored position picks
                            // the device to remove.
                            tempAlarmManager.deleteAlarmBox(tempList.get(alarmBoxToDelete));
                            // Makes the ListView recompute count, types and rows from the
                            // manager's updated list.
                            mAdapter.notifyDataSetChanged();
                        }})
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling clears the pending position back to the no-deletion
                            // value.
                            alarmBoxToDelete = -1;
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };
}
