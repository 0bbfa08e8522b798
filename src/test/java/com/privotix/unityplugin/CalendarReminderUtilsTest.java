/*
 * Checks what CalendarReminderUtils writes into the calendar content provider. It must create one
 * local calendar on first use and reuse it, put each event into that calendar, and add a reminder
 * only for the event that asks for one. The nested Calendar provider is registered under the
 * calendar authority and keeps the inserted rows per table, so the test can inspect exactly what
 * was written.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarReminderUtilsTest {
    /** The device's calendar provider: rows kept per table; a query returns the table's _id and title. */
    public static class Calendar extends ContentProvider {
        /**
         * Rows are kept under the first path segment of the URI, such as calendars, events and
         * reminders.
         */
        final Map<String, List<ContentValues>> tables = new HashMap<>();

        private List<ContentValues> table(Uri uri) {
            // computeIfAbsent creates an empty table on first access, so a query on an untouched
            // table returns no rows rather than failing.
            return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new ArrayList<>());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids start at 1 in each table and follow insertion order: the first calendar gets 1,
            // the second event gets 2.
            row.put("_id", table(uri).size() + 1);
            table(uri).add(row);
            // The returned URI ends in the new id, which the caller can read back to link later
            // rows to this one.
            return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title"});
            for (ContentValues row : table(uri)) {
                cursor.addRow(new Object[]{row.get("_id"), row.get("title")});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void insertsAnEventWithItsReminderIntoALocalCalendar() {
        // setupContentProvider registers the provider under the calendar authority, so the
        // CalendarContract URIs resolve to it.
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        // A null context must write nothing, which the counts below confirm.
        CalendarReminderUtils.addCalendarEvent(null, "Raid", "", 1000L, 2000L, "UTC", 1, 15);
        Context context = RuntimeEnvironment.getApplication();
        // After the title, description, start, end and time zone come a flag and a number of
        // minutes; 1 with 15 asks for a reminder 15 minutes ahead.
        CalendarReminderUtils.addCalendarEvent(context, "Raid", "Boss fight", 1000L, 2000L, "UTC", 1, 15);
        CalendarReminderUtils.addCalendarEvent(context, "Quest", "", 3000L, 4000L, "UTC", 0, 0);

        // Both events reuse the single calendar created by the first call, so that calendar's _id
        // is 1.
        ContentValues owned = calendar.tables.get("calendars").get(0);
        assertEquals(1, calendar.tables.get("calendars").size());
        assertEquals("WatcherofRealms", owned.getAsString(CalendarContract.Calendars.NAME));
        // The query goes through the content resolver, and the provider puts title in column 1.
        try (Cursor events = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            events.moveToFirst();
            assertEquals("Raid", events.getString(1));
        }
        // The second event row is at index 1 and carries its start time and calendar id 1.
        ContentValues event = calendar.tables.get("events").get(1);
        assertEquals("Quest", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(Long.valueOf(1), event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(Long.valueOf(3000), event.getAsLong(CalendarContract.Events.DTSTART));
        // only the event that asked for an alarm has a reminder, on that event
        List<ContentValues> reminders = calendar.tables.get("reminders");
        assertEquals(1, reminders.size());
        // The reminder points at event id 1, the Raid event, because Quest passed 0 and got none.
        assertEquals(Long.valueOf(1), reminders.get(0).getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(Integer.valueOf(15), reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
    }
}
