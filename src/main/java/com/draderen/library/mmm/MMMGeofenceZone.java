package com.draderen.library.mmm;

import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class provides information about a geofence zone.
 * <p>
 * The following list shows the attributes of these item objects:</p>
 * <ul>
 *     <li><b>zoneId</b>: The zone id.</li>
 *     <li><b>latitude</b>: The zone geo-point latitude.</li>
 *     <li><b>longitude</b>: The zone geo-point longitude.</li>
 *     <li><b>radius</b>: The zone geofence radius.</li>
 *     <li><b>monitoredRegionId</b>: The zone monitored region id.</li>
 *     <li><b>name</b>: The zone name.</li>
 *     <li><b>iBeaconUUID</b>: The zone iBeacon unique id.</li>
 *     <li><b>geofenceGroup</b>: The geofence group of this zone (class MMMGeofenceGroup).</li>
 *     <li><b>businessHoursToString()/setBusinessHoursFromString()</b>: The business hours object as a JSON string.</li>
 * </ul>
 */
public class MMMGeofenceZone implements Serializable {
    public int zoneId = 0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int radius = 0;
    public int monitoredRegionId = 0;
    public String name = null;
    public String iBeaconUUID = null;
    public MMMGeofenceGroup geofenceGroup = null;
    public transient JSONObject businessHours = null;


    /**
     * Builds a zone from the current row of a cursor.
     * @param cursor a Cursor object representing the current row returned from a query.
     * @return a MMMGeofenceZone object with the retrieved row (current row).
     */
    static MMMGeofenceZone fromCursor(Cursor cursor)
    {
        MMMGeofenceZone geofenceZone = new MMMGeofenceZone();
        // Column names must match the aliases selected by getAllZones and
        // getAllZonesBeingMonitored; getColumnIndex returns -1 for a missing alias.
        geofenceZone.zoneId = cursor.getInt(cursor.getColumnIndex("g_id"));
        // Coordinates are stored as integers and converted by MMM.coordinateToDouble; radius and
        // ids are read as stored.
        geofenceZone.latitude = MMM.coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lat")));
        geofenceZone.longitude = MMM.coordinateToDouble(cursor.getInt(cursor.getColumnIndex("lng")));
        geofenceZone.radius = cursor.getInt(cursor.getColumnIndex("rad"));
        geofenceZone.monitoredRegionId = cursor.getInt(cursor.getColumnIndex("ri"));
        geofenceZone.name = cursor.getString(cursor.getColumnIndex("n"));
        geofenceZone.iBeaconUUID = cursor.getString(cursor.getColumnIndex("ib"));
        // The group is built from this same current row; the cursor is not moved, so callers
        // advance it.
        geofenceZone.geofenceGroup = MMMGeofenceGroup.fromCursor(cursor);
        // A missing or malformed bh value leaves businessHours null instead of failing the whole
        // row.
        geofenceZone.setBusinessHoursFromString(cursor.getString(cursor.getColumnIndex("bh")));
        return geofenceZone;
    }

    /**
     * Returns all zones, without filtering by monitored regions.
     * @return a List object with the retrieved MMMGeofenceZone objects.
     */
    public static List<MMMGeofenceZone> getAllZones()
    {
        // Always returns a list, never null; on a database error it holds whatever rows were read
        // before the failure, possibly none.
        List<MMMGeofenceZone> geofenceZones = new ArrayList<MMMGeofenceZone>();
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            // Inner join: a zone whose gg_id has no row in geofencegroups is left out. Rows come
            // in ascending zone id order.
            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT g.`gg_id` as gg_id, g.`gg` as gg, f.`lat` as lat, f.`lng` as lng, f.`rad` as rad, f.`n` as n, f.`ib` as ib, f.`bh` as bh, f.`ri` as ri, f.`g_id` as g_id FROM geofencezones as f, geofencegroups as g WHERE g.`gg_id` = f.`gg_id` ORDER BY g_id ASC", null);
            while (cursor.moveToNext())
            {
                geofenceZones.add(fromCursor(cursor));
            }
            MMM.closeSilentlyCursor(cursor);
        }
        catch(Exception e)
        {
            Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
        }
        finally
        {
            // Close errors are ignored so they cannot replace the list being returned.
            try
            {
                if (db != null)
                {
                    db.close();
                }
            }
            catch(Exception e)
            {}
        }
        return geofenceZones;
    }


    /**
     * Returns the zones currently being monitored (monitored region id greater than 0).
     */
    public static List<MMMGeofenceZone> getAllZonesBeingMonitored()
    {
        List<MMMGeofenceZone> geofenceZones = new ArrayList<MMMGeofenceZone>();
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            // Only zones with ri above 0 count as monitored; the default 0 and negative ids are
            // excluded.
            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT g.`gg_id` as gg_id, g.`gg` as gg, f.`lat` as lat, f.`lng` as lng, f.`rad` as rad, f.`n` as n, f.`ib` as ib, f.`bh` as bh, f.`ri` as ri, f.`g_id` as g_id FROM geofencezones as f, geofencegroups as g WHERE g.`gg_id` = f.`gg_id` AND f.`ri` > 0 ORDER BY g_id ASC", null);
            while (cursor.moveToNext())
            {
                geofenceZones.add(fromCursor(cursor));
            }
            MMM.closeSilentlyCursor(cursor);
        }
        catch(Exception e)
        {
            Log.e("MMM_LIBRARY", "MMMDatabaseHelper", e);
        }
        finally
        {
            try
            {
                if (db != null)
                {
                    db.close();
                }
            }
            catch(Exception e)
            {}
        }
        return geofenceZones;
    }

    /**
     * Returns null both when no hours are set and when serialising fails, so callers cannot tell
     * these apart.
     */
    public String businessHoursToString()
    {
        if (businessHours != null)
        {
            try
            {
                return businessHours.toString();
            }
            catch(Exception ex)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * JSONObject is not serialisable, so the business hours travel as their JSON string.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(businessHoursToString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        setBusinessHoursFromString((String) in.readObject());
    }

    /**
     * Null and unparsable input both clear businessHours; this method never throws on bad JSON.
     */
    public void setBusinessHoursFromString(String json)
    {
        if (json == null)
        {
            businessHours = null;
        }
        else
        {
            try
            {
                businessHours = new JSONObject(json);
            }
            catch(Exception ex)
            {
                businessHours = null;
            }
        }
    }


}
