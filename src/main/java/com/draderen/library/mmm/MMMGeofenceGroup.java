/*
 * Maps rows of the geofence group table to MMMGeofenceGroup objects and finds a group's campaigns,
 * all of them or only those currently active, by joining on the group name. Each campaign row is
 * converted through MMMGeofenceCampaign.fromCursor, which calls this class's fromCursor on the
 * same row. Every query opens its own helper and closes it in finally, and on an exception it logs
 * and returns whatever was read so far.
 */
package com.draderen.library.mmm;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MMMGeofenceGroup implements Serializable{

	public int groupId = 0;
	public String name = null;
	
	/**
	 * Reads only the gg_id and gg aliases, so it works on this class's own query and on campaign
	 * join rows alike.
	 */
	static MMMGeofenceGroup fromCursor( Cursor cursor )
    {
		MMMGeofenceGroup group =  new MMMGeofenceGroup();
        group.groupId = cursor.getInt( cursor.getColumnIndex("gg_id") );
        group.name = cursor.getString( cursor.getColumnIndex("gg") );
        return group;
    }
    
    public static List<MMMGeofenceGroup> getAllGroups()
    {
		List<MMMGeofenceGroup> result = new ArrayList<MMMGeofenceGroup>();
        MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			// The clause "WHERE 1" matches every group; results come in ascending gg_id order.
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT g.`gg_id` as gg_id, " +
					 																	  	"g.`gg` as gg " +
					  														"FROM geofencegroups as g " +
					  														"WHERE 1 " +
					  														"ORDER BY g.`gg_id` ASC",null);
			while( cursor.moveToNext() )
			{
				result.add( fromCursor(cursor) );
			}
			MMM.closeSilentlyCursor(cursor);
		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		}finally{
    		if ( dbHelper != null ) try { dbHelper.close(); } catch (Exception e) { }
    	}
		return result;
    }
    
    /**
     * The match is on the name gg, not on groupId, so groups sharing a name return each other's
     * campaigns. String.valueOf turns a null name into the text "null". Rows are ordered by gt
     * ascending, so the campaign that ends soonest comes first.
     */
    public List<MMMGeofenceCampaign> getGroupCampaigns()
    {
    	List<MMMGeofenceCampaign> list = new ArrayList<MMMGeofenceCampaign>();
    	MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			Cursor cursor =  dbHelper.getReadableDatabase().rawQuery("SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, " + 
					  		  																	"c.`si` as si, c.`sd` as sd, " +
					  		  																	"c.`iu` as iu, c.`sbp` as sbp, " +
					  		  																	"c.`gv` as gv, g.`gg_id` as gg_id, g.`gg` as gg, " +
					  		  																	"c.`gf` as gf, c.`gt` as gt, "+
					  		  																	"c.`go` as go, c.`bh` as bh " +
					  		  														"FROM geofencecampaigns as c, geofencegroups as g " +
					  		  														"WHERE c.`gg_id` = g.`gg_id` AND g.`gg` = ? ORDER BY c.`gt` ASC",new String[]{ String.valueOf( this.name ) } );
			while( cursor.moveToNext() )
			{
				list.add(MMMGeofenceCampaign.fromCursor(cursor));
			}
			MMM.closeSilentlyCursor(cursor);
		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		}finally{
			if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
		}
		return list;
    }
    
    public List<MMMGeofenceCampaign> getGroupCampaignsCurrentlyActive()
    {
    	List<MMMGeofenceCampaign> list = new ArrayList<MMMGeofenceCampaign>();
    	MMM.MMMDatabaseHelper dbHelper = null;
		try {
			dbHelper = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
			// Truncated to whole seconds, as in
			// MMMGeofenceCampaign.getAllCampaignsCurrentlyActive, to compare with the seconds in
			// gf and gt.
			long nowSeconds = (long)(System.currentTimeMillis() / 1000.0);
			// this.name is bound as it is here, without the String.valueOf used in
			// getGroupCampaigns. The strict bounds make a campaign active only strictly between gf
			// and gt.
			Cursor cursor =  dbHelper.getReadableDatabase().rawQuery("SELECT c.`c_id` as ci, c.`ct` as ct, c.`sm` as sm, " + 
					  		  																	"c.`si` as si, c.`sd` as sd, " +
					  		  																	"c.`iu` as iu, c.`sbp` as sbp, " +
					  		  																	"c.`gv` as gv, g.`gg_id` as gg_id, g.`gg` as gg, " +
					  		  																	"c.`gf` as gf, c.`gt` as gt, "+
					  		  																	"c.`go` as go, c.`bh` as bh " +
					  		  														"FROM geofencecampaigns as c, geofencegroups as g " +
					  		  														"WHERE c.`gg_id` = g.`gg_id` AND g.`gg` = ? " +
					  		  														"AND c.`gf` < ? " +
					  		  														"AND c.`gt` > ? " +
					  		  														"ORDER BY c.`gt` ASC",new String[]{ this.name, String.valueOf(nowSeconds), String.valueOf(nowSeconds)} );
			while( cursor.moveToNext() )
			{
				list.add(MMMGeofenceCampaign.fromCursor(cursor));
			}
			MMM.closeSilentlyCursor(cursor);
		} catch (Exception e) {
			Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
		}finally{
			if( dbHelper != null ) try { dbHelper.close(); }catch(Exception e) { }
		}
		return list;
    }
}
