/*
 * Checks that ConditionDatabaseHelper's queries keep to one device address and that its timestamp
 * update touches only one row, using rows each test inserts. timestampOf reads a cursor's first
 * row and closes the cursor.
 */
package com.selvarel.android.tcl_alarm.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionDatabaseHelperTest {

    private final ConditionDatabaseHelper helper =
            new ConditionDatabaseHelper(RuntimeEnvironment.getApplication());

    private long timestampOf(ConditionDatabaseHelper.ConditionCursor cc) {
        // A fresh cursor sits before its first row, so the cursor must be moved before reading;
        // the query must return at least one row.
        cc.moveToFirst();
        long timestamp = cc.getCondition().getTimestamp();
        cc.close();
        return timestamp;
    }

    @Test
    public void lastAndEqualQueriesKeepToTheirDevice() {
        helper.insertCondition("A", 3000L, 20.5, 40);
        helper.insertCondition("A", 9000L, 21.0, 41);
        helper.insertCondition("A", 5000L, 22.0, 42);
        helper.insertCondition("B", 12000L, 19.0, 50);

        // Of A's timestamps 3000, 9000 and 5000, the expected result is 9000, the highest, not
        // 5000, the last inserted. B's 12000 does not count.
        assertEquals(9000L, timestampOf(helper.queryLastCondition("A")));
        assertEquals(0, helper.queryLastCondition("C").getCount());
        assertEquals(1, helper.queryOneConditionEqualTimestamp("A", 5000L).getCount());
        assertEquals(0, helper.queryOneConditionEqualTimestamp("A", 12000L).getCount());
    }

    @Test
    public void updateMovesOnlyTheRowWithThatId() {
        // The row id returned here is the one updateConditionTimestamp takes.
        long first = helper.insertCondition("A", 3000L, 20.5, 40);
        helper.insertCondition("A", 5000L, 22.0, 42);

        helper.updateConditionTimestamp(first, 8000L);

        // Moving the 3000 row to 8000 makes it A's latest, above 5000. The 5000 row is untouched
        // and no row is left at 3000.
        assertEquals(8000L, timestampOf(helper.queryLastCondition("A")));
        assertEquals(1, helper.queryOneConditionEqualTimestamp("A", 5000L).getCount());
        assertEquals(0, helper.queryOneConditionEqualTimestamp("A", 3000L).getCount());
    }
}
