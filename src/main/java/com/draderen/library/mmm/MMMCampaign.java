package com.draderen.library.mmm;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A campaign is stored in one or both of two tables: pushcampaignsinbox holds push campaigns, and
 * campaignsinbox holds campaigns that have been read or came from other channels. The database
 * stores dates in seconds, but the fields here hold milliseconds.
 */
public class MMMCampaign implements Serializable{


	private static final String prefsName = "MMMCampaign";

	public int campaignId = 0;
	public String campaignTitle = null;
	public int screenId = 0;
	public String screenData = null;

	public String thumbnail = null;
	public boolean showBigPic = false;
	public String shortMessage = null;

	/**
	 * This is derived from shortMessage when a campaign is read from the database; it is never
	 * stored.
	 */
	public boolean isSilent = false;
	/**
	 * This is set to true only when a row with the same c_id exists in campaignsinbox.
	 */
	public boolean isRead = false;

	public long receptionTimestamp = 0;
	public long validityTimestamp = 0;

	/**
	 * Deletes ALL the campaigns stored in this device.
	 * Both push and received by other channels.
	 * Use with care.
	 * @return	True if the operation has been completed successfully.
	 */
	public static boolean deleteAllCampaigns(){
		boolean res = false;

		MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// A WHERE clause of "1" matches every row.
			db.delete("pushcampaignsinbox", "1", null);		//Remove all push campaigns
			db.delete("campaignsinbox", "1", null);			//Remove other inbox message campaigns

			res = true;

			//Remove the last reception timestamp from SP
			resetLastUpdatedInboxMessageTimestamp();

		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

		return res;
	}

	/**
	 * Deletes a single campaign from the device.
	 * Both push and received by other channels.
	 * Use with care.
	 * @param campaignId	The campaignId to be deleted.
	 * @return	True if the operation has been completed successfully.
	 */
	public static boolean deleteCampaign(int campaignId){
		// Deleting an id that is in neither table is not an error, so this still returns true.
		boolean res = true;

		MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A campaign that has been marked as read lives in both tables, so both deletes are
			// needed.
			db.delete("pushcampaignsinbox", "c_id = ?", new String[] {String.valueOf(campaignId)});		//Remove the push campaign
			db.delete("campaignsinbox", "c_id = ?", new String[] {String.valueOf(campaignId)});			//Remove the other inbox message campaign
		} catch (Exception e) {
			res = false;
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

		return res;
	}
	/**
	 * Builds a MMMCampaign object from a Cursor element. 
	 * @param cursor	A Cursor positioned on a row of a campaign query.
	 * @return	A MMMCampaign filled with the Cursor data.
	 */
	static MMMCampaign fromCursor(Cursor cursor) {
		MMMCampaign campaign = new MMMCampaign();

		// These column names are the aliases from the SELECT statements in this class. Renaming an
		// alias there breaks these lookups.
		campaign.campaignId = cursor.getInt(cursor.getColumnIndex("ci"));
		campaign.campaignTitle = cursor.getString(cursor.getColumnIndex("ct"));

		campaign.screenId = cursor.getInt(cursor.getColumnIndex("si"));
		campaign.screenData = cursor.getString(cursor.getColumnIndex("sd"));

		campaign.thumbnail = cursor.getString(cursor.getColumnIndex("iu"));
		// Only the value 1 counts as true.
		campaign.showBigPic = cursor.getInt(cursor.getColumnIndex("sbp")) == 1;

		campaign.shortMessage = cursor.getString(cursor.getColumnIndex("sm"));
		campaign.isSilent = campaign.shortMessage == null || campaign.shortMessage.length() == 0;

		// The value is stored in seconds. For example, rd 1500000000 becomes 1500000000000 ms.
		campaign.receptionTimestamp = cursor.getLong(cursor.getColumnIndex("rd"))*1000L;
		campaign.validityTimestamp = cursor.getLong(cursor.getColumnIndex("vd"))*1000L;

		return campaign;
	}




	/**
	 * Gets a list of all campaigns, silent and non-silent, including push and other channels.
	 * @return	a list of all campaigns.
	 */
	public static List<MMMCampaign> getAllCampaigns(){
		return getAllCampaignsWhere("1");
	}

	/**
	 * Executes a query to get the campaigns matching a condition
	 * @param where		the WHERE clause for the query. Warning: must include only the clauses after WHERE
	 * 						example: getAllCampaignsWhere("c_id > 2" );
	 * @return	the matching campaigns, newest first.
	 */
	private static List<MMMCampaign> getAllCampaignsWhere(String where){
		// The where text is concatenated into both queries without escaping. It must therefore be
		// valid SQL for both tables.
		List<MMMCampaign> res = new ArrayList<MMMCampaign>();

		MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			MMMCampaign campaign;
			Cursor cursor;
			// This map is keyed by c_id so that a campaign found in both tables appears only once
			// in the result.
			Map<Integer, MMMCampaign> campaignsMap = new HashMap<Integer, MMMCampaign>();

			//Get the push notification campaigns
			cursor = db.rawQuery(
					"SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, c.`si` as si, c.`sd` as sd, c.`iu` as iu, c.`sbp` as sbp, c.`rd` as rd, c.`vd` as vd "+
							"FROM pushcampaignsinbox as c WHERE " + where + " ORDER BY c.`rd` DESC", null);
			while (cursor.moveToNext()) {
				campaign = MMMCampaign.fromCursor(cursor);
				campaignsMap.put(cursor.getInt(
						cursor.getColumnIndex("ci")), campaign);
				// The list holds push rows first, newest first, followed by rows found only in
				// campaignsinbox, also newest first. The combined list is not sorted as a whole.
				res.add(campaign);
			}
			MMM.closeSilentlyCursor(cursor);

			//Get the other campaigns
			cursor = db.rawQuery(
					"SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, c.`si` as si, c.`sd` as sd, c.`iu` as iu, c.`sbp` as sbp, c.`rd` as rd, c.`vd` as vd "+
							"FROM campaignsinbox as c WHERE " + where + " ORDER BY c.`rd` DESC", null);
			while (cursor.moveToNext()) {
				//Create the campaign only if it is not already created
				campaign = campaignsMap.get(cursor.getInt(
						cursor.getColumnIndex("ci")));
				// When a campaign is in both tables, the data from the push row is kept and only
				// isRead changes.
				if (campaign == null){
					campaign = MMMCampaign.fromCursor(cursor);
					res.add(campaign);
				}

				//Mark it as read
				campaign.isRead = true;	//Every campaign stored in campaignsinbox is read
			}
			MMM.closeSilentlyCursor(cursor);

		} catch (Exception e) {
			// After a failure, the method returns whatever rows were collected before the
			// exception.
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

		return res;
	}

	/**
	 * Gets all the notification campaigns from the device, including push and other channels.
	 * @return	a list with all notification campaigns.
	 */
	public static List<MMMCampaign> getAllNotificationCampaigns(){
		// length(NULL) is NULL in SQL, so rows whose sm is NULL match neither this filter nor the
		// silent filter. fromCursor still marks those rows as silent.
		return getAllCampaignsWhere("length(c.`sm`) > 0");
	}

	/**
	 * Gets all the silent campaigns from the device, including push and other channels.
	 * @return	a list with all silent campaigns.
	 */
	public static List<MMMCampaign> getAllSilentCampaigns(){
		return getAllCampaignsWhere("length(c.`sm`) = 0");
	}

	/**
	 * Gets the MMMCampaign with a given campaignId.
	 * @param campaignId	The campaignId whose campaign to get.
	 * @return				The MMMCampaign object, or null if not found.
	 */
	public static MMMCampaign getCampaignForId(int campaignId){
		MMMCampaign campaign = null;

		// If no row matches, this returns null. A campaign stored in both tables still counts as
		// one entry because of the merge by c_id.
		List<MMMCampaign> campaigns = getAllCampaignsWhere("c_id = " + campaignId);
		if (campaigns.size() == 1)
			campaign = campaigns.get(0);

		return campaign;
	}

	/**
	 * Gets the timestamp of the latest inbox message updated.
	 * @return	The timestamp of the latest inbox message updated.
	 */
	public static long getLastUpdatedInboxMessageTimestamp() {
		// A value of 0 means nothing has been saved, and getMaxReceptionTimestamp treats that as a
		// first inbox request.
		return MMM.getInstance().getContext()
				.getSharedPreferences(MMMCampaign.prefsName, Context.MODE_PRIVATE)
				.getLong(lastUpdatedInboxMessageTimestamp, 0);
	}

	/**
	 * Gets the reception timestamp of the newest message stored in the device.
	 * @return	The reception timestamp of the newest message stored in the device, or the
	 * timestamp of the latest inbox message updated if it is newer, in ms.
	 */
	public static long getMaxReceptionTimestamp() {
		// The value is kept in seconds while the tables are read, and converted to ms only before
		// the final comparison.
		long res = 0;

		//Get the maximum timestamp of the lastUpdate date of the latest message from
		//the SP and the date marked in the DB.
		long lastUpdatedInboxMessageTimestamp = getLastUpdatedInboxMessageTimestamp();

		//If there is no last update date of the latest message, then this is the first inbox request.
		if (lastUpdatedInboxMessageTimestamp == 0){
			//Flag the first inbox request in the MMMSavedPreferences
			MMMSavedPreferences.setFirstInboxRequest(MMM.getInstance().getContext(), true);
			
			//The full year (365 days) preceding now, for first requests
			lastUpdatedInboxMessageTimestamp = System.currentTimeMillis() - 31536000000L;
			
			// Saving this fallback makes later calls find a non-zero value, so they stop flagging
			// a first request. 31536000000 ms is 365 × 86,400,000 ms.
			saveMaxReceptionTimestamp(lastUpdatedInboxMessageTimestamp);
		}

		MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor;

			//Get the push notification campaigns
			cursor = db.rawQuery("SELECT MAX(rd) as max_rd FROM pushcampaignsinbox", null);
			while (cursor.moveToNext()) {
				// MAX over an empty table returns one NULL row. Because res starts at 0, empty
				// tables leave it at 0, and the stored timestamp then wins.
				res = Math.max(res, cursor.getInt(cursor.getColumnIndex("max_rd")));
			}
			MMM.closeSilentlyCursor(cursor);

			//Get the other campaigns
			cursor = db.rawQuery("SELECT MAX(rd) as max_rd FROM campaignsinbox", null);
			while (cursor.moveToNext()) {
				res = Math.max(res, cursor.getInt(cursor.getColumnIndex("max_rd")));
			}
			MMM.closeSilentlyCursor(cursor);

		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

		//Convert the result to milliseconds
		res *= 1000;

		//If the last update date of the latest message is newer than all messages date of the DB,
		//then we get this one
		return Math.max(res, lastUpdatedInboxMessageTimestamp);
	}

	
	/**
	 * Gets the RECEPTION-VALIDITY timestamp offset of the campaign with
	 * the largest offset.
	 * @return	The largest RECEPTION-VALIDITY timestamp offset in ms, or the default
	 * offset from the saved preferences if none has been found.
	 */
	public static long getMaxValidityOffset() {
		long res = 0;

		MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor;

			//Get the push notification campaigns
			cursor = db.rawQuery("SELECT MAX(vd - rd) as max_vo FROM pushcampaignsinbox", null);
			while (cursor.moveToNext()) {
				// Each row contributes vd - rd in seconds. Negative offsets never beat the
				// starting value of 0.
				res = Math.max(res, cursor.getInt(cursor.getColumnIndex("max_vo")));
			}
			MMM.closeSilentlyCursor(cursor);

			//Get the other campaigns
			cursor = db.rawQuery("SELECT MAX(vd - rd) as max_vo FROM campaignsinbox", null);
			while (cursor.moveToNext()) {
				res = Math.max(res, cursor.getInt(cursor.getColumnIndex("max_vo")));
			}
			MMM.closeSilentlyCursor(cursor);

		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

		// The value is zero when both tables are empty or every offset is zero or negative. The
		// preference value is in seconds, so both branches multiply by 1000. For example, 86400 s
		// becomes 86400000 ms.
		if (res == 0){
			//If no offset has been found, then take the default one, in seconds
			res = MMMSavedPreferences.getInboxPushValidityTimeOffset(MMM.getInstance().getContext());
			res *= 1000;	//in milliseconds
		}else{
			//Convert the result to milliseconds
			res *= 1000;
		}

		return res;
	}

	/**
	 * Marks all the push campaigns as read by copying them
	 * into the campaignsinbox table.
	 */
	public static void markAllCampaignsAsRead() {
		// Rows are copied, not moved. The push rows stay where they are, and readers merge the two
		// tables by c_id.
		MMM.MMMDatabaseHelper dbHelper = null;
		try {

			//Copies all the push campaigns into campaignsinbox
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			Cursor cursor = db.rawQuery("SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, c.`si` as si, c.`sd` as sd, c.`iu` as iu, c.`sbp` as sbp, c.`rd` as rd, c.`vd` as vd FROM pushcampaignsinbox as c WHERE 1 ORDER BY c.`c_id` ASC", null);
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();

				values.put("c_id",		cursor.getInt(		cursor.getColumnIndex("ci")));
				values.put("ct",		cursor.getString(	cursor.getColumnIndex("ct")));
				values.put("sm",		cursor.getString(	cursor.getColumnIndex("sm")));
				values.put("si",		cursor.getInt(		cursor.getColumnIndex("si")));
				values.put("sd",		cursor.getString(	cursor.getColumnIndex("sd")));
				values.put("iu",		cursor.getString(	cursor.getColumnIndex("iu")));
				values.put("sbp",		cursor.getInt(		cursor.getColumnIndex("sbp")));
				// rd and vd are copied in seconds, exactly as stored, with no conversion.
				values.put("rd",		cursor.getLong(		cursor.getColumnIndex("rd")));
				values.put("vd",		cursor.getLong(		cursor.getColumnIndex("vd")));

				// CONFLICT_REPLACE lets a campaign be marked again, overwriting its existing row
				// instead of failing. The insert returns -1 when it fails.
				boolean res = db.insertWithOnConflict("campaignsinbox", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;

				//Error
				if (!res)
					Log.e("MMM_LIBRARY", "Error inserting campaign");
			}
			MMM.closeSilentlyCursor(cursor);

		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

	}

	/**
	 * Marks a push campaign as read by copying it
	 * into the campaignsinbox table.
	 * @param campaignId	The campaignId of the campaign to mark as read.
	 */
	public static void markCampaignAsRead(int campaignId) {
		MMM.MMMDatabaseHelper dbHelper = null;
		try {

			//Copies the push campaign into campaignsinbox
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// If the id is not in pushcampaignsinbox, nothing is copied and nothing is logged.
			Cursor cursor = db.rawQuery("SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, c.`si` as si, c.`sd` as sd, c.`iu` as iu, c.`sbp` as sbp, c.`rd` as rd, c.`vd` as vd FROM pushcampaignsinbox as c WHERE c.`c_id` = ? ORDER BY c.`c_id` ASC", new String[] {String.valueOf(campaignId)});
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();

				values.put("c_id",		cursor.getInt(		cursor.getColumnIndex("ci")));
				values.put("ct",		cursor.getString(	cursor.getColumnIndex("ct")));
				values.put("sm",		cursor.getString(	cursor.getColumnIndex("sm")));
				values.put("si",		cursor.getInt(		cursor.getColumnIndex("si")));
				values.put("sd",		cursor.getString(	cursor.getColumnIndex("sd")));
				values.put("iu",		cursor.getString(	cursor.getColumnIndex("iu")));
				values.put("sbp",		cursor.getInt(		cursor.getColumnIndex("sbp")));
				values.put("rd",		cursor.getLong(		cursor.getColumnIndex("rd")));
				values.put("vd",		cursor.getLong(		cursor.getColumnIndex("vd")));

				boolean res = db.insertWithOnConflict("campaignsinbox", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;

				//Error
				if (!res)
					Log.e("MMM_LIBRARY", "Error inserting campaign");
			}
			MMM.closeSilentlyCursor(cursor);

		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}

	}
	private static final String lastUpdatedInboxMessageTimestamp = "lastUpdatedInboxMessageTimestamp";

	/**
	 * Resets the timestamp of the latest inbox message updated. Used when deleting
	 * all the campaigns from the device.
	 */
	public static void resetLastUpdatedInboxMessageTimestamp() {
		Context context = MMM.getInstance().getContext();
		SharedPreferences.Editor editor = context.getSharedPreferences(MMMCampaign.prefsName, Context.MODE_PRIVATE).edit();
		// clear() removes every key in this preferences file, not just the timestamp. commit()
		// writes synchronously.
		editor.clear();
		editor.commit();
	}

	/**
	 * Saves the given timestamp as the timestamp of the latest inbox message updated.
	 * @param date	The timestamp to save.
	 */
	public static void saveMaxReceptionTimestamp(long date){
		setLastUpdatedInboxMessageTimestamp(date);
	}

	/**
	 * Sets the timestamp of the latest inbox message updated.
	 * @param lastUpdatedInboxMessageTs	The timestamp of the latest inbox message updated.
	 */
	public static void setLastUpdatedInboxMessageTimestamp(long lastUpdatedInboxMessageTs) {
		Context context = MMM.getInstance().getContext();
		SharedPreferences.Editor editor = context.getSharedPreferences(MMMCampaign.prefsName, Context.MODE_PRIVATE).edit();
		editor.putLong(lastUpdatedInboxMessageTimestamp, lastUpdatedInboxMessageTs);
		editor.commit();
	}

	/**
	 * Marks the campaign as read
	 */
	public void markAsRead(){
		// The row is built from this object's fields, so it is written even if the campaign was
		// never in pushcampaignsinbox.
		MMM.MMMDatabaseHelper dbHelper = null;

		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("c_id",		campaignId);
			values.put("ct",		campaignTitle == null ? "" : campaignTitle);
			// A null shortMessage is stored as "". That makes the row match getAllSilentCampaigns,
			// where length("") = 0.
			values.put("sm",		shortMessage == null ? "" : shortMessage);
			values.put("si",		screenId);
			values.put("sd",		screenData == null ? "" : screenData);
			values.put("iu",		thumbnail == null ? "" : thumbnail);
			values.put("sbp",		showBigPic ? 1 : 0);

			//The next two lines are different because the dates are saved in the db as seconds instead of milliseconds
			values.put("rd",		(long)(receptionTimestamp / 1000.0));
			values.put("vd",		(long)(validityTimestamp / 1000.0));

			boolean res = db.insertWithOnConflict("campaignsinbox", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;

			//Error
			if (!res)
				Log.e("MMM_LIBRARY", "Error inserting campaign");

		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception exception) {}
		}
	}
	
}
