/*
 * Wraps the scheduled calls table in typed methods that each build the provider URI from
 * UriForTable and go through the ContentResolver, so the provider's change notifications reach
 * observers. Single-row methods build a where clause from the numeric _id, and removeCalls builds
 * an IN clause with join. Update and delete methods return the provider's row count; addCall
 * returns the new row id.
 */
package ca.evvavia.android.autocall.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class AutocallDBAccess {

    public static final String LOG_TAG = "DBAccess";

    Context context = null;

    public AutocallDBAccess(Context context) {
        this.context = context;
    }

    /**
     * Returns the row id parsed from the URI the provider returns; the provider throws
     * SQLException when the insert fails.
     */
    public long addCall(String contact_id, String name, String number, long creation_time, long call_time, int type, String label, boolean repeat, int days, boolean enabled) {
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = getContentValues(contact_id, name, number, creation_time, call_time, type, label, repeat, days, enabled);
        Uri insert = cr.insert(uri, values);
        long _id = ContentUris.parseId(insert);
        Log.i(LOG_TAG,"(ID="+_id+") Values [" + values + "] added to database");
        return _id;
    }

    public int updateCall(long _id, String contact_id, String name, String number, long creation_time, long call_time, int type, String label, boolean repeat, int days, boolean enabled) {
        // The long id is written straight into the clause, e.g. 42 gives "_id = 42"; the result is
        // 0 if no row has that id.
        String  where = "_id = " +_id;
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = AutocallUtils.getContentValues(contact_id, name, number, creation_time, call_time, type, label, repeat, days, enabled);
        return cr.update(uri, values, where, null);
    }

    public int updateTime(long _id, long time) {
        String  where = "_id = " +_id;
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Only CALL_TIME is set, so the row's other columns keep their values.
        values.put(AutocallSQLiteHelper.CALL_TIME, time);
        return cr.update(uri, values, where, null);
    }

    /**
     * The enabled flag and the new call time go in one update, so both change together.
     */
    public int updateEnabled(long _id, boolean enabled, long newTime) {
        String  where = "_id = " +_id;
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(AutocallSQLiteHelper.ENABLED, enabled);
        values.put(AutocallSQLiteHelper.CALL_TIME, newTime);
        return cr.update(uri, values, where, null);
    }

    /**
     * Changes the type and call time together in one update, in the same way as updateEnabled.
     */
    public int updateType(long _id, int type, long time) {
        String  where = "_id = " +_id;
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(AutocallSQLiteHelper.TYPE, type);
        values.put(AutocallSQLiteHelper.CALL_TIME, time);
        return cr.update(uri, values, where, null);
    }

    public int removeCall(long _id) {
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        String where = "_id = " +_id;
        return cr.delete(uri, where, null);
    }

    public int removeCalls(List<String> ids) {
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
        ContentResolver cr = context.getContentResolver();
        // The ids are joined with commas, e.g. ["3","8"] gives "_id in ( 3,8) ".
        String where = "_id in ( " +join(ids,",")+ ") ";
        return cr.delete(uri, where, null);
    }

    /**
     * Builds one ContentValues keyed by the table's column names; the repeat and enabled booleans
     * are stored by SQLite as 1 or 0.
     */
    private ContentValues getContentValues(String contact_id, String name, String number,
                                           long creation_time, long call_time, int type, String label, boolean repeat,
                                           int days, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(AutocallSQLiteHelper.CONTACT_ID, contact_id);
        values.put(AutocallSQLiteHelper.NAME,name);
        values.put(AutocallSQLiteHelper.NUMBER,number);
        values.put(AutocallSQLiteHelper.CREATION_TIME,creation_time);
        values.put(AutocallSQLiteHelper.CALL_TIME,call_time);
        values.put(AutocallSQLiteHelper.LABEL,label);
        values.put(AutocallSQLiteHelper.TYPE,type);
        values.put(AutocallSQLiteHelper.REPEAT,repeat);
        values.put(AutocallSQLiteHelper.DAYS,days);
        values.put(AutocallSQLiteHelper.ENABLED,enabled);
        return values;
    }

    /**
     * Puts the separator only between items, so ["a","b"] gives "a,b", one item gives just that
     * item, and an empty list gives "".
     */
    public String join( List<String> list, String conjunction)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list)
        {
            if (first)
                first = false;
            else
                sb.append(conjunction);
            sb.append(item);
        }
        return sb.toString();
    }

}
