/*
 * Creates, updates and deletes calendar events and their reminders through the Android calendar
 * content provider, and lists the device's calendars. Every method picks between CalendarContract
 * constants on Ice Cream Sandwich and later and raw column names under a base URI probed by
 * getCalendarUriBase on older releases. The row ids returned by addEvent and addReminder are the
 * ids that updateEvent, updateReminder, deleteReminder and deleteEventAndItsReminder take. The
 * class keeps no state, and write methods report failure by logging through DLog and returning 0
 * or false rather than throwing.
 */
package com.draderen.library.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A helper class to manage with the default {@link android.provider.CalendarContract} data.
 */
@SuppressLint("NewApi") public class CalendarManager {

	/**
	 * Private constructor so this stateless class won't be instantiated.
	 */
	private CalendarManager() {

	}
	/**
	 * Add an event  in the Android Calendar Events table using ContentProvider API.
	 * 
	 * @param context The {@link Context} that will be used by CalendarManager.
	 * @param calendarID The {@link Integer} of the calendar id.
	 * @param title The {@link String} of the event title.
	 * @param longDescription The {@link String} of the description of the event.
	 * @param dateStart The {@link Long} of the start date.
	 * @param dateEnd The {@link Long} of the end date.
	 * @return The row id on success otherwise 0 on fail.
	 */
	public static int addEvent( Context context,
			int calendarID,
			String title,
			String longDescription,
			long dateStart,
			long dateEnd){
		Uri uri;
		// Stays 0 unless the insert succeeds and its returned URI ends in a numeric id, so any
		// failure path yields 0.
		int id = 0;
		try{
			ContentValues event = new ContentValues(5);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				uri = CalendarContract.Events.CONTENT_URI;
				event.put(CalendarContract.Events.CALENDAR_ID, calendarID);
				event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
				event.put(CalendarContract.Events.TITLE, title);
				event.put(CalendarContract.Events.DESCRIPTION, longDescription);
				// A zero start or end time is treated as "not given" and the column is left out of
				// the insert rather than stored as the epoch.
				if(dateStart!=0)
					event.put(CalendarContract.Events.DTSTART, dateStart);
				if(dateEnd!=0)
					event.put(CalendarContract.Events.DTEND, dateEnd);
				event.put(CalendarContract.Events.DELETED, 0);
			}else{
				// On older releases the events table is addressed by appending "events" to
				// whichever provider authority getCalendarUriBase found.
				uri= Uri.parse(getCalendarUriBase(context) + "events");
				event.put("calendar_id", calendarID);
				event.put("eventTimezone", TimeZone.getDefault().getID());
				event.put("title", title);
				event.put("description", longDescription);
				if(dateStart!=0)
					event.put("dtstart",dateStart);
				if(dateEnd!=0)
					event.put("dtend",dateEnd);
				event.put("deleted", 0);
			}
			
			Uri newEvent = context.getContentResolver().insert(uri, event);
			// The new row id is the last path segment of the returned URI, for example 42 from
			// ".../events/42". A null URI or a non-numeric segment throws, is caught below, and
			// leaves id at 0.
			id = Integer.parseInt(newEvent.getLastPathSegment());
		}catch(Exception e){
			DLog.e("Error addEventAndReminder",e);
		}
		return id;
	}

	/**
	 * Marks the event as having an alarm, then inserts a reminder row that fires the given number
	 * of minutes before the event; returns the reminder row id, or 0 when eventId is not positive
	 * or any step throws.
	 */
	public static int addReminder(Context context,int eventId,int minutes){
		try{
			if(eventId>0){
				Uri uri;
				ContentValues args = new ContentValues(2);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					uri=ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
					args.put(CalendarContract.Events.HAS_ALARM, 1);
				}else{
					uri=ContentUris.withAppendedId(Uri.parse(getCalendarUriBase(context) + "events"), eventId);
					args.put("hasAlarm", 1);
				}
				// The hasAlarm update's row count is ignored, so the reminder is inserted even if
				// the event row was not found.
				context.getContentResolver().update(uri, args, null, null);
				ContentValues reminders = new ContentValues(1);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					uri = CalendarContract.Reminders.CONTENT_URI;
					reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
					reminders.put(CalendarContract.Reminders.MINUTES, minutes);
				}else{
					uri = Uri.parse(getCalendarUriBase(context) + "reminders");
					reminders.put("event_id", eventId);
					reminders.put("minutes", minutes);
				}
				Uri reminder = context.getContentResolver().insert(uri, reminders);
				// This id is what deleteReminder and updateReminder expect as reminderId.
				return Integer.parseInt(reminder.getLastPathSegment());
			}
		}catch(Exception e){
			DLog.e("Error addReminder",e);
		}
		return 0;
	}
	
	/**
	 * Removes every reminder row whose event_id matches, then the event row itself, in that order.
	 * A non-positive eventId does nothing and returns true; false means the event delete removed
	 * no rows or something threw.
	 */
	public static boolean deleteEventAndItsReminder(Context context,int eventId){
		try{
			if(eventId>0){
				Uri uri;
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					uri = CalendarContract.Reminders.CONTENT_URI;
				}else{
					uri = Uri.parse(getCalendarUriBase(context) + "reminders");
				}
				// The id is concatenated into the where clause; the reminder delete count is not
				// checked, so an event with no reminders still proceeds.
				context.getContentResolver().delete(uri, "event_id=" + eventId, null);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					uri=ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
				else
					uri=ContentUris.withAppendedId(Uri.parse(getCalendarUriBase(context) + "events"), eventId);
				int deleted = context.getContentResolver().delete(uri, null, null);
				// Only the event delete decides the result, so reminders may already be gone when
				// this returns false.
				if(deleted<=0)
					return false;
			}
			return true;
		}catch(Exception e){
			DLog.e("Error deleteEventAndReminder",e);
		}
		return false;
	}
	/**
	 * Deletes one reminder row by id; like the event delete, a non-positive id is a no-op that
	 * returns true.
	 */
	public static boolean deleteReminder(Context context,int reminderId){
		try{
			if(reminderId>0){
				Uri uri;
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					uri=ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId);
				else
					uri=ContentUris.withAppendedId(Uri.parse(getCalendarUriBase(context) + "reminders"), reminderId);
				int deleted = context.getContentResolver().delete(uri, null, null);
				if(deleted<=0)
					return false;
			}
			return true;
		}catch(Exception e){
			DLog.e("Error deleteReminder",e);
		}
		return false;
	}
	
	/**
	 * Get the cursor for a provider by name.
	 * 
	 * @param context the {@link Context} the context
	 * @param projection the {@link String} of columns
	 * @param selection the {@link String} of where clause
	 * @param sProvider the {@link String} of the provider
	 * @return the cursor
	 */
	public static Cursor getCalendarCursor(Context context, String []projection, String selection, String sProvider) {

		// Only IllegalArgumentException is caught, so a null cursor is returned for an unknown URI
		// while other errors reach the caller, who also owns closing the cursor.
		Cursor cursor = null;

		Uri callUri = Uri.parse(getCalendarUriBase(context) + sProvider);
		try {
			ContentResolver cr = context.getContentResolver();

			cursor = cr.query(callUri, projection, selection, null, null);

		} catch (IllegalArgumentException e) {
			DLog.w("Failed to get provider at [" + callUri.toString() + "]");
		}

		return cursor;
	}

	/**
	 * Get the base URI for the Calendars content provider.
	 * 
	 * @param context the {@link Context} context
	 * @return the {@link String} Calendars content provider URI 
	 */
	public static String getCalendarUriBase(Context context) {

		String calendarUriBase = null;

		// Probes the older "calendar" authority first and falls back to "com.android.calendar";
		// both queries run on each call, so every pre-ICS method here costs one or two extra
		// queries.
		Uri calendars = Uri.parse("content://calendar/calendars");
		Cursor managedCursor = null;
		try {
			managedCursor = context.getContentResolver().query(calendars, null,null, null, null);
			// If query returns null, this close throws, the exception is swallowed and
			// managedCursor stays null, so a null result counts the same as an unknown provider.
			managedCursor.close();
		} catch (Exception e) {
			// eat "unknown provider" error
		}
		if (managedCursor != null) {
			calendarUriBase = "content://calendar/";
		} else {
			calendars = Uri.parse("content://com.android.calendar/calendars");
			try {
				managedCursor = context.getContentResolver().query(calendars,null,  null, null, null);
				managedCursor.close();
			} catch (Exception e) {
				// eat "unknown provider" error
			}
			if (managedCursor != null) {
				calendarUriBase = "content://com.android.calendar/";
			}
		}
		// Null when neither authority answered, which leaves callers building URIs from the text
		// "null".
		return calendarUriBase;
	}

	/**
	 * 
	 * @param context The {@link Context} used to query the calendars.
	 * @return CalendarName List
	 */
	public static List<CalendarManager.CalendarName> listSelectedCalendars(Context context){
		Cursor cursor = null;
		int nameCol;
		int idCol;
		List<CalendarManager.CalendarName> list = new ArrayList<CalendarManager.CalendarName>();
		try{
			// On newer releases all calendars are listed with no filter, whereas the older branch
			// keeps only rows with selected=1.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				Uri baseUri = CalendarContract.Calendars.CONTENT_URI;
				String projection[] = { CalendarContract.Calendars._ID,CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
				cursor = context.getContentResolver().query(baseUri, projection, null, null, null);
				nameCol=cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
				// Column indexes are read before the null check below; a null cursor throws here,
				// is caught, and an empty list is returned.
				idCol=cursor.getColumnIndex("_id");
			}else{
				String[] projection = new String[] { "_id", "name" };
				String selection = "selected=1";
				cursor = CalendarManager.getCalendarCursor(context, projection, selection, "calendars");
				nameCol=cursor.getColumnIndex("name");
				idCol=cursor.getColumnIndex("_id");
			}
			if (cursor != null && cursor.moveToFirst()) {
				do {
					CalendarName calendar = new CalendarName();
					// Ids are read as long and narrowed to int to match the int ids used by the
					// other methods.
					calendar.id = (int)cursor.getLong(idCol);
					calendar.name = cursor.getString(nameCol);
					// A missing display name becomes an empty string so callers never see null
					// names.
					if(calendar.name==null)
						calendar.name="";
					list.add(calendar);
				} while (cursor.moveToNext());
			} else {
				DLog.w("No Calendars");
			}
		}catch(Exception e){
			DLog.e("Error CalendarManager", e);
		}finally {
			// Closing in finally releases the cursor on both the success and error paths; a failed
			// close is only logged.
			try{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}catch(Exception e){
				DLog.e(e);
			}
		}
		return list;
	}

	/**
	 * Model for Calendar Names.
	 */
	public static class CalendarName {

		/** Calendar Id */
		public int id;

		/** Calendar Name */
		public String name;
	}
	/**
	 * Overwrites title and description of an existing event and returns true when at least one row
	 * changed; false for a non-positive id or any exception.
	 */
	public static boolean updateEvent(Context context,int eventId,String title,String longDescription,long dateStart,long dateEnd) {
		Uri uri;
		try{
			if(eventId>0){
				
				ContentValues args = new ContentValues(5);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					uri=ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
					args.put(CalendarContract.Events.TITLE, title);
					args.put(CalendarContract.Events.DESCRIPTION, longDescription);
					// As in addEvent, a zero time leaves the stored start or end unchanged instead
					// of clearing it.
					if(dateStart!=0)
						args.put(CalendarContract.Events.DTSTART, dateStart);
					if(dateEnd!=0)
						args.put(CalendarContract.Events.DTEND, dateEnd);
					// Also forces the deleted flag back to 0, so updating an event marked deleted
					// makes it visible again.
					args.put(CalendarContract.Events.DELETED, 0);
				}else{
					uri=ContentUris.withAppendedId(Uri.parse(getCalendarUriBase(context) + "events"), eventId);
					args.put("title", title);
					args.put("description", longDescription);
					if(dateStart!=0)
						args.put("dtstart",dateStart);
					if(dateEnd!=0)
						args.put("dtend",dateEnd);
					args.put("deleted", 0);
				}
				return context.getContentResolver().update(uri, args, null, null)>0;
			}
		}catch(Exception e){
			DLog.e("Error updateEvent",e);
		}
		return false;
	}
	/**
	 * Updates the event's alarm and deleted flags, then the reminder's minutes; the two ids are
	 * handled independently.
	 */
	public static boolean updateReminder(Context context,int eventId,int reminderId,int minutes){
		try{
			Uri uri;
			if(eventId>0){
				ContentValues args = new ContentValues(2);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					uri=ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
					args.put(CalendarContract.Events.DELETED, 0);
					args.put(CalendarContract.Events.HAS_ALARM, 1);
				}else{
					uri=ContentUris.withAppendedId(Uri.parse(getCalendarUriBase(context) + "events"), eventId);
					args.put("deleted", 0);
					args.put("hasAlarm", 1);
				}
				// This row count is discarded, so the result reflects only the reminder update.
				context.getContentResolver().update(uri, args, null, null);
			}
			// With a non-positive reminderId the method returns false even when the event update
			// above succeeded.
			if(reminderId>0){
				ContentValues args = new ContentValues(1);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					uri=ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId);
					args.put(CalendarContract.Reminders.MINUTES, minutes);
				}else{
					uri=ContentUris.withAppendedId(Uri.parse(getCalendarUriBase(context) + "reminders"), reminderId);
					args.put("minutes", minutes);
				}
				int updated = context.getContentResolver().update(uri, args, null, null);
				if(updated>0)
					return true;
			}
		}catch(Exception e){
			DLog.e("Error updateReminder",e);
		}
		// Reached when no reminder row was updated or an exception was logged.
		return false;
	}
}
