/*
 * Drives the sensor content provider through the application's ContentResolver, as an outside
 * client would. One test takes a single row through insert, MIME type lookups, query, update and
 * delete. The other checks that a path the provider does not serve, an insert on a row URI, a
 * delete on the whole table and an unknown column are each refused. The zero count at the end of
 * the first test relies on the table holding only the row inserted there.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own resolver field.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void clientQueriesUpdatesAndDeletesSensorTable() {
        ContentValues values = new ContentValues();
        values.put("name", "Power meter");
        values.put("type", 11);
        // Insert returns the new row's URI; the next line checks that it is exactly the table URI
        // with the row id appended.
        Uri row = resolver.insert(IpAntManApi.CONTENT_URI, values);
        assertEquals(ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, ContentUris.parseId(row)), row);
        // The table URI reports the directory type, and a single row URI reports the item type of
        // the same sensor kind.
        assertEquals("vnd.android.cursor.dir/vnd.welmelio.antplus.sensor", resolver.getType(IpAntManApi.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.welmelio.antplus.sensor", resolver.getType(row));

        // Indexes below follow the column order of SensorBase.PROJECTION.
        Cursor cursor = resolver.query(row, SensorBase.PROJECTION, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Power meter", cursor.getString(1));
        // Columns not given at insert come back with the values seen here: "---" at index 14 and
        // an empty string at 17.
        assertEquals("---", cursor.getString(14));
        assertEquals("", cursor.getString(17));
        cursor.close();

        ContentValues state = new ContentValues();
        state.put("state_string", "CLOSED");
        // Updating through the row URI changes exactly one row.
        assertEquals(1, resolver.update(row, state, null, null));
        // Selection arguments are strings, so the integer type is matched as "11".
        cursor = resolver.query(IpAntManApi.CONTENT_URI, SensorBase.PROJECTION, "(type=?) AND (state_string=?)",
                new String[] { "11", "CLOSED" }, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        // Deleting by row URI removes the one row, and the following full-table query then finds
        // nothing.
        assertEquals(1, resolver.delete(row, null, null));
        cursor = resolver.query(IpAntManApi.CONTENT_URI, SensorBase.PROJECTION, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void unknownUrisTableDeleteAndUnknownColumnsAreRefused() {
        // Same authority as the sensor table, but a path the provider does not match, so the query
        // throws.
        Uri unknown = Uri.parse("content://com.welmelio.android.IpAntMan/other");
        Uri row = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, 1);
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Inserting is only accepted on the table URI; a URI that already names a row is
            // refused.
            resolver.insert(row, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Deleting is only accepted for a single row; the bare table URI is refused.
            resolver.delete(IpAntManApi.CONTENT_URI, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Strict mode: a column outside the projection map gives no cursor.
        assertNull(resolver.query(IpAntManApi.CONTENT_URI, new String[] { "secret" }, null, null, null));
    }
}
