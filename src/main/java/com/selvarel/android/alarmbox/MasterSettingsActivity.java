/*
 * Shows a settings screen whose list has one row per alarm box from AlarmBoxManager, or a single
 * placeholder row when there are none, followed by a blank header row and a version row.
 * MasterAlarmBoxAdapter reads the manager's list again on every getCount, getItemViewType and
 * getView call, so the rows always follow the manager's current contents. The delete buttons on
 * alarm-box rows share one listener. It works out the row position, stores it in alarmBoxToDelete
 * and asks the user to confirm. On confirmation it removes that box from the manager and tells the
 * adapter to redraw. Leaving through the Up button finishes the activity with RESULT_OK.
 */
package com.selvarel.android.alarmbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.alarmbox.alarmBox.AlarmBox;
import com.selvarel.android.alarmbox.alarmBox.AlarmBoxManager;

import java.util.ArrayList;

/**
 * Activity listing the known alarm boxes, allowing them to be deleted, and showing the app version.
 */
public class MasterSettingsActivity extends Activity
{
    private static final String TAG = MasterSettingsActivity.class.getSimpleName();

    private MasterAlarmBoxAdapter mAdapter;
    private ListView listView;
    private final String versionNumber = "0.0.4";
    /**
     * -1 means no deletion is pending. The delete listener sets this to the clicked row's
     * position, and the confirm callback reads it back. Alarm-box rows come first in the list, so
     * that position is also the box's index in the manager's list.
     */
    private int alarmBoxToDelete = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.known_devices);
        getActionBar().setDisplayShowTitleEnabled(true);


        listView = (ListView) findViewById(R.id.activity_master_settings_listView);
        mAdapter = new MasterAlarmBoxAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Only the Up (home) item is handled. It finishes with a DISCONNECTION_CODE of 0, the same
        // value TimerActivity sends when the user leaves on purpose.
        switch(item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);
                finish();
                break;
        }

        return super.onMenuItemSelected(featureId,item);
    }


    /**
     * Row layout for n boxes: positions 0 to n-1 are alarm boxes, n is the header and n+1 is the
     * version. With zero boxes, position 0 is a placeholder alarm-box row, 1 is the header and 2
     * is the version.
     */
    public class MasterAlarmBoxAdapter extends BaseAdapter
    {

        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_ALARMBOX = 1;
        public static final int TYPE_VERSION = 2;

        @Override
        public int getCount()
        {
            // A zero-box list still gets one row for the placeholder. Example: 3 boxes give 3+2=5
            // rows, and 0 boxes give 1+2=3 rows.
            int itemCount = 0;
            if(AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size() == 0)
            {
                itemCount++;
            }
            else
            {
                itemCount = AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size();
            }

            itemCount += 2;

            return itemCount;
        }

        @Override
        public int getViewTypeCount()
        {
            // Must equal the number of TYPE_ constants. The list only recycles a view into a row
            // of the same type, and the getTag cast in getView depends on that.
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Defaults to the version type, so every position past the header falls through to it.
            // Example: with 3 boxes, position 4 keeps TYPE_VERSION.
            int viewType = TYPE_VERSION;

            if(AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size() == 0)
            {
                if(position == 0)
                {
                    viewType = TYPE_ALARMBOX;
                }
                else if(position == 1)
                {
                    viewType = TYPE_SECTION_HEADER;
                }
            }
            else
            {
                if(position < AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size())
                {
                    viewType = TYPE_ALARMBOX;
                }
                else if(position == AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size())
                {
                    viewType = TYPE_SECTION_HEADER;
                }
            }

            return viewType;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // No row reacts to taps. The only interaction is the delete button inside alarm-box
            // rows.
            return false;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final int type = getItemViewType(position);

            // Starts as a fresh holder and is replaced by the tagged one when an alarm-box view is
            // recycled. Header and version rows never read it.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null)
            {
                switch(type)
                {
                    case TYPE_ALARMBOX:
                        viewHolder = new ViewHolder();
                        convertView = getLayoutInflater().inflate(R.layout.list_item_alarmbox_master, parent, false);
                        viewHolder.name = (TextView) convertView.findViewById(R.id.list_item_alarmbox_master_deviceName);
                        viewHolder.address = (TextView) convertView.findViewById(R.id.list_item_alarmbox_master_address);
                        viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.list_item_alarmbox_master_deleteButton);
                        convertView.setTag(viewHolder);
                        break;
                    case TYPE_SECTION_HEADER:
                        // The header's text is cleared, so the row serves as an empty separator
                        // between the boxes and the version row.
                        convertView = getLayoutInflater().inflate(R.layout.list_header, parent, false);
                        ((TextView)convertView.findViewById(R.id.list_header_textView)).setText("");
                        break;
                    case TYPE_VERSION:
                        convertView = getLayoutInflater().inflate(R.layout.list_item_master_settings_version, parent, false);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch(type)
                {
                    case TYPE_ALARMBOX:
                        viewHolder = (ViewHolder)convertView.getTag();
                        break;
                }
            }

            // This second pass fills in content by position, using the same rules as
            // getItemViewType. The placeholder row shows the no-paired-devices text with its
            // delete button hidden. The version row gets versionNumber.
            if(AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size() == 0)
            {
                if(position == 0)
                {
                    viewHolder.name.setText(R.string.no_paired_devices);
                    viewHolder.address.setText("");
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
                else if(position != 1)
                {
                    ((TextView) convertView.findViewById(R.id.list_item_master_settings_versionNumTextView)).setText(versionNumber);
                }
            }
            else
            {
                if (position < AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size())
                {
                    AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(MasterSettingsActivity.this);
                    ArrayList<AlarmBox> tempList = tempAlarmManager.getAlarmBoxes();

                    // The position indexes the manager's list directly because alarm-box rows come
                    // before the header.
                    AlarmBox currentAlarmBox = tempList.get(position);
                    viewHolder.name.setText(currentAlarmBox.getName());
                    viewHolder.address.setText(currentAlarmBox.getAddress());
                    // Made visible again because a recycled alarm-box view may come from the
                    // placeholder row, which hid the button.
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    // Every row gets the same listener. Which box to delete is worked out from the
                    // clicked view's place in the list, not stored on the row.
                    viewHolder.deleteButton.setOnClickListener(mDeleteButtonListener);
                }
                else if(position != AlarmBoxManager.get(MasterSettingsActivity.this).getAlarmBoxes().size())
                {
                    ((TextView) convertView.findViewById(R.id.list_item_master_settings_versionNumTextView)).setText(versionNumber);
                }
            }

            return convertView;
        }

        private class ViewHolder
        {
            int row;
            TextView name;
            TextView address;
            ImageButton deleteButton;
        }

    }

    /**
     * Finds the row by going up two parents from the button (button, then row, then ListView).
     * This requires the delete button to be a direct child of the row's root view. The position is
     * saved before the dialog opens because the dialog callbacks run later.
     */
    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener()
    {
            @Override
            public void onClick(View v)
            {
                //Get the row the clicked button is in
                View vwParentRow = (View)v.getParent();
                ListView parentListView = (ListView)vwParentRow.getParent();
                final int position = parentListView.getPositionForView(vwParentRow);
                alarmBoxToDelete = position;
                new AlertDialog.Builder(MasterSettingsActivity.this)
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AlarmBoxManager tempAlarmManager = AlarmBoxManager.get(MasterSettingsActivity.this);
                        ArrayList<AlarmBox> tempList = tempAlarmManager.getAlarmBoxes();
                        // Looks up the box in the manager's current list using the position saved
                        // at click time. notifyDataSetChanged then makes the adapter recount and
                        // rebuild its rows, so the removed box disappears.
                        tempAlarmManager.deleteAlarmBox(tempList.get(alarmBoxToDelete));
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling clears the pending position back to the "nothing pending"
                        // value.
                        alarmBoxToDelete = -1;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            }
    };

}
