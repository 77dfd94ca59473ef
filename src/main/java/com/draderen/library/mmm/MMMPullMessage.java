package com.draderen.library.mmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This class provides information about a pull campaign message.
 * <p>
 * The following list shows the attributes of these item objects:<p>
 * <ul>
 *     <li><b>messageId</b>: The message id.</li>
 *     <li><b>title</b>: The title of the message.</li>
 *     <li><b>campaignTitle</b>: The title of the campaign.</li>
 *     <li><b>body</b>: The body of the message.</li>
 *     <li><b>imageUrl</b>: The URL of the image to be shown in the message.</li>
 *     <li><b>showBigPic</b>: Indicates whether the image should be shown in big mode or in icon mode.</li>
 *     <li><b>coupon</b>: The coupon code of this message.</li>
 *     <li><b>screenId</b>: The screen id associated with this message.</li>
 *     <li><b>screenData</b>: The data to be used as parameters of the screen.</li>
 *     <li><b>sentTimestamp</b>: The timestamp (in milliseconds) when this message was sent.</li>
 *     <li><b>startDateTimestamp</b>: The timestamp (in milliseconds) from which this message is valid.</li>
 *     <li><b>validityDateTimestamp</b>: The timestamp (in milliseconds) until this message will be valid.</li>
 *     <li><b>idYoutubeVideo</b>: The Youtube video ID.</li>
 *     <li><b>phoneNumber</b>: The phone number associated with this message.</li>
 *     <li><b>shareEmail</b>: The email associated with this message.</li>
 *     <li><b>thumbnailSD</b>: The URL of the thumbnail (for SD) associated with this message.</li>
 *     <li><b>thumbnailHD</b>: The URL of the thumbnail (for HD) associated with this message.</li>
 *     <li><b>mainImageSD</b>: The URL of the main image (for SD) associated with this message.</li>
 *     <li><b>mainImageHD</b>: The URL of the main image (for HD) associated with this message.</li>
 *     <li><b>promotionsTileSD</b>: The URL of the promotions tile (for SD) associated with this message.</li>
 *     <li><b>promotionsTileHD</b>: The URL of the promotions tile (for HD) associated with this message.</li>
 *     <li><b>deviceTagsToString()/setDeviceTagsFromString()</b>: The device tags associated with this message.</li>
 *     <li><b>loyaltyTagsToString()/setLoyaltyTagsFromString()</b>: The loyalty tags associated with this message.</li>
 * </ul>
 *
 */
public class MMMPullMessage implements Serializable {

    public int messageId = 0;
    public String title = null;
    public String campaignTitle = null;
    public String body = null;
    public String imageUrl = null;
    public boolean showBigPic = false;
    public String coupon = null;
    public int screenId = 0;
    public String screenData = null;
    public long sentTimestamp = 0;
    public long startDateTimestamp = 0;
    public long validityDateTimestamp = 0;
    public String idYoutubeVideo = null;
    public String phoneNumber = null;
    public String shareEmail = null;
    public String thumbnailSD = null;
    public String thumbnailHD = null;
    public String mainImageSD = null;
    public String mainImageHD = null;
    public String promotionsTileSD = null;
    public String promotionsTileHD = null;
    public List<MMMCustomTag> deviceTags;
    public List<MMMCustomTag> loyaltyTags;

    /**
     * All per-screen timestamps live in this one preferences file, so clearing it resets every
     * screen at once.
     */
    private static final String prefsName = "MMMPullMessage";
    private static final String lastUpdatedPullMessageTimestamp = "lastUpdatedPullMessageTimestamp_";

    /**
     * Deletes all pull campaign messages and resets the last updated timestamps.
     * @return a boolean with the result of the operation. When <b>true</b> all messages were deleted, otherwise an error occurred.
     */
    public static boolean deleteAllMessages()
    {
        boolean result = false;
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            // The where clause "1" matches every row, emptying the inbox table.
            db.getWritableDatabase().delete("pullcampaignsinbox", "1", null);
            result = true;

            // Runs only after the delete succeeded, so the next
            // getMaxReceptionTimestampForScreenId call starts again from the one-year baseline.
            // result is already true here, so an exception in this step is logged while true is
            // still returned.
            resetLastUpdatedPullMessageTimestamp();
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
        return result;
    }

    /**
     * Deletes the pull campaign message with the given id.
     * @param messageId The message id.
     * @return a boolean with the result of the operation. When <b>true</b> the message was deleted, otherwise an error occurred.
     */
    public static boolean deleteMessage(int messageId)
    {
        boolean result = false;
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            // Deleting an id that does not exist is not an error; true is returned as long as no
            // exception occurs.
            db.getWritableDatabase().delete("pullcampaignsinbox", "p_id = ?", new String[] { String.valueOf(messageId) });
            result = true;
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
        return result;
    }

    static MMMPullMessage fromCursor(Cursor cursor)
    {
        MMMPullMessage pullMessage = new MMMPullMessage();
        // Column names must match the aliases selected by the getPullMessages queries.
        pullMessage.messageId = cursor.getInt(cursor.getColumnIndex("p_id"));
        pullMessage.campaignTitle = cursor.getString(cursor.getColumnIndex("ct"));
        // ts, sd and vd are stored in seconds; multiplying by 1000 gives the milliseconds
        // documented on the fields, e.g. 1500 s becomes 1,500,000 ms. The long operand keeps the
        // product in long arithmetic.
        pullMessage.sentTimestamp = 1000 * cursor.getLong(cursor.getColumnIndex("ts"));
        pullMessage.startDateTimestamp = 1000 * cursor.getLong(cursor.getColumnIndex("sd"));
        pullMessage.validityDateTimestamp = 1000 * cursor.getLong(cursor.getColumnIndex("vd"));
        pullMessage.imageUrl = cursor.getString(cursor.getColumnIndex("iu"));
        pullMessage.title = cursor.getString(cursor.getColumnIndex("tit"));
        pullMessage.body = cursor.getString(cursor.getColumnIndex("txt"));
        pullMessage.screenId = cursor.getInt(cursor.getColumnIndex("si"));
        // screenData is not among the selected columns and is always set to an empty string here.
        pullMessage.screenData = "";
        pullMessage.body = cursor.getString(cursor.getColumnIndex("txt"));
        pullMessage.idYoutubeVideo = cursor.getString(cursor.getColumnIndex("yv"));
        pullMessage.phoneNumber = cursor.getString(cursor.getColumnIndex("cn"));
        pullMessage.shareEmail = cursor.getString(cursor.getColumnIndex("se"));
        pullMessage.thumbnailSD = cursor.getString(cursor.getColumnIndex("tsd"));
        pullMessage.thumbnailHD = cursor.getString(cursor.getColumnIndex("thd"));
        pullMessage.mainImageSD = cursor.getString(cursor.getColumnIndex("msd"));
        pullMessage.mainImageHD = cursor.getString(cursor.getColumnIndex("mhd"));
        pullMessage.promotionsTileSD = cursor.getString(cursor.getColumnIndex("psd"));
        pullMessage.promotionsTileHD = cursor.getString(cursor.getColumnIndex("phd"));
        pullMessage.coupon = cursor.getString(cursor.getColumnIndex("co"));
        // Null or malformed tag JSON leaves the list null rather than failing the row.
        pullMessage.setDeviceTagsFromString(cursor.getString(cursor.getColumnIndex("dt")));
        pullMessage.setLoyaltyTagsFromString(cursor.getString(cursor.getColumnIndex("lt")));
        return pullMessage;
    }

    /**
     * Returns the last updated timestamp.
     * @param screenId The screen id.
     * @return a long with the last updated timestamp (value in milliseconds).
     */
    public static long getLastUpdatedPullMessageTimestamp(int screenId)
    {
        SharedPreferences prefs = MMM.getInstance().getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Keys are per screen, e.g. screen 7 uses lastUpdatedPullMessageTimestamp_7. A missing key
        // yields 0, which getMaxReceptionTimestampForScreenId treats as never set.
        return prefs.getLong(lastUpdatedPullMessageTimestamp + screenId, 0);
    }

    /**
     * Returns the max reception timestamp for the given screen id.
     * @param screenId The screen id.
     * @return a long with the max reception timestamp (value in milliseconds).
     */
    public static long getMaxReceptionTimestampForScreenId(int screenId)
    {
        long lastTimestamp = getLastUpdatedPullMessageTimestamp(screenId);
        if (lastTimestamp == 0) {
            // First time set the last timestamp to 1 year ago
            lastTimestamp = System.currentTimeMillis() - 31536000000L;
            // Storing the baseline fixes it, so later calls reuse the same value instead of moving
            // forward with the clock.
            saveMaxReceptionTimestampForScreenId(lastTimestamp, screenId);
        }
        long maxTime = 0;
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            // MAX over the screen's rows; the result is in seconds, like the ts column.
            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT MAX(ts) as max_ts FROM pullcampaignsinbox WHERE si = ?", new String[] { String.valueOf(screenId) });
            while (cursor.moveToNext())
            {
                // The value is read as an int of seconds. If no larger value is read, maxTime
                // stays 0 and the stored timestamp is returned below.
                long currentTs = cursor.getInt(cursor.getColumnIndex("max_ts"));
                if(maxTime < currentTs)
                {
                    maxTime = currentTs;
                }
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
        // Seconds are converted to milliseconds before comparing, e.g. a max ts of 2000 s against
        // a stored 1,500,000 ms gives 2,000,000 ms. The result is never earlier than the stored or
        // baseline timestamp.
        return Math.max(maxTime * 1000, lastTimestamp);
    }

    /**
     * Returns all the currently valid pull messages for the specified screen id.
     * @param screenId The screen id.
     * @return a List object with the retrieved MMMPullMessages objects.
     */
    public static List<MMMPullMessage> getPullMessagesCurrentlyActiveForScreenId(int screenId) {
        // Always returns a list, never null; on a database error it holds the rows read before the
        // failure.
        List<MMMPullMessage> pullMessages = new ArrayList<MMMPullMessage>();
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            SQLiteDatabase database = db.getReadableDatabase();
            // Truncated to whole seconds to match the sd and vd columns, e.g. 1,234,567 ms becomes
            // 1234.
            long currTime = (long)(System.currentTimeMillis() / 1000.);
            // Both bounds are strict, so a message whose start or validity second equals the
            // current second is excluded. Newest messages come first.
            Cursor cursor = database.rawQuery("SELECT c.`p_id` as p_id, c.`ct` as ct, c.`ts` as ts, c.`sd` as sd, c.`vd` as vd, c.`iu` as iu, c.`tit` as tit, c.`txt` as txt, c.`si` as si, c.`yv` as yv, c.`cn` as cn, c.`se` as se, c.`tsd` as tsd, c.`thd` as thd, c.`msd` as msd, c.`mhd` as mhd, c.`psd` as psd, c.`phd` as phd, c.`co` as co, c.`dt` as dt, c.`lt` as lt FROM pullcampaignsinbox as c WHERE c.`si` = ? AND c.`sd` < ? AND c.`vd` > ? ORDER BY c.`ts` DESC", new String[] {String.valueOf(screenId), String.valueOf(currTime), String.valueOf(currTime) });
            while (cursor.moveToNext())
            {
                pullMessages.add(fromCursor(cursor));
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
        return pullMessages;
    }

    /**
     * Returns the pull messages for the specified screen id.
     * @param screenId The screen id.
     * @return a List object with the retrieved MMMPullMessages objects.
     */
    public static List<MMMPullMessage> getPullMessagesForScreenId(int screenId)
    {
        List<MMMPullMessage> pullMessages = new ArrayList<MMMPullMessage>();
        MMM.MMMDatabaseHelper db = null;
        try
        {
            db = new MMM.MMMDatabaseHelper(MMM.getInstance().getContext());
            SQLiteDatabase database = db.getReadableDatabase();
            // Returns every stored message for the screen regardless of start and validity dates,
            // newest first.
            Cursor cursor = database.rawQuery("SELECT c.`p_id` as p_id, c.`ct` as ct, c.`ts` as ts, c.`sd` as sd, c.`vd` as vd, c.`iu` as iu, c.`tit` as tit, c.`txt` as txt, c.`si` as si, c.`yv` as yv, c.`cn` as cn, c.`se` as se, c.`tsd` as tsd, c.`thd` as thd, c.`msd` as msd, c.`mhd` as mhd, c.`psd` as psd, c.`phd` as phd, c.`co` as co, c.`dt` as dt, c.`lt` as lt FROM pullcampaignsinbox as c WHERE c.`si` = ? ORDER BY c.`ts` DESC", new String[] {String.valueOf(screenId) });
            while (cursor.moveToNext())
            {
                pullMessages.add(fromCursor(cursor));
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
        return pullMessages;
    }

    /**
     * Clears the last updated timestamp for all screen ids.
     */
    public static void resetLastUpdatedPullMessageTimestamp()
    {
        SharedPreferences prefs = MMM.getInstance().getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in this preferences file, that is the timestamps of all screens;
        // commit writes before returning.
        editor.clear();
        editor.commit();
    }

    /**
     * Saves the max reception timestamp.
     * The timestamp has the specified screenId associated to the key name
     * @param timestamp The timestamp.
     * @param screenId The screen id.
     */
    public static void saveMaxReceptionTimestampForScreenId(long timestamp, int screenId)
    {
        // The argument order differs from setLastUpdatedPullMessageTimestamp, which takes the
        // screen id first; this call swaps them.
        setLastUpdatedPullMessageTimestamp(screenId, timestamp);
    }

    /**
     * Holds the last updated timestamp. The timestamp was associated to 'screenId'.
     * @param screenId The screen id.
     * @param value The timestamp used as the last-updated timestamp.
     */
    public static void setLastUpdatedPullMessageTimestamp(int screenId, long value) {
        SharedPreferences prefs = MMM.getInstance().getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(lastUpdatedPullMessageTimestamp + screenId, value);
        editor.commit();
    }

    /**
     * Returns null both when no tags are set and when serialising any tag fails.
     */
    public String deviceTagsToString()
    {
        if (deviceTags == null)
        {
            return null;
        }
        else
        {
            try
            {
                JSONArray jsonArray = new JSONArray();
                for(MMMCustomTag tag : deviceTags)
                {
                    jsonArray.put(tag.toJSON());
                }
                return jsonArray.toString();
            }
            catch(Exception ex)
            {
                return null;
            }
        }
    }

    /**
     * Same null results as deviceTagsToString.
     */
    public String loyaltyTagsToString()
    {
        if (loyaltyTags == null)
        {
            return null;
        }
        else
        {
            try
            {
                JSONArray jsonArray = new JSONArray();
                for(MMMCustomTag tag : loyaltyTags)
                {
                    jsonArray.put(tag.toJSON());
                }
                return jsonArray.toString();
            }
            catch(Exception ex)
            {
                return null;
            }
        }
    }

    /**
     * An empty array gives an empty list. One bad element discards the whole list and leaves
     * deviceTags null, never a partial list.
     */
    public void setDeviceTagsFromJSON(JSONArray jsonArray)
    {
        try
        {
            if (jsonArray == null)
            {
                deviceTags = null;
            }
            else
            {
                List<MMMCustomTag> list = new ArrayList<MMMCustomTag>();
                int size = jsonArray.length();
                for(int i = 0; i < size; i++)
                {
                    list.add(MMMCustomTag.fromJSON(jsonArray.getJSONObject(i)));
                }
                deviceTags = list;
            }
        }
        catch(Exception ex)
        {
            deviceTags = null;
        }
    }

    /**
     * Null and unparsable input both leave deviceTags null; nothing is thrown.
     */
    public void setDeviceTagsFromString(String jsonString)
    {
        if (jsonString == null)
        {
            deviceTags = null;
        }
        else
        {
            try {
                setDeviceTagsFromJSON(new JSONArray(jsonString));
            }
            catch(Exception ex)
            {
                deviceTags = null;
            }
        }
    }

    /**
     * Same rules as setDeviceTagsFromJSON: an empty array gives an empty list, and any bad element
     * leaves loyaltyTags null.
     */
    public void setLoyaltyTagsFromJSON(JSONArray jsonArray)
    {
        try
        {
            if (jsonArray == null)
            {
                loyaltyTags = null;
            }
            else
            {
                List<MMMCustomTag> list = new ArrayList<MMMCustomTag>();
                int size = jsonArray.length();
                for(int i = 0; i < size; i++)
                {
                    list.add(MMMCustomTag.fromJSON(jsonArray.getJSONObject(i)));
                }
                loyaltyTags = list;
            }
        }
        catch(Exception ex)
        {
            loyaltyTags = null;
        }
    }

    /**
     * Null and unparsable input both leave loyaltyTags null; nothing is thrown.
     */
    public void setLoyaltyTagsFromString(String jsonString)
    {
        if (jsonString == null)
        {
            loyaltyTags = null;
        }
        else
        {
            try {
                setLoyaltyTagsFromJSON(new JSONArray(jsonString));
            }
            catch(Exception ex)
            {
                loyaltyTags = null;
            }
        }
    }


}
