/*
 * Reads geofence campaign rows, each joined with its geofence group row, from the local SQLite
 * database into MMMGeofenceCampaign objects, deletes them, and keeps a last-updated timestamp in
 * private SharedPreferences. Each database method opens a new MMM.MMMDatabaseHelper, turns every
 * row into a campaign through fromCursor, and closes the helper in finally. Exceptions are logged,
 * and the list read so far is returned, or false. getMaxReceptionTimestamp seeds the stored
 * timestamp when it is missing and compares it with the newest rd value in the table. The database
 * holds seconds, while the fields and the preference hold milliseconds.
 */
package com.draderen.library.mmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MMMGeofenceCampaign implements Serializable {

	/**
	 * Name of the preferences file; resetLastUpdatedGeofencesMessageTimestamp clears this whole
	 * file, so any other key stored here would be erased as well.
	 */
	private static final String prefsName = "MMMGeofenceCampaign";
	private static final String lastUpdatedGeofencesMessageTimestamp = "lastUpdatedGeofencesMessageTimestamp";
	
	public int campaignId = 0;
	public String campaignTitle = null;
    public int screenId = 0;
    public String screenData = null;
    public String thumbnail = null;
    public boolean showBigPic = false;
	public String shortMessage = null;
	/**
	 * Not read from a column; fromCursor sets it from whether shortMessage is empty.
	 */
	public boolean isSilent = false;
    /**
     * Built from the gg_id and gg columns of the same joined row.
     */
    public MMMGeofenceGroup geofenceGroup = null;
    /**
     * Milliseconds, derived from the gf column, which holds seconds.
     */
    public long geofenceActiveFrom = 0;
    public long geofenceActiveTo = 0;
    public boolean triggerOnce = false;
    public boolean businessHours = false;
    
    /**
     * The inner join leaves out campaigns whose gg_id has no matching group row; rows come in
     * ascending c_id order.
     */
    public static List<MMMGeofenceCampaign> getAllCampaigns()
    {
    	List<MMMGeofenceCampaign> list = new ArrayList<MMMGeofenceCampaign>();
        MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			Cursor cursor =  dbHelper.getReadableDatabase().rawQuery("SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, c.`si` as si, c.`sd` as sd, c.`iu` as iu, c.`sbp` as sbp, " +
					  		  																					  "c.`gv` as gv, c.`gf` as gf, c.`gt` as gt, c.`go` as go, c.`bh` as bh, " +
					  		  																					  "g.`gg_id` as gg_id, g.`gg` as gg " +
					  		  																		"FROM geofencecampaigns as c, geofencegroups as g " +
					  		  																		"WHERE g.`gg_id` = c.`gg_id` " +
					  		  																		"ORDER BY c.`c_id` ASC", null);
			while( cursor.moveToNext() )
			{
				list.add(fromCursor(cursor));
			}
			MMM.closeSilentlyCursor( cursor );
		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		}finally{
			if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
		}
		return list;
    }
    
    public static List<MMMGeofenceCampaign> getAllCampaignsCurrentlyActive()
    {
            List<MMMGeofenceCampaign> list = new ArrayList<MMMGeofenceCampaign>();
            MMM.MMMDatabaseHelper dbHelper = null;
            try {
                    dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
                    // Dividing by 1000.0 and casting truncates the fraction, e.g. 12345678 ms
                    // gives 12345 s, matching the seconds stored in gf and gt.
                    long nowSeconds = (long) (System.currentTimeMillis() / 1000.0);
                    // Both placeholders get the same instant, so both bounds are tested against
                    // one clock reading.
                    String [] args =  {String.valueOf(nowSeconds), String.valueOf(nowSeconds)};
                    // The comparisons are strict, so a campaign counts as active only strictly
                    // between gf and gt; one whose gf equals nowSeconds is left out.
                    Cursor cursor =  dbHelper.getReadableDatabase().rawQuery("SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, c.`si` as si, c.`sd` as sd, c.`iu` as iu, c.`sbp` as sbp, " +
                                                                                                                                            "c.`gv` as gv, c.`gf` as gf, c.`gt` as gt, c.`go` as go, c.`bh` as bh, " +
                                                                                                                                            "g.`gg_id` as gg_id, g.`gg` as gg " +
                                                                                            "FROM geofencecampaigns as c, geofencegroups as g " +
                                                                                            "WHERE g.`gg_id` = c.`gg_id` " +
                                                                                            "AND c.`gf` < ? " +
                                                                                            "AND c.`gt` > ? " +
                                                                                            "ORDER BY c.`c_id` ASC", args);
                    while( cursor.moveToNext() )
                    {
                            list.add(fromCursor(cursor));
                    }
                    MMM.closeSilentlyCursor( cursor );
            } catch (Exception e) {
                    Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
            }finally{
                    if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
            }
            return list;
    }
    
    /**
     * Returns 0 when nothing has been saved, which getMaxReceptionTimestamp treats as no
     * timestamp.
     */
    public static long getLastUpdatedGeofencesMessageTimestamp()
    {
    	final SharedPreferences preferences = MMM.getInstance().getContext().getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        return  preferences.getLong(lastUpdatedGeofencesMessageTimestamp, 0);
    }
    
    /**
     * The cursor must already be on a row and must expose the aliases ci, ct, sm, si, sd, iu, sbp,
     * gf, gt, go, bh, gg_id and gg, so every query that feeds it has to select all of them.
     */
    static MMMGeofenceCampaign fromCursor( Cursor cursor )
    {
        MMMGeofenceCampaign campaign = new MMMGeofenceCampaign();
        campaign.campaignId = cursor.getInt(cursor.getColumnIndex("ci"));
        campaign.campaignTitle = cursor.getString(cursor.getColumnIndex("ct"));
        campaign.shortMessage = cursor.getString(cursor.getColumnIndex("sm"));
        // An empty or null short message marks the campaign silent, e.g. sm = "" gives isSilent =
        // true.
        campaign.isSilent = ((campaign.shortMessage == null || campaign.shortMessage.length() == 0 ) ? true : false);
        campaign.screenId = cursor.getInt(cursor.getColumnIndex("si"));
        campaign.screenData = cursor.getString(cursor.getColumnIndex("sd"));
        campaign.thumbnail = cursor.getString(cursor.getColumnIndex("iu"));
        // Only the value 1 counts as true; 0, or any other value such as 2, gives false.
        campaign.showBigPic = cursor.getInt(cursor.getColumnIndex("sbp")) == 1;
        // Seconds are converted to milliseconds, e.g. gf = 1500 becomes 1500000.
        campaign.geofenceActiveFrom = cursor.getLong(cursor.getColumnIndex("gf"))*1000L;
        campaign.geofenceActiveTo = cursor.getLong(cursor.getColumnIndex("gt"))*1000L;
        campaign.triggerOnce = cursor.getInt(cursor.getColumnIndex("go")) == 1;
        campaign.businessHours = cursor.getInt(cursor.getColumnIndex("bh")) == 1;
        campaign.geofenceGroup = MMMGeofenceGroup.fromCursor( cursor );
        return campaign;
    }
    
    /**
     * The result is the larger of the saved preference and the newest stored rd in milliseconds,
     * so it never falls below the seeded one-year-ago value.
     */
    public static long getMaxReceptionTimestamp()
    {
    	//First we try to get the last updated timestamp, which is the time of the last received geofence campaigns
    	long lastUpdatedTimestamp = getLastUpdatedGeofencesMessageTimestamp();
    	
    	if( lastUpdatedTimestamp == 0 ) //no timestamp has been saved yet
    	{
    		//set the last update timestamp to one year ago
    		lastUpdatedTimestamp = System.currentTimeMillis() - (365L * 24L * 60L * 60L * 1000L);
    		// Saving the seed keeps the baseline fixed for later calls, instead of moving forward
    		// on each call.
    		saveMaxReceptionTimestamp( lastUpdatedTimestamp );
    	}

    	//Also check the latest reception date stored in the database
        MMM.MMMDatabaseHelper dbHelper = null;
        long currentMax = 0;
        try {
            dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            // MAX returns a single aggregate row, so the loop runs once.
            Cursor cursor =  dbHelper.getReadableDatabase().rawQuery("SELECT MAX(rd) as max_rd " +
                                                                            "FROM geofencecampaigns", null);
            while( cursor.moveToNext() )
            {
                int  receivedDate = cursor.getInt(cursor.getColumnIndex("max_rd"));
                if (currentMax < receivedDate)
                {
                    currentMax = receivedDate;
                }
            }
            MMM.closeSilentlyCursor(cursor);
    } catch (Exception e) {
            Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
    }finally{
            if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
    }
    	
    	// For example, a max_rd of 2000 becomes 2000000 ms and is returned only if it exceeds the
    	// saved preference.
    	currentMax *= 1000L; //we multiply by 1000 because the max reception timestamp stored is in seconds
    	                    //and the returned timestamp will be in milliseconds
    	
    	//Return the bigger of both timestamps.
    	return Math.max(currentMax, lastUpdatedTimestamp);
    }
    
    /**
     * Clears every key in the preferences file, so the next getMaxReceptionTimestamp call seeds a
     * new one-year-ago value.
     */
    public static void resetLastUpdatedGeofencesMessageTimestamp()
    {
    	final SharedPreferences preferences = MMM.getInstance().getContext().getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Delegates directly; both names write the same preference key.
     */
    public static void saveMaxReceptionTimestamp( long millis )
    {
    	//save this max timestamp as a last updated timestamp.
    	setLastUpdatedGeofencesMessageTimestamp(millis);
    }
    
    public static void setLastUpdatedGeofencesMessageTimestamp( long millis )
    {
    	final SharedPreferences preferences = MMM.getInstance().getContext().getSharedPreferences(prefsName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(lastUpdatedGeofencesMessageTimestamp, millis);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }
    
	/**
	 * Returns true only if the delete did not throw; rows in geofencegroups are left untouched.
	 */
	public static boolean deleteAllCampaigns()
	{
        MMM.MMMDatabaseHelper dbHelper = null;
		boolean result = false;
		try
		{
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			// The where clause "1" matches every row.
			dbHelper.getWritableDatabase().delete("geofencecampaigns", "1", null );
			result = true;
			// Runs only after the delete succeeded, so a failed delete keeps the old timestamp.
			resetLastUpdatedGeofencesMessageTimestamp();
		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		}finally{
			if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
		}
		return result;
	}
	
	/**
	 * result starts true and turns false only on an exception, so deleting an id that has no row
	 * still returns true.
	 */
	public static boolean deleteCampaign( int campaignId )
	{
        MMM.MMMDatabaseHelper dbHelper = null;
		boolean result = true;
		try
		{
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			dbHelper.getWritableDatabase().delete("geofencecampaigns", "c_id = ?", new String[]{ String.valueOf( campaignId ) } );
		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
			result = false;
		}finally{
			if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
		}
		return result;
	}
}
