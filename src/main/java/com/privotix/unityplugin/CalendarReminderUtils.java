/*
 * Writes a timed event, and optionally one alert reminder, into the device calendar through the
 * calendar content provider. addCalendarEvent is the only public entry point. It first gets a
 * calendar id from checkAndAddCalendarAccount, which reads the first existing calendar and creates
 * a local one only when the provider lists none. It then inserts the event row and, if asked, a
 * reminder row keyed by the new event's id. The three provider URIs are static strings shared by
 * every step, and any failure ends the call quietly with nothing returned.
 */
package com.privotix.unityplugin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

public class CalendarReminderUtils {
    private static String CALENDER_URL = "content://com.android.calendar/calendars";
    private static String CALENDER_EVENT_URL = "content://com.android.calendar/events";
    private static String CALENDER_REMINDER_URL = "content://com.android.calendar/reminders";
 
    /**
     * 检查是否已经添加了日历账户，如果没有添加先添加一个日历账户再查询
     * 获取账户成功返回账户id，否则返回-1
     */
    private static int checkAndAddCalendarAccount(Context context) {
        // Any non-negative id from the lookup is returned at once, so a new calendar is only
        // inserted when the provider reports no calendars at all.
        int oldId = checkCalendarAccount(context);
        if( oldId >= 0 ){
            return oldId;
        }else{
            long addId = addCalendarAccount(context);
            if (addId >= 0) {
                // addId itself is not returned; the query is repeated, so the result is the _ID of
                // the first listed calendar, read the same way as on the first pass.
                return checkCalendarAccount(context);
            }else{
                return -1;
            }
         } 
    }
 
    /**
     * 检查是否存在日历账户
     */
    private static int checkCalendarAccount(Context context) {
        // Queries every calendar with no projection or filter, but only the first row's _ID is
        // used, so on a device with several calendars the result follows the provider's row order.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDER_URL), null,
                null, null, null);
        // A null cursor is treated like "no calendar" and yields -1, which leads the caller to try
        // creating one.
        if (null == cursor) {
            return -1;
        }
        try {
            int count = cursor.getCount();
            // 存在现有账户，取第一个账户的id返回
            if (count > 0) {
                // Example: with three calendars the count is 3, the cursor moves to row 0 and that
                // row's _ID is returned; with zero rows the result is -1.
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            }else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
 
    //添加日历账户，账户创建成功则返回账户id，否则返回-1
    private static long addCalendarAccount(Context context) {
        // The new calendar's time zone is the device default at the moment of creation, stored by
        // its ID string.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, "WatcherofRealms");
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@studio.example");
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.td.watcherofrealms");
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "WatcherofRealms Calendars");
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        //日历在存左中的访问级别
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, "calendar@studio.example");
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
 
        Uri calendarUri = Uri.parse(CALENDER_URL);
        // Marking the insert as coming from a sync adapter, with a matching account name and type
        // in the query, is what lets the provider accept a direct insert into the calendars table.
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@studio.example")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.td.watcherofrealms")
                .build();
 
        Uri result = context.getContentResolver().insert(calendarUri, value);
 
        // ContentUris.parseId reads the trailing number of the returned row URI; a null URI means
        // the provider rejected the insert.
        return result == null ? -1 : ContentUris.parseId(result);
    }
 
    //添加日历事件，时间单位为毫秒
    public static void addCalendarEvent(Context context, String title, String description, long dt_start, long dt_end, String tz_id, int bHasAlarm, int minutes) {
        if(context == null ) return;
        //获取日历账户，如果没有则先创建一个
        int calId = checkAndAddCalendarAccount(context); 
        if (calId < 0) {
            return;
        }
        
        // The times go through a Calendar and back unchanged, so dt_start and dt_end remain the
        // caller's epoch milliseconds with no rounding or zone shift.
        Calendar beginTime = Calendar.getInstance();
        beginTime.setTimeInMillis(dt_start);
        dt_start = beginTime.getTime().getTime();
        
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(dt_end);
        dt_end = endTime.getTime().getTime();
 
        //添加日历事件
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        // calId may belong to a calendar that already existed on the device rather than to one
        // created here.
        event.put(CalendarContract.Events.CALENDAR_ID, calId); //插入账户的id
        event.put(CalendarContract.Events.DTSTART, dt_start);
        event.put(CalendarContract.Events.DTEND, dt_end);
        //这个是时区，必须有，
        event.put(CalendarContract.Events.EVENT_TIMEZONE, tz_id);
        // A null URI means the event row was not written, so no reminder is attempted.
        Uri newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL), event);
 
        if (newEvent == null) {
            Log.w("CalendarReminderUtils", "Add Event Failed!");
            return;
        }
 
        //事件提醒的设定
        if( 1 == bHasAlarm ){
            event.put(CalendarContract.Events.HAS_ALARM, 1);
 
            ContentValues reminderValues = new ContentValues();
            // The reminder is tied to the event by the numeric id parsed from the event URI
            // returned above.
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(newEvent));
            // MINUTES is how long before DTSTART the alert fires, so 15 fires a quarter hour
            // before the start.
            reminderValues.put(CalendarContract.Reminders.MINUTES, minutes);
            reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // A failed reminder insert is only logged; the event row already written stays in the
            // calendar.
            newEvent = context.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), reminderValues);
 
            if (newEvent == null) {
                Log.w("CalendarReminderUtils", "Add Event Remind Failed!" );
            }
        }
 
    }
}
