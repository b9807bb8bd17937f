/*
 * Reads and writes the whole list of alarm boxes as one JSON array in a single app-private file
 * whose name the caller supplies. Loading turns each array element into an AlarmBox through its
 * JSON constructor and drops any element that fails. Saving calls toJSON on each box and replaces
 * the file's contents.
 */
package com.selvarel.android.alarmbox.alarmBox;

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
        ArrayList<AlarmBox> alarmBoxArray = new ArrayList<AlarmBox>();
        BufferedReader reader = null;
        try {
            // Open and read the file into a StringBuilder
            InputStream in = mContext.openFileInput(mFilename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line breaks are omitted and irrelevant
                jsonString.append(line);
            }
            // Parse the JSON using JSONTokener
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();

            // Build the list of AlarmBoxes, skipping entries that fail to load
            for (int i = 0; i < array.length(); i++) {
                try {
                    AlarmBox newAlarmBox = new AlarmBox(array.getJSONObject(i));
                    alarmBoxArray.add(newAlarmBox);
                } catch (Exception e) {
                    Log.e("AlarmBoxSerializer", "Error loading AlarmBox: " + e);
                }
            }

        } catch (FileNotFoundException e) {
            // Will happen initially when the file doesn't exist
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return alarmBoxArray;
    }

    public void saveAlarmBoxes(ArrayList<AlarmBox> alarmBoxes)
            throws JSONException, IOException {
        // Build an array in JSON
        JSONArray array = new JSONArray();
        // The whole array is built before the file is opened, so if any toJSON call fails, the
        // existing file is left untouched.
        for (AlarmBox a : alarmBoxes) {
            array.put(a.toJSON());
        }
        // Write the file to disk
        Writer writer = null;
        try {
            // MODE_PRIVATE replaces the earlier contents rather than appending to them.
            OutputStream out = mContext
                    .openFileOutput(mFilename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            if (writer != null)
                writer.close();
        }
    }


}
