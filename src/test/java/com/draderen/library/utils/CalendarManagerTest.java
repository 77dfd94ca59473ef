/*
 * Runs CalendarManager against the in-memory calendar provider that Robolectric registers for the
 * calendar authority. Each check writes through CalendarManager and then reads the stored column
 * back through the content resolver, so the assertions test what reached the tables rather than
 * what the manager returned. One test follows an event through insert, reminder add, partial
 * update, reminder update and delete. The other lists calendars before and after two raw inserts.
 */
package com.draderen.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {

	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// This must run before any CalendarManager call, because the resolver has no provider for
		// this authority until it does. Each setUp registers a new provider instance, and that
		// instance's onCreate builds empty tables.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	/**
	 * Reads one column of the row addressed by the table URI plus the id. It returns null when no
	 * row matches, which the test uses to detect deletion. Values come back as strings, so a
	 * DTSTART of 1000 reads as "1000".
	 */
	private String column(android.net.Uri table, long id, String column) {
		Cursor cursor = resolver.query(ContentUris.withAppendedId(table, id), new String[] {column}, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Test
	public void eventsAndRemindersAreAddedUpdatedAndDeleted() {
		// Calendar 3 is never inserted. The provider's events table has no foreign key, so the
		// insert still succeeds.
		int event = CalendarManager.addEvent(context, 3, "Revisión", "Revisión del gas", 1000L, 2000L);
		assertTrue(event > 0);
		assertEquals("3", column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.CALENDAR_ID));
		assertEquals("1000", column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.DTSTART));
		// The event's time zone is filled from the JVM default rather than passed in.
		assertEquals(TimeZone.getDefault().getID(), column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.EVENT_TIMEZONE));

		int reminder = CalendarManager.addReminder(context, event, 30);
		assertTrue(reminder > 0);
		// Adding a reminder also sets HAS_ALARM to 1 on its event.
		assertEquals("1", column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.HAS_ALARM));
		assertEquals(String.valueOf(event), column(CalendarContract.Reminders.CONTENT_URI, reminder, CalendarContract.Reminders.EVENT_ID));

		// A null description and a start of 0 mean "leave unchanged": the start stays 1000 while
		// the end becomes 5000.
		assertTrue(CalendarManager.updateEvent(context, event, "Cita", null, 0, 5000L));
		assertEquals("Cita", column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.TITLE));
		assertEquals("1000", column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.DTSTART));
		assertEquals("5000", column(CalendarContract.Events.CONTENT_URI, event, CalendarContract.Events.DTEND));
		assertTrue(CalendarManager.updateReminder(context, event, reminder, 15));
		assertEquals("15", column(CalendarContract.Reminders.CONTENT_URI, reminder, CalendarContract.Reminders.MINUTES));

		int other = CalendarManager.addReminder(context, event, 60);
		assertTrue(CalendarManager.deleteReminder(context, other));
		// Deleting the same id a second time returns false, so the result reports whether a row
		// was removed.
		assertFalse(CalendarManager.deleteReminder(context, other));

		// Deleting the event takes its reminders with it
		assertTrue(CalendarManager.deleteEventAndItsReminder(context, event));
		assertEquals(null, column(CalendarContract.Reminders.CONTENT_URI, reminder, CalendarContract.Reminders.MINUTES));
		assertFalse(CalendarManager.deleteEventAndItsReminder(context, event));
		// An event id of 0 is rejected: addReminder returns 0 instead of a row id.
		assertEquals(0, CalendarManager.addReminder(context, 0, 10));
	}

	@Test
	public void calendarsAreListed() {
		// The list is empty before any inserts because the provider starts with no calendars.
		assertTrue(CalendarManager.listSelectedCalendars(context).isEmpty());
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
		resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
		// The same ContentValues is reused with a null display name. Both rows take the provider's
		// default selected=1, so both are listed. The null name comes back as an empty string.
		calendar.putNull(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
		resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);

		List<CalendarManager.CalendarName> calendars = CalendarManager.listSelectedCalendars(context);
		assertEquals(2, calendars.size());
		assertEquals("Personal", calendars.get(0).name);
		assertEquals("", calendars.get(1).name);
		// The base URI is the authority root with a trailing slash.
		assertEquals("content://com.android.calendar/", CalendarManager.getCalendarUriBase(context));
	}
}
