/*
 * Loads and saves the full list of alarm boxes as a single JSON array in one private app file
 * named at construction. loadAlarmBoxes reads the whole file into a string and builds an AlarmBox
 * from each element. saveAlarmBoxes serializes every box and then overwrites the file.
 */
package com.selvarel.android.tcl_alarm.alarmBox;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class AlarmBoxJSONSerializer {
    private Context mContext;
    private String mFilename;

    public AlarmBoxJSONSerializer(Context c, String f) {
        mContext = c;
        mFilename = f;
    }

    public ArrayList<AlarmBox> loadAlarmBoxes() throws IOException, JSONException {
        ArrayList<AlarmBox> alarmBoxes = new ArrayList<>();
        BufferedReader reader = null;
        try {
            //Open and read file into a StringBuilder
            InputStream in = mContext.openFileInput(mFilename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                //Line breaks are omitted and irrelevant
                jsonString.append(line);
            }
            //Parse the JSON using JSONTokener
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();

            //Build the array of AlarmBoxes from JSONObjects
            for (int i = 0; i < array.length(); i++) {
                // A box that fails to parse is logged and dropped, so one bad entry does not lose
                // the others.
                try {
                    AlarmBox a = new AlarmBox(array.getJSONObject(i));
                    alarmBoxes.add(a);
                } catch (Exception e) {
                    Log.e("AlarmBoxSerializer", "Error loading AlarmBox: " + e);
                }
            }
        } catch (FileNotFoundException e) {
            // No saved file yet; return the empty list
        } finally {
            // The reader is closed even when parsing fails. IOException and JSONException from
            // outside the per-box loop still reach the caller.
            if (reader != null) {
                reader.close();
            }
        }
        return alarmBoxes;
    }

    public void saveAlarmBoxes(ArrayList<AlarmBox> alarmBoxes) throws JSONException, IOException {
        //Build and array in JSON
        JSONArray array = new JSONArray();
        // Every box is serialized before the file is opened, so a JSONException here leaves the
        // existing file untouched.
        for (AlarmBox a : alarmBoxes)
            array.put(a.toJSON());

        //Write file to disk
        Writer writer = null;
        try {
            // MODE_PRIVATE replaces any previous contents rather than appending.
            OutputStream out = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
